/*
 * Carries a write of a byte value to one characteristic of a device, along with an error code and
 * a flag saying whether a response is wanted. The byte array is preceded by an explicit length
 * int, and the parcel constructor checks that length against the data remaining before it
 * allocates. The write order is device id, characteristic, length, bytes, error code, response
 * flag. The reader takes the last two in that same order.
 */
package com.hihonor.devicemanager.device;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.Characteristic;
import com.hihonor.devicemanager.ErrorCode;
import com.hihonor.devicemanager.parcelabledata.ParcelableBoolean;

public class CharacteristicWriteRequest implements Parcelable {
    public static final Parcelable.Creator<CharacteristicWriteRequest> CREATOR = new Parcelable.Creator<CharacteristicWriteRequest>() {
        @Override
        public CharacteristicWriteRequest createFromParcel(Parcel in) {
            return new CharacteristicWriteRequest(in);
        }

        @Override
        public CharacteristicWriteRequest[] newArray(int size) {
            return new CharacteristicWriteRequest[size];
        }
    };
    public String deviceId;
    public Characteristic characteristic;
    public byte[] value;
    public ParcelableBoolean withResponse;
    public ErrorCode errorCode;

    public CharacteristicWriteRequest(Parcel source) {
        deviceId = source.readString();
        characteristic = source.readParcelable(Characteristic.class.getClassLoader());
        int valueLength = source.readInt();
        // A negative length, or one larger than the bytes left in the parcel, is rejected, so a
        // corrupted length such as 2000000000 cannot force a huge allocation.
        if (valueLength < 0 || valueLength > source.dataAvail()) {
            throw new BadParcelableException("Invalid value length: " + valueLength);
        }
        value = new byte[valueLength];
        // readByteArray needs an array of exactly the length that writeByteArray recorded,
        // otherwise Parcel throws.
        source.readByteArray(value);
        errorCode = source.readParcelable(ErrorCode.class.getClassLoader());
        withResponse = source.readParcelable(ParcelableBoolean.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeParcelable(characteristic, 0);
        // The explicit length lets the reader size the array before readByteArray fills it.
        dest.writeInt(value == null?0:value.length);
        dest.writeByteArray(value);
        dest.writeParcelable(errorCode, 0);
        dest.writeParcelable(withResponse, 0);
    }
}
