package com.hihonor.devicemanager;

import android.os.Parcelable;

/**
 * Marks the profile data a device reports, such as a Property or an Event. Such data crosses the
 * device-manager binder, so it is Parcelable.
 */
public interface ISimpleGettableData extends Parcelable {
}
