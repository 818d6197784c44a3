/*
 * Holds one input or output parameter of an action: its index, the id of the property it maps to,
 * and a value of any type. JSON leaves propertyId out, but the Parcel form keeps it, writing
 * index, propertyId and value in that order.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.devicemanager.utils.DeepCloneable;

/**
 * Action输入输出信息
 */
public class ActionData extends DeepCloneable implements Parcelable {
    public ActionData() {

    }

    public ActionData(Parcel in) {
        index = in.readInt();
        propertyId = in.readString();
        // readValue needs a class loader to rebuild Parcelable values, and the loader of this
        // class is used.
        value = in.readValue(getClass().getClassLoader());
    }

    public static final Creator<ActionData> CREATOR = new Creator<ActionData>() {
        @Override
        public ActionData createFromParcel(Parcel in) {
            return new ActionData(in);
        }

        @Override
        public ActionData[] newArray(int size) {
            return new ActionData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 输入输出参数索引
     */
    @JSONField(name = "index")
    public int index;
    /**
     * 输入输出参数对应属性表ID，不参与JSON序列化
     */
    @JSONField(serialize = false, deserialize = false)
    public String propertyId = "";

    /**
     * 输入输出参数值
     */
    @JSONField(name = "value")
    public Object value;

    @Override
    public String toString() {
        return "ActionData{"
                + "index=" + index
                + ", propertyId='" + propertyId + '\''
                + ", value=" + value
                + '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(propertyId);
        // writeValue records the value's type along with it, so value must be a type Parcel can
        // write, or this call throws.
        dest.writeValue(value);
    }
}
