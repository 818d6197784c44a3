/*
 * Reports an online status change over Binder. It holds the kind of change, the filter the
 * notification was matched against, and the list of OnlineType entries affected. Instances come
 * only from unparceling through CREATOR, and all three fields are final. The two nested enums put
 * their ordinal on the wire. When an ordinal is out of range, they map it to their first constant
 * instead of failing. The OnlineType list is written as a typed list and read back with
 * OnlineType.CREATOR, so its elements carry no class names.
 */
package com.hihonor.devicemanager.notification;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.OnlineType;

import java.util.List;

/**
 * 在线状态通知回调数据类。
 */
public class OnlineStatusChangeInfo implements Parcelable {
    public static final Parcelable.Creator<OnlineStatusChangeInfo> CREATOR =
        new Parcelable.Creator<OnlineStatusChangeInfo>() {
            @Override
            public OnlineStatusChangeInfo createFromParcel(Parcel source) {
                return new OnlineStatusChangeInfo(source);
            }

            @Override
            public OnlineStatusChangeInfo[] newArray(int size) {
                return new OnlineStatusChangeInfo[size];
            }
        };
    public final OnlineStatusChangeType changeType;
    public final NotificationMatchType matchType;
    public final List<OnlineType> onlineTypes;

    /**
     * Reads the change type, the match type and then the list, matching the order that
     * writeToParcel writes them.
     */
    private OnlineStatusChangeInfo(Parcel in) {
        this.changeType = in.readParcelable(getClass().getClassLoader());
        this.matchType = in.readParcelable(getClass().getClassLoader());
        // A typed list stores no class name per element, so OnlineType.CREATOR must be supplied to
        // rebuild each entry.
        this.onlineTypes = in.createTypedArrayList(OnlineType.CREATOR);
    }

    /**
     * 获取在线状态变更通知变化的设备。
     *
     * @return List<OnlineType>
     */
    public List<OnlineType> getOnlineTypes() {
        return onlineTypes;
    }

    /**
     * 获取在线状态变化通知筛选的设备类型。
     *
     * @return NotificationMatchType
     */
    public NotificationMatchType getMatchType() {
        return matchType;
    }

    /**
     * 获取在线状态变更通知类型。
     *
     * @return OnlineStatusChangeType
     */
    public OnlineStatusChangeType getChangeType() {
        return changeType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing the enums with writeParcelable puts a class name before each ordinal, which is
        // why the constructor reads them with a class loader.
        dest.writeParcelable(this.changeType, 0);
        dest.writeParcelable(this.matchType, 0);
        dest.writeTypedList(this.onlineTypes);
    }

    /**
     * 在线状态通知回调类型。
     */
    public enum OnlineStatusChangeType implements Parcelable {
        /**
         * 在线状态通知类型。
         */
        ONLINE, OFFLINE, UPDATE;

        public static final Parcelable.Creator<OnlineStatusChangeType> CREATOR =
            new Parcelable.Creator<OnlineStatusChangeType>() {
                @Override
                public OnlineStatusChangeType createFromParcel(Parcel source) {
                    // Example: 1 reads as OFFLINE, while -1 or 3 falls back to ONLINE. So an
                    // unknown value is reported as ONLINE and never rejected.
                    int type = source.readInt();
                    if (type < 0 || type >= OnlineStatusChangeType.values().length) {
                        type = 0;
                    }
                    return OnlineStatusChangeType.values()[type];
                }

                @Override
                public OnlineStatusChangeType[] newArray(int size) {
                    return new OnlineStatusChangeType[size];
                }
            };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is sent, so the order of ONLINE, OFFLINE and UPDATE is part of the
            // parcel format.
            dest.writeInt(this.ordinal());
        }
    }

    /**
     * 在线状态通知回调筛选条件。
     */
    public enum NotificationMatchType implements Parcelable {
        /**
         * 在线状态通知筛选条件。
         */
        MATCH_ALL, MATCH_NEARBY, MATCH_CLOUD;

        public static final Parcelable.Creator<NotificationMatchType> CREATOR =
            new Parcelable.Creator<NotificationMatchType>() {
                @Override
                public NotificationMatchType createFromParcel(Parcel source) {
                    // Example: 2 reads as MATCH_CLOUD, and any value outside 0 to 2 falls back to
                    // MATCH_ALL.
                    int type = source.readInt();
                    if (type < 0 || type >= NotificationMatchType.values().length) {
                        type = 0;
                    }
                    return NotificationMatchType.values()[type];
                }

                @Override
                public NotificationMatchType[] newArray(int size) {
                    return new NotificationMatchType[size];
                }
            };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Uses the same ordinal encoding as OnlineStatusChangeType, so the order of these
            // three constants must also stay fixed.
            dest.writeInt(this.ordinal());
        }
    }
}
