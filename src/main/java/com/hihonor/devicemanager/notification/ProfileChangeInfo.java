/*
 * Wraps a list of DeviceChangedInfo entries for one profile change notification. It is built only
 * by unparceling through CREATOR and is written back as a plain list.
 */
package com.hihonor.devicemanager.notification;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Device data object change
 */
public class ProfileChangeInfo<T extends Parcelable> implements Parcelable {
    public static final Creator<ProfileChangeInfo> CREATOR = new Creator<ProfileChangeInfo>() {
        @Override
        public ProfileChangeInfo createFromParcel(Parcel source) {
            return new ProfileChangeInfo(source);
        }

        @Override
        @SuppressWarnings("unchecked")
        public ProfileChangeInfo[] newArray(int size) {
            return new ProfileChangeInfo[size];
        }
    };
    public List<DeviceChangedInfo<T>> changes;

    private ProfileChangeInfo(Parcel parcel) {
        this.changes = new ArrayList<>();
        // readList appends each element to the fresh list and resolves its class with this class's
        // loader. After construction the list is non-null, though it may be empty.
        parcel.readList(changes, getClass().getClassLoader());
    }

    public List<DeviceChangedInfo<T>> getChanges() {
        return changes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // writeList tags each element with its type, which is why the reading side needs a class
        // loader.
        parcel.writeList(changes);
    }
}
