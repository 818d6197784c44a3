/*
 * Groups a service id and title with that service's properties, events and actions, plus an error
 * code. The properties, events and actions are each kept in a string-keyed map. The maps are final
 * and created empty, so the parcel constructor fills them in place with readMap rather than
 * assigning new maps. Parcel order is serviceId, title, properties, events, actions, errorCode,
 * and the constructor reads them in that same order.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.devicemanager.utils.DeepCloneable;

import java.util.HashMap;
import java.util.Map;

public class Service extends DeepCloneable implements Parcelable {
    public static final Parcelable.Creator<Service> CREATOR = new Parcelable.Creator<Service>() {
        @Override
        public Service createFromParcel(Parcel in) {
            return new Service(in);
        }

        @Override
        public Service[] newArray(int size) {
            return new Service[size];
        }
    };

    @JSONField(name = "serviceId")
    public String serviceId;

    @JSONField(name = "properties")
    public final Map<String, Property> properties = new HashMap<>();

    @JSONField(name = "events")
    public final Map<String, Event> events = new HashMap<>();

    @JSONField(name = "actions")
    public final Map<String, Action> actions = new HashMap<>();

    @JSONField(name = "title")
    public String title;

    @JSONField(name = "errorCode")
    public int errorCode;

    public Service() {}

    public Service(Parcel in) {
        serviceId = in.readString();
        title = in.readString();
        // readMap adds entries to the existing map, and the Property class loader lets the values
        // be rebuilt as Property objects.
        in.readMap(properties, Property.class.getClassLoader());
        // The Event class loader resolves the event values in the same way.
        in.readMap(events, Event.class.getClassLoader());
        in.readMap(actions, Action.class.getClassLoader());
        errorCode = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Service{" +
                "serviceId='" + serviceId + '\'' +
                ", properties=" + properties +
                ", events=" + events +
                ", actions=" + actions +
                ", title='" + title + '\'' +
                ", errorCode=" + errorCode +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serviceId);
        dest.writeString(title);
        // writeMap writes the entry count and then each key and value through writeValue, so keys
        // and values must be types that Parcel can write.
        dest.writeMap(properties);
        dest.writeMap(events);
        dest.writeMap(actions);
        dest.writeInt(errorCode);
    }
}
