/*
 * Wraps an Android KeyEvent so it can travel as a RemoteCtrlEvent. writeToParcel writes tag 2 and
 * then the KeyEvent as a Parcelable. The parcel constructor reads it back with KeyEvent's class
 * loader once either CREATOR has consumed the tag.
 */
package com.hihonor.hisightsdk;

import android.os.Parcel;
import android.view.KeyEvent;

public class RemoteCtrlKeyEvent extends RemoteCtrlEvent {
    public static final Creator<RemoteCtrlKeyEvent> CREATOR = new Creator<RemoteCtrlKeyEvent>() {
        public RemoteCtrlKeyEvent createFromParcel(Parcel parcel) {
            // Skip the event type tag written by writeToParcel.
            parcel.readInt();
            return new RemoteCtrlKeyEvent(parcel);
        }

        public RemoteCtrlKeyEvent[] newArray(int size) {
            return new RemoteCtrlKeyEvent[size];
        }
    };
    public KeyEvent keyEvent;

    public RemoteCtrlKeyEvent(KeyEvent keyEvent) {
        this.keyEvent = keyEvent;
    }

    public RemoteCtrlKeyEvent(Parcel parcel) {
        this.keyEvent = (KeyEvent)parcel.readParcelable(KeyEvent.class.getClassLoader());
    }

    public static RemoteCtrlKeyEvent fromParcel(Parcel parcel) {
        return new RemoteCtrlKeyEvent(parcel);
    }

    /**
     * Delegates to the wrapped event, so keyEvent must be non-null here.
     */
    public long getEventTime() {
        return this.keyEvent.getEventTime();
    }

    public KeyEvent getKeyEvent() {
        return this.keyEvent;
    }

    public boolean isKeyOrMotion() {
        return true;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // Tag 2 selects this class in RemoteCtrlEvent's CREATOR.
        parcel.writeInt(2);
        parcel.writeParcelable(this.keyEvent, 0);
    }

}
