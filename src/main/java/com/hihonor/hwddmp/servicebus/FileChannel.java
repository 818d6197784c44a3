/*
 * File-transfer channel that exposes local files to another package as content Uris instead of
 * sending bytes. It is rebuilt from a Parcel holding a channel id, a server-side flag, a session
 * key and a JSON property string, and unpackChannelProp parses the peer and route details from
 * that string and marks the channel alive. sendFile and grantFileUri turn a local path into a
 * FileProvider Uri, grant read and write access on it to a fixed package and record it in fileUris
 * under the client path; cancelFile, onReceiveFilesFinished and close revoke those grants.
 * setContext must be called before any file method, since granting and revoking go through
 * context.
 */
package com.hihonor.hwddmp.servicebus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import app.channel.DataChannel;

import app.nearby.NearbyInterface;
import app.nearby.SessionImpl;

import app.log.LogUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class FileChannel implements Parcelable, DataChannel {
    public static final Creator<FileChannel> CREATOR = new Creator<FileChannel>() {
        @Override
        public FileChannel createFromParcel(Parcel in) {
            FileChannel fileChannel = new FileChannel();
            fileChannel.readFromParcel(in);
            return fileChannel;
        }

        @Override
        public FileChannel[] newArray(int size) {
            return new FileChannel[size];
        }
    };

    /**
     * Each entry is a client path and the Uri granted for it by grantFileUri that has not yet been
     * revoked here.
     */
    public final Map<String, Uri> fileUris = new HashMap<>();

    public AtomicBoolean closing = new AtomicBoolean(false);

    public AtomicBoolean destroyed = new AtomicBoolean(false);

    public ConditionVariable aliveCondition = new ConditionVariable(false);

    public ConditionVariable readyCondition = new ConditionVariable(false);

    /**
     * -1 until read from a parcel, and set back to -1 by unregisterFromServer.
     */
    public long channelId = -1;

    public boolean serverSide = false;

    public byte[] sessionKey = null;

    public String channelProp = null;

    public long peerChannelId = -1;

    public String myBusName = null;

    public String peerBusName = null;

    public int peerUid = -1;

    public int peerPid = -1;

    public String groupId = null;

    public int busVersion;

    public int routeType = 0;

    public String peerIp = null;

    public int peerPort = -1;

    public String myIp = null;

    public String peerDeviceId = null;

    public String peerPkgName = null;

    public String peerCert;

    public int reserved = -1;

    public AtomicBoolean alive = new AtomicBoolean(false);

    public AtomicBoolean enabled = new AtomicBoolean(false);

    public String pendingPath = null;

    public int pendingCount = -1;

    public Context context;

    /**
     * Reads the four fields in writeToParcel's order; a bad property string leaves alive false, so
     * enable later returns -1.
     */
    public void readFromParcel(Parcel in) {
        if (in == null) {
            return;
        }
        channelId = in.readLong();
        serverSide = in.readInt() != 0 ? true : false;
        sessionKey = in.createByteArray();
        channelProp = in.readString();

        unpackChannelProp();
    }

    public int unpackChannelProp() {
        // An empty or null property string is rejected before parsing and alive stays false.
        if (TextUtils.isEmpty(channelProp)) {
            Log.e("FileChannel", "unpackChannelProp: invalid channelProp");
            return -1;
        }
        try {
            // Every key but PEER_CERT is required; a missing one throws, leaving the fields
            // assigned before it set but alive false. For example a string lacking MY_IP fills the
            // peer fields yet enable still returns -1.
            JSONObject prop = new JSONObject(channelProp);
            peerChannelId = prop.getLong("PEER_CHANNEL_ID");
            peerDeviceId = prop.getString("PEER_DEVICE_ID");
            peerPkgName = prop.getString("PEER_PKG_NAME");
            peerBusName = prop.getString("PEER_BUS_NAME");
            peerUid = prop.getInt("PEER_UID");
            peerPid = prop.getInt("PEER_PID");
            // PEER_CERT is optional, so its absence does not fail the parse.
            peerCert = prop.optString("PEER_CERT", "");
            myBusName = prop.getString("MY_BUS_NAME");
            groupId = prop.getString("GROUP_ID");
            busVersion = prop.getInt("BUS_VERSION");
            routeType = prop.getInt("ROUTE_TYPE");
            peerIp = prop.getString("PEER_IP");
            peerPort = prop.getInt("PEER_PORT");
            myIp = prop.getString("MY_IP");
        } catch (JSONException e) {
            Log.e("FileChannel", "unpackChannelProp:" + e.getMessage());
            return -1;
        }
        // Reached only when every required key parsed, so alive implies all parsed fields are set.
        alive.set(true);
        return 0;
    }

    @Override
    public long getChannelHandle() {
        return channelId;
    }

    @Override
    public boolean isServerSide() {
        return serverSide;
    }

    @Override
    public int getRouteType() {
        return routeType;
    }

    @Override
    public boolean isEnabled() {
        return alive.get();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int sendBytes(byte[] pkt) {
        Log.e("FileChannel", "sendBytes: Unsupported Operation");
        return -1;
    }

    @Override
    public String getGroupId() {
        return groupId;
    }

    @Override
    public int onDataAvailable(SessionImpl session, byte[] buf) {
        Log.e("FileChannel", "sendBytes: Unsupported Operation");
        return -1;
    }

    @Override
    public String toString() {
        return "[FileChannel]channelId=" + getChannelHandle() + " serverSide=" + isServerSide();
    }

    @Override
    public String getPeerDeviceId() {
        return peerDeviceId;
    }

    @Override
    public String getMyBusName() {
        return myBusName;
    }

    @Override
    public String getPeerBusName() {
        return peerBusName;
    }

    @Override
    public int getChannelType() {
        return 3;
    }

    @Override
    public int enable() {
        if (!isEnabled()) {
            LogUtil.info("FileChannel", "is not alive");
            return -1;
        }
        // notify holds the previous value: the first call returns 0, and repeats return -1 until
        // disable clears the flag.
        final boolean notify = enabled.getAndSet(true);
        LogUtil.info("FileChannel", "enabled: " + notify);
        return notify ? -1 : 0;
    }

    @Override
    public boolean isForSuperTerminal() {
        return true;
    }

    @Override
    public void setContext(Context ctx) {
        this.context = ctx;
    }

    /**
     * Mirrors enable(): clears enabled and returns 0 only if it was set.
     */
    @Override
    public int disable() {
        if (!isEnabled()) {
            return -1;
        } else if (!enabled.getAndSet(false)) {
            return -1;
        }
        return 0;
    }

    @Override
    public int close(boolean isLocal) {
        Log.i("FileChannel", "close " + channelId);
        // stale is true only for the first close, which does the teardown below.
        final boolean stale = alive.getAndSet(false);
        // Grants are revoked before the already-closed check, so every close call releases any Uri
        // granted since the previous one.
        cancelAllFiles();
        if (!stale) {
            Log.i("FileChannel", "already closed");
            return -1;
        }
        enabled.set(false);
        // Only a local close tells NearbyInterface; that also resets channelId, so
        // getChannelHandle returns -1 afterward.
        if (isLocal) {
            unregisterFromServer();
        }
        clearSessionKey();
        return 0;
    }

    public final void unregisterFromServer() {
        NearbyInterface serverManager = NearbyInterface.getInstance();
        if (null != serverManager) {
            serverManager.closeFileChannel(this);
        } else {
            Log.e("FileChannel", "close: get serverManager failed");
        }
        channelId = -1;
    }

    /**
     * Needs context from setContext(). A repeated clientPath replaces the stored uri and revokes the
     * grant of the uri it replaces.
     */
    public final String grantFileUri(final Uri uri, final String clientPath) {
        // The Uri's string form is what the caller receives as the shareable path.
        final String result = String.valueOf(uri);

        // The grant comes before the map update, so a Uri is never recorded without access.
        context.getApplicationContext().grantUriPermission("com.hihonor.nearby", uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // insert and return the result
        final Uri previous = fileUris.put(clientPath, uri);
        // When the same Uri is granted again for a path, nothing is revoked, since the map still
        // holds it.
        if (previous != null && !previous.equals(uri)) {
            context.revokeUriPermission("com.hihonor.nearby", previous,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        LogUtil.info("FileChannel", "create and grant: " + result);
        return result;
    }

    public final void clearSessionKey() {
        if (sessionKey != null) {
            // The key bytes are zeroed before the reference is dropped so the array no longer
            // holds them.
            Arrays.fill(sessionKey, (byte) 0);
            sessionKey = null;
        }
    }

    public final void cancelAllFiles() {
        // Removal goes through the iterator, since removing from the map inside this loop would
        // break the iteration.
        final Iterator<String> iterator = fileUris.keySet().iterator();
        String clientPath;
        Uri uri;
        while (iterator.hasNext()) {
            clientPath = iterator.next();
            uri = fileUris.get(clientPath);
            if (uri != null) {
                context.revokeUriPermission("com.hihonor.nearby", uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                iterator.remove();
                LogUtil.info("FileChannel", "cancel file: " + clientPath);
            }
        }
    }

    /**
     * Returns 0 whether or not the path had a grant; an unknown path changes nothing.
     */
    public int cancelFile(String path) {
        Uri uri = fileUris.get(path);
        if (uri != null) {
            context.revokeUriPermission("com.hihonor.nearby", uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            fileUris.remove(path);
            LogUtil.info("FileChannel", "cancel file: " + path);
        }
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dest == null) {
            return;
        }
        // Only the id, flag, key and raw property string are written; the receiving side rebuilds
        // the peer fields from channelProp.
        dest.writeLong(channelId);
        dest.writeInt(serverSide ? 1 : 0);
        dest.writeByteArray(sessionKey);
        dest.writeString(channelProp);
    }

    /**
     * Set channel lease time in minutes.
     *
     * @param leaseMinutes Lease time in minutes
     * @return result of the server manager
     */
    @Override
    public int setLeaseTime(int leaseMinutes) {
        LogUtil.info("FileChannel", "channelId = " + this.getChannelHandle() + " set lease time " + leaseMinutes + " minitues");
        NearbyInterface serverManager = NearbyInterface.getInstance();
        if (serverManager == null) {
            LogUtil.logError("FileChannel", "setLeaseTime: get serverManager failed");
            return -1;
        }
        // Uses the current handle, which is -1 after a local close.
        return serverManager.setNstackxChannelLeaseTime(this.getChannelHandle(), leaseMinutes);
    }

    public String sendFile(String path, final String clientPath) {
        LogUtil.info("FileChannel", "server path: " + path);
        final File file = new File(path);

        // The authority is the app's own package name plus ".dfile.fileprovider", so that provider
        // must cover the path.
        Uri fileUri = NearbyInterface.getFileUri(context.getApplicationContext(),
                context.getPackageName() + ".dfile.fileprovider", file);
        if (fileUri != null) {
            return grantFileUri(fileUri, clientPath);
        }

        // When no Uri is returned, nothing is granted or recorded.
        return "";
    }

    public void onReceiveFilesFinished(String[] files) {
        // Each finished name is looked up as a client path key; names never passed to grantFileUri
        // are ignored by cancelFile.
        if (files == null || files.length <= 0) {
            return;
        }
        for (String file : files) {
            LogUtil.info("FileChannel", "onReceiveFileFinished: " + file);
            cancelFile(file);
        }
    }
}
