/*
 * Describes a virtual key press by key code, x and y position, and timestamp for transfer between
 * processes. writeToParcel writes tag 3 and then those four values. The parcel constructor reads
 * them in the same order after either CREATOR has consumed the tag.
 */
package com.hihonor.hisightsdk;

import android.os.Parcel;

public class RemoteCtrlVirtualKeyEvent extends RemoteCtrlEvent {
    public static final Creator<RemoteCtrlVirtualKeyEvent> CREATOR = new Creator<RemoteCtrlVirtualKeyEvent>() {
        public RemoteCtrlVirtualKeyEvent createFromParcel(Parcel parcel) {
            // Skip the event type tag written by writeToParcel.
            parcel.readInt();
            return new RemoteCtrlVirtualKeyEvent(parcel);
        }

        public RemoteCtrlVirtualKeyEvent[] newArray(int size) {
            return new RemoteCtrlVirtualKeyEvent[size];
        }
    };
    public int keyCode;
    public long timestamp = 0L;
    public double x;
    public double y;

    /**
     * Order must stay keyCode, x, y, timestamp to match writeToParcel; the initial timestamp of 0
     * is replaced by the value read here.
     */
    public RemoteCtrlVirtualKeyEvent(Parcel parcel) {
        this.keyCode = parcel.readInt();
        this.x = parcel.readDouble();
        this.y = parcel.readDouble();
        this.timestamp = parcel.readLong();
    }

    public static RemoteCtrlVirtualKeyEvent fromParcel(Parcel parcel) {
        return new RemoteCtrlVirtualKeyEvent(parcel);
    }

    public long getEventTime() {
        return this.timestamp;
    }

    public int getKeyCode() {
        return this.keyCode;
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    /**
     * Returns false; the key and motion wrappers report true.
     */
    public boolean isKeyOrMotion() {
        return false;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // Tag 3 selects this class in RemoteCtrlEvent's CREATOR.
        parcel.writeInt(3);
        parcel.writeInt(this.keyCode);
        parcel.writeDouble(this.x);
        parcel.writeDouble(this.y);
        parcel.writeLong(this.timestamp);
    }

}
