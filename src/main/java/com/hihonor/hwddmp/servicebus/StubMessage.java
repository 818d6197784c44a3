package com.hihonor.hwddmp.servicebus;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One message handed to the data bus for a stub channel. The payload is data[offset,
 * offset + length); only that part goes into the parcel, followed by the priority and the token.
 */
public class StubMessage implements Parcelable {
    public static final Creator<StubMessage> CREATOR = new Creator<StubMessage>() {
        @Override
        public StubMessage createFromParcel(Parcel in) {
            StubMessage message = new StubMessage();
            message.setData(in.createByteArray());
            message.setLength(message.data == null ? 0 : message.data.length);
            message.setPriority(in.readInt());
            message.setToken(in.createByteArray());
            return message;
        }

        @Override
        public StubMessage[] newArray(int size) {
            return new StubMessage[size];
        }
    };

    public byte[] data;

    public int offset = 0;

    public int length = 0;

    // send priority of the message, as the channel's priority flags
    public int priority = 0;

    // channel token from the channel prop, null when the channel has none
    public byte[] token;

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setToken(byte[] token) {
        this.token = token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(data, offset, length);
        dest.writeInt(priority);
        dest.writeByteArray(token);
    }
}
