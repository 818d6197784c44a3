/*
 * Wraps an Android MotionEvent so touch input can travel as a RemoteCtrlEvent. writeToParcel
 * writes tag 1 and then the MotionEvent as a Parcelable. The parcel constructor reads it back with
 * MotionEvent's class loader after either CREATOR has consumed the tag.
 */
package com.hihonor.hisightsdk;

import android.os.Parcel;
import android.view.MotionEvent;

public class RemoteCtrlMotionEvent extends RemoteCtrlEvent {
    public static final Creator<RemoteCtrlMotionEvent> CREATOR = new Creator<RemoteCtrlMotionEvent>() {
        public RemoteCtrlMotionEvent createFromParcel(Parcel parcel) {
            // Skip the event type tag written by writeToParcel.
            parcel.readInt();
            return new RemoteCtrlMotionEvent(parcel);
        }

        public RemoteCtrlMotionEvent[] newArray(int size) {
            return new RemoteCtrlMotionEvent[size];
        }
    };
    public MotionEvent motionEvent;

    public RemoteCtrlMotionEvent(Parcel parcel) {
        this.motionEvent = (MotionEvent)parcel.readParcelable(MotionEvent.class.getClassLoader());
    }

    public RemoteCtrlMotionEvent(MotionEvent motionEvent) {
        this.motionEvent = motionEvent;
    }

    public static RemoteCtrlMotionEvent fromParcel(Parcel parcel) {
        return new RemoteCtrlMotionEvent(parcel);
    }

    /**
     * Delegates to the wrapped event, so motionEvent must be non-null here.
     */
    public long getEventTime() {
        return this.motionEvent.getEventTime();
    }

    public boolean isKeyOrMotion() {
        return true;
    }

    public MotionEvent getMotionEvent() {
        return this.motionEvent;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // Tag 1 selects this class in RemoteCtrlEvent's CREATOR.
        parcel.writeInt(1);
        parcel.writeParcelable(this.motionEvent, 0);
    }

}
