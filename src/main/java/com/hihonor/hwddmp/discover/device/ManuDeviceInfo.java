/*
 * Wraps another DeviceInfo and adds three product identifiers; capabilities, connection addresses,
 * id hash, type and base name all come from the wrapped instance. A parcel holds a JSON string
 * with the three identifiers followed by a one-element list with the wrapped DeviceInfo.
 * writeToParcel writes that layout, and the Parcel constructor, which CREATOR calls, reads it back
 * in the same order.
 */
package com.hihonor.hwddmp.discover.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.hwddmp.discover.Capability;
import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.discover.DeviceType;

import app.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ManuDeviceInfo extends DeviceInfo {
    public String mManuProductId;

    public String mProductId;

    public String mSubProductId;

    public DeviceInfo mDeviceInfo;

    public static final Creator<ManuDeviceInfo> CREATOR = new Creator<ManuDeviceInfo>() {
        @Override
        public ManuDeviceInfo createFromParcel(Parcel in) {
            return new ManuDeviceInfo(in);
        }

        @Override
        public ManuDeviceInfo[] newArray(int size) {
            return new ManuDeviceInfo[size];
        }
    };

    /**
     * Leaves mDeviceInfo null, so it must be assigned before any delegating getter or toString is
     * called.
     */
    public ManuDeviceInfo() {

    }

    public ManuDeviceInfo(Parcel in) {
        super();
        LogUtil.info("ManuDeviceInfo", "create from Parcel");
        try {
            String deviceInfoJson = in.readString();
            JSONObject deviceinfo = new JSONObject(deviceInfoJson);
            mProductId = deviceinfo.getString("ProductId");
            mSubProductId = deviceinfo.getString("SubProductId");
            mManuProductId = deviceinfo.getString("ManuProductId");
        } catch (JSONException e) {
            // On a parse failure the three identifiers stay null, yet reading goes on so the list
            // that follows is still consumed.
            LogUtil.logError("ManuDeviceInfo", "create from Parcel failed");
        }
        List<DeviceInfo> deviceInfoList = new ArrayList<DeviceInfo>(1);
        in.readList(deviceInfoList, DeviceInfo.class.getClassLoader());
        // Takes the single element writeToParcel stores; a list read back empty would make get(0)
        // throw.
        mDeviceInfo = deviceInfoList.get(0);
    }

    @Override
    public List<Capability> getCapabilityList() {
        return mDeviceInfo.getCapabilityList();
    }

    @Override
    public List<ConnectAddr> getConnectAddrs() {
        return mDeviceInfo.getConnectAddrs();
    }

    @Override
    public String getDevIdHash() {
        return mDeviceInfo.getDevIdHash();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public DeviceType getDeviceType() {
        return mDeviceInfo.getDeviceType();
    }

    @Override
    public String getBaseDeviceName() {
        return mDeviceInfo.getBaseDeviceName();
    }

    @Override
    public String toString() {
        // Shows the length of the base device name, not the name itself, and the text null when
        // there is none.
        return "DeviceInfo{" + "mDevIdHash='" + mDeviceInfo.getDevIdHash() + '\'' + ", mDeviceType=" + mDeviceInfo
                .getDeviceType() + ", mDeviceName='" + (mDeviceInfo.getBaseDeviceName() == null ? "null"
                : mDeviceInfo.getBaseDeviceName().length()) + '\'' + ", mProductId=" + mProductId
                + ", mSubProductId=" + mSubProductId + ", mManuProductId=" + mManuProductId + ", mConnectAddrs="
                + mDeviceInfo.getConnectAddrs() + ", mCapabilityList=" + mDeviceInfo.getCapabilityList() + '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("ProductId", mProductId);
            deviceInfo.put("SubProductId", mSubProductId);
            deviceInfo.put("ManuProductId", mManuProductId);
            dest.writeString(deviceInfo.toString());
        } catch (JSONException e) {
            LogUtil.logError("ManuDeviceInfo", "writeToParcel: failed");
            // Still writes a string so the reader finds the JSON slot before the list and stays
            // aligned.
            dest.writeString("");
        }
        // The wrapped info goes in a one-element list, matching the list the Parcel constructor
        // reads and indexes at 0.
        List<DeviceInfo> deviceInfoList = new ArrayList<DeviceInfo>(1);
        deviceInfoList.add(mDeviceInfo);
        dest.writeList(deviceInfoList);
    }
}
