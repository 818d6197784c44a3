/*
 * Carries a device event: an id, a description, output values keyed by integer, and a list of
 * attached Property objects. Only the id, the description and the output map cross a Parcel,
 * written and read in the same order. attachedPropertyList is also left out of JSON output, so a
 * copy received either way has no attached properties.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.devicemanager.utils.DeepCloneable;

import java.util.List;
import java.util.Map;

/**
 * 事件，可附带一个或者多个Property(属性）。
 */
public class Event extends DeepCloneable implements ISimpleGettableData {
    /**
     * 事件ID
     */
    @JSONField(name = "eventId")
    public String eventId;
    /**
     * 事件描述
     */
    @JSONField(name = "eventDesc")
    public String eventDesc;
    /**
     * 输出数据列表
     */
    @JSONField(name = "outDataList")
    public Map<Integer, Object> outDataList;

    /**
     * 附加属性列表，不参与JSON序列化，也不写入Parcel
     */
    @JSONField(serialize = false)
    public List<Property> attachedPropertyList;

    /**
     * Leaves every field null, including outDataList and attachedPropertyList.
     */
    public Event() {
    }

    public Event(Parcel in) {
        eventId = in.readString();
        eventDesc = in.readString();
        // Rebuilds the map that writeMap produced, and each value comes back with the type that
        // writeMap recorded for it.
        outDataList = in.readHashMap(null);
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Event{"
                + "eventId='" + eventId + '\''
                + ", eventDesc='" + eventDesc + '\''
                + ", outDataList=" + outDataList
                + ", attachedPropertyList=" + attachedPropertyList
                + '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventId);
        dest.writeString(eventDesc);
        // attachedPropertyList is not written, matching the Parcel constructor, which reads only
        // these three fields.
        dest.writeMap(outDataList);
    }

}
