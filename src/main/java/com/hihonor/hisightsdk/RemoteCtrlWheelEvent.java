package com.hihonor.hisightsdk;

import android.os.Parcel;
import android.view.MotionEvent;

/**
 * A scroll-wheel event, built from a MotionEvent with ACTION_SCROLL. Every value is read from the
 * wrapped event: the wheel from its scroll axes, the position from its pointer.
 */
public class RemoteCtrlWheelEvent extends RemoteCtrlEvent {
    public MotionEvent motionEvent;

    public RemoteCtrlWheelEvent(MotionEvent motionEvent) {
        this.motionEvent = motionEvent;
    }

    /**
     * Used by RemoteCtrlEvent.CREATOR, which has already read the tag. The event is null when a
     * null event was written.
     */
    public static RemoteCtrlWheelEvent fromParcel(Parcel parcel) {
        return new RemoteCtrlWheelEvent((MotionEvent) parcel.readParcelable(MotionEvent.class.getClassLoader()));
    }

    /**
     * The vertical axis, or the horizontal one when the vertical axis did not move.
     */
    private float getScrollValue() {
        float vertical = this.motionEvent.getAxisValue(MotionEvent.AXIS_VSCROLL);
        return vertical != 0 ? vertical : this.motionEvent.getAxisValue(MotionEvent.AXIS_HSCROLL);
    }

    /**
     * The wheel type: 1 when the vertical axis moved, 2 when only the horizontal one did, and 0
     * when neither moved.
     */
    public int getAction() {
        if (this.motionEvent.getAxisValue(MotionEvent.AXIS_VSCROLL) != 0) {
            return 1;
        }
        return this.motionEvent.getAxisValue(MotionEvent.AXIS_HSCROLL) != 0 ? 2 : 0;
    }

    /**
     * The sign of the scroll: 1 for a negative axis value (down or left), 0 otherwise.
     */
    public int getDirection() {
        return getScrollValue() < 0 ? 1 : 0;
    }

    /**
     * The size of the scroll in wheel steps, rounded; the sign is in getDirection.
     */
    public int getDelta() {
        return Math.round(Math.abs(getScrollValue()));
    }

    public double getX() {
        return this.motionEvent.getX();
    }

    public double getY() {
        return this.motionEvent.getY();
    }

    public long getEventTime() {
        return this.motionEvent.getEventTime();
    }

    /**
     * The wheel types are generic input types ("vertical_wheel", "horizontal_wheel"), so the
     * event is checked against the generic table.
     */
    public boolean isKeyOrMotion() {
        return true;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // Tag 5 must precede the MotionEvent, because RemoteCtrlEvent.CREATOR reads it first.
        parcel.writeInt(5);
        parcel.writeParcelable(this.motionEvent, 0);
    }

}
