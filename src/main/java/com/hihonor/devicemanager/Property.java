/*
 * Holds one property id and its value. Fastjson annotations bind them to the JSON keys propertyId
 * and propertyValue. In a Parcel they are written as a string followed by a type-tagged generic
 * value, and the parcel constructor reads them back in that same order.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.devicemanager.utils.DeepCloneable;

import java.util.Objects;

import appcommon.StringMaskUtils;

public class Property extends DeepCloneable implements ISimpleGettableData {
    public static final Parcelable.Creator<Property> CREATOR = new Parcelable.Creator<Property>() {
        @Override
        public Property createFromParcel(Parcel in) {
            return new Property(in);
        }

        @Override
        public Property[] newArray(int size) {
            return new Property[size];
        }
    };

    @JSONField(name = "propertyId")
    public String propertyId;

    @JSONField(name = "propertyValue")
    public Object propertyValue;

    public Property() {}

    public Property(Parcel in) {
        propertyId = in.readString();
        // With a null loader, Parcel falls back to its default class loader for Parcelable or
        // Serializable values.
        propertyValue = in.readValue(null);
    }

    /**
     * Get propertyId value
     * @return PropertyId String
     */
    public String getPropertyId() {
        return propertyId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // The value text is masked in the middle before logging, and a null value becomes the text
        // null before masking.
        return "Property{" +
                "pid= " + propertyId +
                ", value= " + StringMaskUtils.maskMiddle(Objects.toString(propertyValue)) +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(propertyId);
        // writeValue writes a type tag before the value, so propertyValue must be a type that
        // Parcel can write.
        dest.writeValue(propertyValue);
    }
}
