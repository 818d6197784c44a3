/*
 * Describes one callable function of a device: its id, name and description, its input and output
 * parameter lists, and an error code. fastjson maps it to JSON using the annotated names, and
 * Android passes it between processes as a Parcelable. The Parcel constructor reads the fields in
 * exactly the order writeToParcel writes them. Both lists carry ActionData entries through that
 * class's CREATOR.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.devicemanager.utils.DeepCloneable;

import java.util.ArrayList;
import java.util.List;

public class Action extends DeepCloneable implements Parcelable {
    /**
     * 功能编号或ActionID
     */
    @JSONField(name = "actionId")
    public String actionId;
    /**
     * 功能名称
     */
    @JSONField(name = "actionName")
    public String actionName;
    /**
     * 功能描述
     */
    @JSONField(name = "actionDescription")
    public String actionDescription;
    /**
     * 输入参数
     */
    @JSONField(name = "inData")
    public List<ActionData> inData;

    /**
     * 输出参数
     */
    @JSONField(name = "outData")
    public List<ActionData> outData;

    /**
     * 错误码
     */
    @JSONField(name = "errcode")
    public int errorCode;

    /**
     * Both lists start empty so callers can add parameters without a null check; the three strings
     * stay null.
     */
    public Action() {
        inData = new ArrayList<>();
        outData = new ArrayList<>();
    }

    public Action(Parcel in) {
        actionId = in.readString();
        actionName = in.readString();
        actionDescription = in.readString();
        // readTypedList fills a list it is given, so each list is created before it is read.
        inData = new ArrayList<>();
        in.readTypedList(inData, ActionData.CREATOR);
        outData = new ArrayList<>();
        in.readTypedList(outData, ActionData.CREATOR);
        // errorCode is read last to match its place in writeToParcel; any new field needs the same
        // position on both sides.
        errorCode = in.readInt();
    }

    public static final Creator<Action> CREATOR = new Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel in) {
            return new Action(in);
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Action{"
                + "actionId='" + actionId + '\''
                + ", actionName='" + actionName + '\''
                + ", actionDescription='" + actionDescription + '\''
                + ", inData=" + inData
                + ", outData=" + outData
                + ", errcode=" + errorCode
                + '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(actionId);
        dest.writeString(actionName);
        dest.writeString(actionDescription);
        // Each ActionData entry is written through its own writeToParcel.
        dest.writeTypedList(inData);
        dest.writeTypedList(outData);
        dest.writeInt(errorCode);
    }
}
