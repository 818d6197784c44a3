/*
 * Describes one projection peer (name, id, type codes, connection type, local and remote IPv4
 * addresses, port and session key) and carries it between processes as a Parcelable. The
 * constructor sets the identity fields. The address, port and key setters validate their input and
 * keep the old value when it fails. The CREATOR rebuilds objects through that constructor and
 * those setters, so their rules run again on the receiving side, and isConnectable then tells
 * whether both addresses and the port are usable.
 */
package com.hihonor.hisightsdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProjectionDevice implements Parcelable {
    public String deviceName;
    public String deviceId;
    public int deviceType;
    public int deviceSubtype;
    public int connectType;
    /**
     * null and -1 mark a value as not set; isConnectable stays false until valid values replace
     * them.
     */
    public String localIpAddress = null;
    public String remoteIpAddress = null;
    public int port = -1;
    public byte[] sessionKey;

    public static final Creator<ProjectionDevice> CREATOR = new Creator<ProjectionDevice>() {

        @Override
        public ProjectionDevice createFromParcel(Parcel in) {
            // Reads must follow writeToParcel's order and types exactly; one mismatch shifts every
            // later field.
            String deviceName = in.readString();
            String deviceId = in.readString();
            int deviceType = in.readInt();
            int deviceSubType = in.readInt();
            int connectType = in.readInt();
            String localIpAddress = in.readString();
            String remoteIpAddress = in.readString();
            int port = in.readInt();
            byte[] sessionKey = in.createByteArray();

            ProjectionDevice projectionDevice = new ProjectionDevice(deviceName, deviceId,
                deviceType, deviceSubType, connectType);
            // A parcelled port of -1 is refused by setPort and stays -1, and a null key comes back
            // from createByteArray as null and is refused by setSessionKey, so unset values
            // survive the round trip.
            projectionDevice.setLocalIpAddress(localIpAddress);
            projectionDevice.setRemoteIpAddress(remoteIpAddress);
            projectionDevice.setPort(port);
            projectionDevice.setSessionKey(sessionKey);
            return projectionDevice;

        }

        @Override
        public ProjectionDevice[] newArray(int size) {
            // A negative size is clamped to 0 so the allocation cannot throw.
            return new ProjectionDevice[Math.max(size, 0)];
        }
    };

    public ProjectionDevice(String deviceName, String deviceId, int deviceType,
        int deviceSubtype, int connType) {
        this.deviceName = deviceName;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.deviceSubtype = deviceSubtype;
        // connType is kept only when it is 1 and deviceType is 4 or 5; otherwise 0 is stored. For
        // example (deviceType 4, connType 1) keeps 1, while (3, 1) and (4, 2) both store 0.
        if (connType != 1
            || (deviceType != 4 && deviceType != 5)) {
            this.connectType = 0;
        } else {
            this.connectType = connType;
        }
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getLocalIpAddress() {
        return this.localIpAddress;
    }

    public String getRemoteIpAddress() {
        return this.remoteIpAddress;
    }

    public int getPort() {
        return this.port;
    }

    public byte[] getSessionKey() {
        return this.sessionKey;
    }

    public int getDeviceSubtype() {
        return this.deviceSubtype;
    }

    public int getDeviceType() {
        return this.deviceType;
    }

    public boolean isConnectable() {
        // Checks the addresses again because the fields are public and may have been assigned
        // without the setters.
        return isValidIpAddress(this.localIpAddress) && isValidIpAddress(this.remoteIpAddress)
            && this.port != -1;
    }

    public boolean setLocalIpAddress(String ip) {
        if (isValidIpAddress(ip)) {
            this.localIpAddress = ip;
            return true;
        }
        return false;
    }

    public boolean setRemoteIpAddress(String ip) {
        if (isValidIpAddress(ip)) {
            this.remoteIpAddress = ip;
            return true;
        }
        return false;
    }

    public boolean setSessionKey(byte[] sessionKey) {
        final int minSessionKeyLength = 16;
        // A null key or one shorter than 16 bytes is refused and the previous key is kept; an
        // accepted key is copied, so later changes to the caller's array do not reach this object.
        if (sessionKey == null || sessionKey.length < minSessionKeyLength) {
            return false;
        } else {
            this.sessionKey = new byte[sessionKey.length];
            System.arraycopy(sessionKey, 0, this.sessionKey, 0, this.sessionKey.length);
            return true;
        }
    }

    public boolean equals(Object object) {
        if (object instanceof ProjectionDevice) {
            ProjectionDevice device = (ProjectionDevice) object;
            // Needs a non-null name and id on the other device, both equal to this one's; hashCode
            // uses only the id, which equal devices share.
            return device.deviceName != null && device.deviceName.equals(deviceName)
                && device.deviceId != null && device.deviceId.equals(deviceId);
        }

        return false;
    }

    public int hashCode() {
        return deviceId == null ? 0 : deviceId.hashCode();
    }

    public boolean setPort(int port) {
        final int minPort = 1;
        final int maxPort = 65535;

        // Accepts 1 to 65535; anything else returns false and leaves the port as it was.
        if (port >= minPort && port <= maxPort) {
            this.port = port;
            return true;
        }
        return false;
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "ProjectionDevice[ " + "name: " + this.deviceName + ", deviceType:" +
            this.deviceType + ", " + "connectType " +
            this.connectType + ", deviceSubtype " + this.deviceSubtype + "]";
    }

    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.deviceName);
        parcel.writeString(this.deviceId);
        parcel.writeInt(this.deviceType);
        parcel.writeInt(this.deviceSubtype);
        parcel.writeInt(this.connectType);
        parcel.writeString(this.localIpAddress);
        parcel.writeString(this.remoteIpAddress);
        parcel.writeInt(this.port);
        parcel.writeByteArray(this.sessionKey);
    }

    public static boolean isValidIpAddress(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        Pattern ipPattern = Pattern.compile(
            "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(00?\\d|1\\d{2}|2[0-4]\\d|25["
                + "0-5]|[1-9]\\d|\\d)\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)"
                + "\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$");
        Matcher matcher = ipPattern.matcher(ip);
        return matcher.find();

    }
}
