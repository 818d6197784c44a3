/*
 * Carries one input-method event between processes: an action, a text byte array, a flag byte, a
 * position with x and y scale factors, and a timestamp. writeToParcel writes tag 4 and then the
 * fields. The parcel constructor reads the same fields in the same order and expects the tag to be
 * consumed already, either by RemoteCtrlEvent's CREATOR or by this class's own CREATOR.
 */
package com.hihonor.hisightsdk;

import android.os.Parcel;

public class RemoteCtrlInputMethodEvent extends RemoteCtrlEvent {
    public static final Creator<RemoteCtrlInputMethodEvent> CREATOR = new Creator<RemoteCtrlInputMethodEvent>() {
        public RemoteCtrlInputMethodEvent createFromParcel(Parcel parcel) {
            // Skip the event type tag written by writeToParcel.
            parcel.readInt();
            return new RemoteCtrlInputMethodEvent(parcel);
        }

        public RemoteCtrlInputMethodEvent[] newArray(int size) {
            return new RemoteCtrlInputMethodEvent[size];
        }
    };
    public int action;
    public byte flag;
    public double scaleX;
    public double scaleY;
    public byte[] text;
    public long timestamp = 0L;
    public double x;
    public double y;

    /**
     * Field order here must mirror writeToParcel after the tag; a null text written by
     * writeByteArray comes back as null.
     */
    public RemoteCtrlInputMethodEvent(Parcel parcel) {
        this.action = parcel.readInt();
        this.text = parcel.createByteArray();
        this.flag = parcel.readByte();
        this.x = parcel.readDouble();
        this.y = parcel.readDouble();
        this.scaleX = parcel.readDouble();
        this.scaleY = parcel.readDouble();
        this.timestamp = parcel.readLong();
    }

    public static RemoteCtrlInputMethodEvent fromParcel(Parcel parcel) {
        return new RemoteCtrlInputMethodEvent(parcel);
    }

    public long getEventTime() {
        return this.timestamp;
    }

    public double getX() {
        return this.x;
    }

    public double getScaleX() {
        return this.scaleX;
    }

    public double getY() {
        return this.y;
    }

    public double getScaleY() {
        return this.scaleY;
    }

    public byte getFlag() {
        return this.flag;
    }

    public byte[] getText() {
        return this.text;
    }

    public int getAction() {
        return this.action;
    }

    /**
     * Returns false, as the virtual key event does; the key and motion wrappers return true.
     */
    public boolean isKeyOrMotion() {
        return false;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // Tag 4 selects this class in RemoteCtrlEvent's CREATOR.
        parcel.writeInt(4);
        parcel.writeInt(this.action);
        parcel.writeByteArray(this.text);
        parcel.writeByte(this.flag);
        parcel.writeDouble(this.x);
        parcel.writeDouble(this.y);
        parcel.writeDouble(this.scaleX);
        parcel.writeDouble(this.scaleY);
        parcel.writeLong(this.timestamp);
    }

}
