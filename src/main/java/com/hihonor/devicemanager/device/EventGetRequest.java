/*
 * Carries an event query or result across a Binder call, tagged with a service id. It holds
 * per-key lists of event names and per-key lists of Event objects. writeToParcel writes the
 * service id, the name map and then the event map, and the Parcel constructor reads them back in
 * that same order.
 */
package com.hihonor.devicemanager.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.Event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 获取数据事件请求类。
 */
public class EventGetRequest implements Parcelable {
    public static final Creator<EventGetRequest> CREATOR = new Creator<EventGetRequest>() {
        @Override
        public EventGetRequest createFromParcel(Parcel source) {
            return new EventGetRequest(source);
        }

        @Override
        public EventGetRequest[] newArray(int size) {
            return new EventGetRequest[size];
        }
    };
    public Map<String, List<String>> eventNames = new HashMap<>();
    public Map<String, List<Event>> events = new HashMap<>();
    /**
     * 服务标识
     */
    public String serviceId;

    public EventGetRequest(Parcel source) {
        this.serviceId = source.readString();
        // The name map holds only strings, so no class loader is passed. The map that is read
        // replaces the empty one created at declaration.
        this.eventNames = source.readHashMap(null);
        // 此处是指定泛型的正确用法，若不指定为Event.class的classLoader，会报错
        source.readMap(events, Event.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serviceId);
        dest.writeMap(eventNames);
        dest.writeMap(events);
    }
}
