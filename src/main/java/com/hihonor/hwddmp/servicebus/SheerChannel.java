/*
 * Implements a data channel that passes raw bytes through NearbyInterface's sheer-message calls,
 * addressed by a native channel handle. A channel read from a parcel is marked alive. enable and
 * disable then switch the active flag, and sendBytes only works while the channel is active. close
 * clears both flags once and releases the handle through closeSheerChannel. Incoming bytes are not
 * framed; they go straight to the session.
 */
package com.hihonor.hwddmp.servicebus;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.channel.DataChannel;

import app.log.LogUtil;

import app.nearby.NearbyInterface;
import app.nearby.SessionImpl;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * sheer channel calss for nearby
 *
 */
public class SheerChannel implements DataChannel, Parcelable {
    // for close channel
    public final AtomicBoolean alive = new AtomicBoolean(false);

    // for reset channel
    public final AtomicBoolean active = new AtomicBoolean(false);

    /**
     * -1 means no handle. close sets it back to -1 only after closeSheerChannel returns 0.
     */
    public long channelHandle = -1;

    public String localDeviceId;

    public String peerDeviceId;

    public String groupId;

    public String busName;

    /**
     * Held around each sendSheerMessage call, so only one thread at a time sends on this channel.
     */
    public final ReentrantLock channelLock = new ReentrantLock();

    /**
     * Reports the alive flag rather than the active one. A channel can therefore be enabled here
     * and still refuse to send until enable succeeds.
     */
    @Override
    public boolean isEnabled() {
        return alive.get();
    }

    public SheerChannel() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dest == null) {
            return;
        }
        // Writes the handle, bus name, local id, peer id and group id; readFromParcel reads them
        // back in this order. The alive and active flags are not written, so a copy's state comes
        // from readFromParcel.
        dest.writeLong(channelHandle);
        dest.writeString(busName);
        dest.writeString(localDeviceId);
        dest.writeString(peerDeviceId);
        dest.writeString(groupId);
    }

    public static final Creator<SheerChannel> CREATOR = new Creator<SheerChannel>() {
        @Override
        public SheerChannel createFromParcel(Parcel parcel) {
            SheerChannel channel = new SheerChannel();
            channel.readFromParcel(parcel);
            return channel;
        }

        @Override
        public SheerChannel[] newArray(int size) {
            return new SheerChannel[size];
        }
    };

    public final boolean isActive() {
        return active.get();
    }

    @Override
    public int sendBytes(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            LogUtil.logError("SheerChannel", "sendBytes: invalid param");
            return -1;
        }
        // Sending needs the active flag set by enable. A channel that is alive but was never
        // enabled returns -1.
        if (!isActive()) {
            LogUtil.logError("SheerChannel", "sendBytes: already disabled");
            return -1;
        }
        NearbyInterface proxyServerManager = NearbyInterface.getInstance();
        if (proxyServerManager == null) {
            LogUtil.logError("SheerChannel", "sendBytes: get serverManager failed");
            return -1;
        }
        channelLock.lock();
        try {
            int ret = proxyServerManager.sendSheerMessage(channelHandle, bytes, 0);
            // Only a return of 0 counts as success. Any other code is logged, and the caller gets
            // -1 rather than that code.
            if (ret == 0) {
                return 0;
            }
            LogUtil.logError("SheerChannel", "sendBytes: sendMessage failed, ret=" + ret);
        } finally {
            channelLock.unlock();
        }
        return -1;
    }

    @Override
    public int enable() {
        // Enabling needs an alive channel and fails if it is already active. Two enable calls in a
        // row therefore return 0 and then -1.
        if (!isEnabled()) {
            return -1;
        }
        if (active.getAndSet(true)) {
            return -1;
        }
        return 0;
    }

    @Override
    public int close(boolean isLocal) {
        // getAndSet lets only the first of several close calls go on. Later calls return -1
        // without touching NearbyInterface.
        if (!alive.getAndSet(false)) {
            LogUtil.logError("SheerChannel", "already closed " + toString());
            return -1;
        }
        // active is cleared before the native close, so sending stops even when that close fails.
        // In that case channelHandle keeps its old value.
        active.set(false);
        NearbyInterface proxyServerManager = NearbyInterface.getInstance();
        if (proxyServerManager == null) {
            LogUtil.logError("SheerChannel", "send: get serverManager failed");
            return -1;
        }

        int ret = proxyServerManager.closeSheerChannel(channelHandle);
        if (ret != 0) {
            LogUtil.logError("SheerChannel", "send: sendSheerMessage failed, ret=" + ret);
            return -1;
        }
        channelHandle = -1;
        return 0;
    }

    @Override
    public int disable() {
        if (!isEnabled()) {
            return -1;
        }
        // Returns 0 only when the channel was active, so a second disable in a row returns -1.
        if (!active.getAndSet(false)) {
            return -1;
        }
        return 0;
    }

    @Override
    public boolean isServerSide() {
        return false;
    }

    public void readFromParcel(Parcel source) {
        if (source == null) {
            return;
        }
        channelHandle = source.readLong();
        busName = source.readString();
        localDeviceId = source.readString();
        peerDeviceId = source.readString();
        groupId = source.readString();
        // A channel rebuilt from a parcel counts as open, and both enable and isEnabled rely on
        // that.
        alive.set(true);
    }

    @Override
    public String getPeerBusName() {
        return localDeviceId;
    }

    @Override
    public String getPeerDeviceId() {
        return peerDeviceId;
    }

    @Override
    public String getMyBusName() {
        return busName;
    }

    @Override
    public int getChannelType() {
        return 2;
    }

    @Override
    public void setContext(Context context) {
        LogUtil.logError("SheerChannel", "setContext should not be called");
    }

    @Override
    public long getChannelHandle() {
        return channelHandle;
    }

    @Override
    public int getRouteType() {
        LogUtil.logError("SheerChannel", "getRouteType should not be called");
        return 0;
    }

    @Override
    public String getGroupId() {
        return groupId;
    }

    @Override
    public int onDataAvailable(SessionImpl sessionImpl, byte[] data) {
        // There is no header parsing or reassembly on this channel: each array reaches the session
        // exactly as it was received.
        sessionImpl.onBytesReceived(data);
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[SheerChannel]").append("id=").append(getChannelHandle());
        return sb.toString();
    }
}
