/*
 * Describes the schema of one property: its id, a list of allowed values with descriptions, a
 * default value, an access code, a type name and numeric limits. Fastjson annotations bind these
 * fields to their JSON keys. The parcel constructor reads the ten fields in exactly the order
 * writeToParcel writes them, because Parcel has no field names, so adding a field means changing
 * both methods together. Allowed values are nested InnerValue objects, parcelled as a list in
 * which each element is written through writeValue.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.devicemanager.utils.DeepCloneable;

import java.util.List;

public class PropertyModel extends DeepCloneable implements Parcelable {
    public static final Parcelable.Creator<PropertyModel> CREATOR = new Parcelable.Creator<PropertyModel>() {
        @Override
        public PropertyModel createFromParcel(Parcel in) {
            return new PropertyModel(in);
        }

        @Override
        public PropertyModel[] newArray(int size) {
            return new PropertyModel[size];
        }
    };

    /**
     * The JSON key is id, not propertyId as in Property.
     */
    @JSONField(name = "id")
    public String propertyId;

    /**
     * Read from the JSON key valueList, and null when that key is absent or when a null list was
     * parcelled.
     */
    @JSONField(name = "valueList")
    public List<InnerValue> innerValidValues;

    @JSONField(name = "defaultValue")
    public Object defaultValue;

    @JSONField(name = "description")
    public String description;

    @JSONField(name = "index")
    public int index;

    @JSONField(name = "access")
    public int access;

    @JSONField(name = "type")
    public String type;

    /**
     * The limits are plain ints, so a missing JSON key leaves them at 0 rather than marking them
     * unset.
     */
    @JSONField(name = "minValue")
    public int minValue;

    @JSONField(name = "maxValue")
    public int maxValue;

    @JSONField(name = "maxLength")
    public int maxLength;

    public PropertyModel() {}

    public PropertyModel(Parcel in) {
        propertyId = in.readString();
        // The InnerValue class loader lets Parcel rebuild each list element as an InnerValue, and
        // a list written as null comes back as null.
        innerValidValues = in.readArrayList(InnerValue.class.getClassLoader());
        // The value comes back as whatever type writeValue tagged, for example an Integer or a
        // String.
        defaultValue = in.readValue(getClass().getClassLoader());
        description = in.readString();
        index = in.readInt();
        access = in.readInt();
        type = in.readString();
        minValue = in.readInt();
        maxValue = in.readInt();
        maxLength = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "PropertyModel{" +
                "propertyId='" + propertyId + '\'' +
                ", defaultValue=" + defaultValue +
                ", innerValidValues=" + innerValidValues +
                ", description='" + description + '\'' +
                ", index=" + index +
                ", access=" + access +
                ", type='" + type + '\'' +
                ", minValue=" + minValue +
                ", maxValue=" + maxValue +
                ", maxLength=" + maxLength +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(propertyId);
        // writeList writes the element count, or -1 for a null list, and then writes each element
        // through writeValue.
        dest.writeList(innerValidValues);
        dest.writeValue(defaultValue);
        dest.writeString(description);
        dest.writeInt(index);
        dest.writeInt(access);
        dest.writeString(type);
        dest.writeInt(minValue);
        dest.writeInt(maxValue);
        dest.writeInt(maxLength);
    }

    /**
     * Holds one allowed value and its text description, bound to the JSON keys value and
     * description and parcelled in that same order.
     */
    public static class InnerValue extends DeepCloneable implements Parcelable {
        public static final Parcelable.Creator<InnerValue> CREATOR = new Parcelable.Creator<InnerValue>() {
            @Override
            public InnerValue createFromParcel(Parcel in) {
                return new InnerValue(in);
            }

            @Override
            public InnerValue[] newArray(int size) {
                return new InnerValue[size];
            }
        };

        @JSONField(name = "value")
        public Object value;

        @JSONField(name = "description")
        public String description;

        public InnerValue() {}

        public InnerValue(Parcel in) {
            // The InnerValue class loader lets a Parcelable or Serializable value be resolved.
            value = in.readValue(getClass().getClassLoader());
            description = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return "InnerValue{" +
                    "value=" + value +
                    ", description='" + description + '\'' +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The type tag that writeValue writes lets readValue rebuild the value without knowing
            // its type in advance.
            dest.writeValue(value);
            dest.writeString(description);
        }
    }
}
