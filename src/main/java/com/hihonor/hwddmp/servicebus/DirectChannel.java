/*
 * Session channel that owns a duplicated file descriptor taken from a Parcel and sends bytes on it
 * through a native call. Three flags track its state: opened is set once readFromParcel has
 * duplicated a descriptor and is cleared by close; enabled is set when enable adds the fd to
 * EpollListener and is cleared by disable or close; disabled is set when a send moves a count
 * other than the one asked. Use follows the order readFromParcel, enable, sendBytes, then disable
 * or close, and sends are refused until enable has succeeded.
 */
package com.hihonor.hwddmp.servicebus;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.Log;

import app.channel.BaseChannel;
import app.channel.DataBuffer;
import app.channel.EpollListener;

import app.nearby.NearbyInterface;
import app.nearby.SessionImpl;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class DirectChannel extends BaseChannel implements Parcelable {
    public static final Creator<DirectChannel> CREATOR = new Creator<DirectChannel>() {
        @Override
        public DirectChannel createFromParcel(Parcel in) {
            DirectChannel sessionChannel = new DirectChannel();
            sessionChannel.readFromParcel(in);
            return sessionChannel;
        }

        @Override
        public DirectChannel[] newArray(int size) {
            return new DirectChannel[size];
        }
    };

    /**
     * Serializes native sends so calls from several threads do not run on the fd at once.
     */
    public final ReentrantLock lock = new ReentrantLock();

    /**
     * Duplicated file descriptor received through the parcel
     */
    public ParcelFileDescriptor pfd = null;

    /**
     * True only after a successful dup in readFromParcel, which also means pfd is non-null while
     * it holds.
     */
    public AtomicBoolean opened = new AtomicBoolean(false);

    public AtomicBoolean enabled = new AtomicBoolean(false);

    /**
     * Set by markDisabled when sendBytes gets back a count other than the requested length.
     */
    public AtomicBoolean disabled = new AtomicBoolean(false);

    public DataBuffer listener = null;

    @Override
    public long getChannelHandle() {
        // Reports -1 for a channel that was never opened or is closed; otherwise the fd number,
        // which getFd also turns into -1 if pfd was closed.
        if (!isEnabled()) {
            return -1;
        } else if (pfd == null) {
            return -1;
        } else {
            return getFd();
        }
    }

    @Override
    public boolean isEnabled() {
        return opened.get();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int sendBytes(byte[] data, int offset, int len, int priority) {
        // Rejects ranges that leave the array, e.g. length 10 with offset 8 and len 3 fails
        // because 8 + 3 = 11 > 10.
        if (data == null || data.length == 0 || offset < 0 || offset > data.length || len <= 0
                || offset + len > data.length) {
            Log.e("DirectChannel", "send: invalid param");
            return -1;
        }
        // Sending requires the epoll trigger registered by enable(), not just an open fd.
        if (!isTriggerRegistered()) {
            Log.e("DirectChannel", "send: already disabled");
            return -1;
        }
        long ret = len;
        long realRet; // must be long

        lock.lock();
        try {
            int fd = getFd();
            realRet = DataBusSessionNative.sendDataNative(fd, data, offset, ret, 0);
        } finally {
            lock.unlock();
        }

        // Any other count, a negative error or a short write, marks the channel disabled; the
        // count is still returned to the caller, cast to int.
        if (realRet != ret) {
            markDisabled();
        }
        return (int) realRet;
    }

    @Override
    public int getChannelType() {
        return 1;
    }

    @Override
    public int enable() {
        // Needs an open fd; getAndSet lets only the first of repeated calls register the trigger,
        // and later ones get -1 until disable clears the flag.
        if (!isEnabled()) {
            return -1;
        } else if (enabled.getAndSet(true)) {
            return -1;
        }
        int fd = getFd(); // aidl fd, assume not closed
        EpollListener.getInstance().addTrigger(fd, 2);
        return 0;
    }

    @Override
    public int close(boolean isLocal) {
        // getAndSet makes close take effect once; a second call returns -1 without touching pfd.
        if (!opened.getAndSet(false)) {
            Log.e("DirectChannel", "already closed " + this.toString());
            return -1;
        }
        // Must run before pfd.close(): the trigger is removed by fd number, and getFd() returns -1
        // once pfd is closed.
        if (enabled.getAndSet(false)) {
            EpollListener.getInstance().delTrigger(getFd());
        }

        try {
            pfd.close();
        } catch (IOException e) {
            Log.e("DirectChannel", "Failed to close pfd");
        }

        clearPendingPackets();
        clearSessionKey();
        // Only a local close on the client side of a route-type 2 channel asks NearbyInterface to
        // close the matching channel to the peer.
        if (getRouteType() == 2 && isLocal && !isServerSide()) {
            Log.i("DirectChannel", "close: close p2p channel ret="
                    + NearbyInterface.getInstance().closeChannel(getMyBusName(), getPeerDeviceId(), 2));
        }

        return 0;
    }

    @Override
    public int disable() {
        if (!isEnabled()) {
            return -1;
        } else if (!enabled.getAndSet(false)) {
            return -1;
        }
        EpollListener.getInstance().delTrigger(getFd());
        return 0;
    }

    /**
     * Callers must ensure pfd is set, as a true opened does; a closed pfd throws
     * IllegalStateException, which becomes -1.
     */
    public final int getFd() {
        try {
            return pfd.getFd();
        } catch (IllegalStateException e) {
            Log.e("DirectChannel", "pfd has been closed");
            return -1;
        }
    }

    public final boolean isTriggerRegistered() {
        return enabled.get();
    }

    /**
     * Field order must mirror writeToParcel: fd presence flag, fd, server-side flag, key, prop,
     * super-terminal flag, channel id.
     */
    public void readFromParcel(Parcel in) {
        pfd = null;

        try {
            if (in.readInt() != 0) {
                ParcelFileDescriptor read = ParcelFileDescriptor.CREATOR.createFromParcel(in);
                // The dup gives the channel its own descriptor, so the one created from the parcel
                // can be closed right away.
                pfd = read.dup(); // this fd will be closed in close()
                Log.v("DirectChannel", "dupfd=" + pfd.getFd() + ", closing readfd=" + read.getFd());
                read.close();
                opened.set(true);
            }
        } catch (IllegalStateException | IOException e) {
            // On failure opened stays false, but the remaining fields are still read so the parcel
            // is consumed in full.
            Log.e("DirectChannel", "read or dup pfd failed");
        }
        boolean serverSide = in.readInt() != 0;
        byte[] key = in.createByteArray();
        String prop = in.readString();
        boolean forSuperTerminal = in.readInt() != 0;
        int cid = in.readInt();

        setServerSide(serverSide);
        setSessionKey(key);
        setChannelProp(prop);
        setForSuperTerminal(forSuperTerminal);
        setChannelId(cid);
    }

    public void markDisabled() {
        disabled.set(true);
    }

    @Override
    public int onDataAvailable(SessionImpl session, byte[] buf) {
        Log.e("DirectChannel", "onDataAvailable should not be called");
        return -1;
    }

    @Override
    public String toString() {
        String peerDeviceId = wrapString(getPeerDeviceId());
        return "[DirectChannel]" + "id=" + getChannelHandle() + " serverSide=" + isServerSide() + " myBusName=" + getMyBusName()
                + " busVersion=" + getBusVersion() + " groupId=" + getGroupId() + " routeType=" + getRouteType()
                + " peerDeviceId=" + peerDeviceId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The presence flag tells readFromParcel whether a descriptor follows; with no pfd the
        // channel arrives unopened.
        if (pfd != null) {
            dest.writeInt(1);
            pfd.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(isServerSide() ? 1 : 0);
        dest.writeByteArray(getSessionKey());
        dest.writeString(getChannelProp());
        dest.writeInt(isForSuperTerminal() ? 1 : 0);
        dest.writeInt(getChannelId());
    }
}
