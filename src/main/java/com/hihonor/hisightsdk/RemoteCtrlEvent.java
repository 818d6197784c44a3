/*
 * Abstract base for remote-control input events sent between processes. Its CREATOR reads a
 * leading int tag and hands the rest of the parcel to the matching subclass's fromParcel; each
 * subclass's writeToParcel writes that tag before its own fields.
 */
package com.hihonor.hisightsdk;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class RemoteCtrlEvent implements Parcelable {
    public static final Creator<RemoteCtrlEvent> CREATOR = new Creator<RemoteCtrlEvent>() {
        public RemoteCtrlEvent createFromParcel(Parcel parcel) {
            // Tags 1 to 5 must match the numbers the subclasses write first; an unknown tag yields
            // null and leaves the remaining bytes unread.
            switch(parcel.readInt()) {
                case 1:
                    return RemoteCtrlMotionEvent.fromParcel(parcel);
                case 2:
                    return RemoteCtrlKeyEvent.fromParcel(parcel);
                case 3:
                    return RemoteCtrlVirtualKeyEvent.fromParcel(parcel);
                case 4:
                    return RemoteCtrlInputMethodEvent.fromParcel(parcel);
                case 5:
                    return RemoteCtrlWheelEvent.fromParcel(parcel);
                default:
                    return null;
            }
        }

        public RemoteCtrlEvent[] newArray(int size) {
            return new RemoteCtrlEvent[size];
        }
    };

    public abstract long getEventTime();

    public abstract boolean isKeyOrMotion();

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
    }

}
