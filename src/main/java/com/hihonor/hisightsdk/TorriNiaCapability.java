/*
 * Bundles the video and display parameters one side of a projection session reports: screen and
 * video sizes, codec type, frame rate, GOP, DPI, bitrate limits, encode profile, four typed
 * parameter maps and a raw configJson string. The main, sub and full screen video sizes are not
 * parcel fields. Their getters search configJson as plain text on each call through extractValue
 * and parseIntOrDefault, then store the result in the matching field. Those fields therefore hold
 * 0 until their getter runs, and they do not follow later changes to configJson.
 */
package com.hihonor.hisightsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Capability record passed between processes. The twelve int fields and the four maps are read
 * back in the same order writeToParcel writes them, so adding or moving a field means changing
 * both methods together.
 */
public class TorriNiaCapability implements Parcelable {
    public static final Creator<TorriNiaCapability> CREATOR = new Creator<TorriNiaCapability>() {
        // No leading tag is read here, unlike the RemoteCtrlEvent classes; the parcel starts
        // directly with screenWidth.
        public TorriNiaCapability createFromParcel(Parcel parcel) {
            return new TorriNiaCapability(parcel);
        }

        public TorriNiaCapability[] newArray(int size) {
            return new TorriNiaCapability[size];
        }
    };
    public int screenWidth;
    public int screenHeight;
    public int videoWidth;
    public int videoHeight;
    /**
     * The parcel constructor replaces these initial values with whatever was written.
     */
    public int videoCodecType = 1;
    public int fps = 30;
    public int gop;
    public int dpi;
    public int bitrate = 5242880;
    public int minBitrate = 0;
    public int maxBitrate = 0;
    public int encodeProfile = 0;
    /**
     * Not parcelled; filled in by the matching getters from configJson.
     */
    public int mainScreenVideoWidth;
    public int mainScreenVideoHeight;
    public int subScreenVideoWidth;
    public int subScreenVideoHeight;
    public int fullScreenVideoHeight;
    public int fullScreenVideoWidth;
    /**
     * After unparcelling, these hold whatever readHashMap returns; the declared key and value
     * types are not checked at that point.
     */
    public HashMap<String, Integer> intParams = new HashMap();
    public HashMap<String, Long> longParams = new HashMap();
    public HashMap<String, Float> floatParams = new HashMap();
    public HashMap<String, String> stringParams = new HashMap();
    /**
     * Searched for the screen video sizes; when null, those getters return 0.
     */
    public String configJson = null;


    public TorriNiaCapability(Parcel parcel) {
        this.screenWidth = parcel.readInt();
        this.screenHeight = parcel.readInt();
        this.videoWidth = parcel.readInt();
        this.videoHeight = parcel.readInt();
        this.videoCodecType = parcel.readInt();
        this.fps = parcel.readInt();
        this.gop = parcel.readInt();
        this.dpi = parcel.readInt();
        this.bitrate = parcel.readInt();
        this.minBitrate = parcel.readInt();
        this.maxBitrate = parcel.readInt();
        this.encodeProfile = parcel.readInt();
        this.intParams = parcel.readHashMap(HashMap.class.getClassLoader());
        this.longParams = parcel.readHashMap(HashMap.class.getClassLoader());
        this.floatParams = parcel.readHashMap(HashMap.class.getClassLoader());
        this.stringParams = parcel.readHashMap(HashMap.class.getClassLoader());
        this.configJson = parcel.readString();
    }

    public int getDpi() {
        return this.dpi;
    }

    public int getFullScreenVideoHeight() {
        // Example: with configJson {"fullScreenVideoHeight": 1080,"x":1} the prefix is found, the
        // text up to the next comma is " 1080", and trimming gives 1080. A missing key or missing
        // comma gives 0, and a non-numeric value gives -1 from parseIntOrDefault.
        String value = extractValue(this.configJson, "\"fullScreenVideoHeight\":", ",");
        int result = 0;
        if (value != null) {
            result = parseIntOrDefault(value);
        }

        // The parsed value is also stored in the field, overwriting any earlier result.
        this.fullScreenVideoHeight = result;
        return this.fullScreenVideoHeight;
    }

    public int getFullScreenVideoWidth() {
        String value = extractValue(this.configJson, "\"fullScreenVideoWidth\":", ",");
        int result = 0;
        if (value != null) {
            result = parseIntOrDefault(value);
        }

        this.fullScreenVideoWidth = result;
        return this.fullScreenVideoWidth;
    }

    public int getMainScreenVideoHeight() {
        String value = extractValue(this.configJson, "\"mainScreenVideoHeight\":", ",");
        int result = 0;
        if (value != null) {
            result = parseIntOrDefault(value);
        }

        this.mainScreenVideoHeight = result;
        return this.mainScreenVideoHeight;
    }

    public int describeContents() {
        return 0;
    }

    public int getMainScreenVideoWidth() {
        String value = extractValue(this.configJson, "\"mainScreenVideoWidth\":", ",");
        int result = 0;
        if (value != null) {
            result = parseIntOrDefault(value);
        }

        this.mainScreenVideoWidth = result;
        return this.mainScreenVideoWidth;
    }

    // Returns -1 when the text is not an integer.
    public static int parseIntOrDefault(String text) {
        // A null argument also makes parseInt throw NumberFormatException and so yields -1; a
        // literal -1 in the text cannot be told apart from a parse failure.
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public int getMaxBitrate() {
        return this.maxBitrate;
    }

    public int getEncodeProfile() {
        return this.encodeProfile;
    }

    public HashMap<String, Float> getFloatParams() {
        return this.floatParams;
    }

    public HashMap<String, Integer> getIntParams() {
        return this.intParams;
    }

    public HashMap<String, Long> getLongParams() {
        return this.longParams;
    }

    public HashMap<String, String> getStringParams() {
        return this.stringParams;
    }

    // Returns the trimmed text between prefix and suffix (or up to the end when suffix is null),
    // or null when it is missing or empty.
    public static String extractValue(String source, String prefix, String suffix) {
        // A null source is treated like a missing prefix, and only the first occurrence of prefix
        // is used.
        int index = source != null ? source.indexOf(prefix) : -1;
        if (index == -1) {
            return null;
        } else {
            source = source.substring(index + prefix.length());
            if (source.length() == 0) {
                return null;
            } else if (suffix == null) {
                source = source.trim();
                return source;
            } else {
                // Example: source a:1,b:2 with prefix b: leaves 2; with suffix "," no comma
                // follows, so null is returned, while suffix null returns 2. The length test runs
                // before trim, so a value of only spaces comes back as an empty string, which
                // parseIntOrDefault turns into -1.
                index = source.indexOf(suffix);
                if (index == -1) {
                    return null;
                } else {
                    source = source.substring(0, index);
                    return source.length() == 0 ? null : source.trim();
                }
            }
        }
    }

    public int getMinBitrate() {
        return this.minBitrate;
    }

    public int getScreenHeight() {
        return this.screenHeight;
    }

    public int getScreenWidth() {
        return this.screenWidth;
    }

    public int getSubScreenVideoHeight() {
        String value = extractValue(this.configJson, "\"subScreenVideoHeight\":", ",");
        int result = 0;
        if (value != null) {
            result = parseIntOrDefault(value);
        }

        this.subScreenVideoHeight = result;
        return this.subScreenVideoHeight;
    }

    public int getSubScreenVideoWidth() {
        // Reads up to a closing brace instead of a comma, which fits a key that ends its JSON
        // object; if a comma follows the value first, the rest before the brace stays in the text
        // and parsing gives -1.
        String value = extractValue(this.configJson, "\"subScreenVideoWidth\":", "}");
        int result = 0;
        if (value != null) {
            result = parseIntOrDefault(value);
        }

        this.subScreenVideoWidth = result;
        return this.subScreenVideoWidth;
    }

    public int getBitrate() {
        return this.bitrate;
    }

    public int getVideoCodecType() {
        return this.videoCodecType;
    }

    public int getFps() {
        return this.fps;
    }

    public int getGop() {
        return this.gop;
    }

    public int getVideoHeight() {
        return this.videoHeight;
    }

    public int getVideoWidth() {
        return this.videoWidth;
    }

    public String toString() {
        // Prints the scalar parcel fields except encodeProfile; the maps, configJson and screen
        // video sizes are left out.
        StringBuilder builder = new StringBuilder();
        builder.append("TorriNiaCapability: ");
        builder.append("screenWidth = " + this.screenWidth + ",");
        builder.append("screenHeight = " + this.screenHeight + System.lineSeparator());
        builder.append("videoWidth = " + this.videoWidth + ",");
        builder.append("videoHeight = " + this.videoHeight + System.lineSeparator());
        builder.append("videoCodecType = " + this.videoCodecType + ",");
        builder.append("fps = " + this.fps + ",");
        builder.append("gop = " + this.gop + ",");
        builder.append("dpi = " + this.dpi + ",");
        builder.append("bitrate = " + this.bitrate + ",");
        builder.append("minBitrate = " + this.minBitrate + ",");
        builder.append("maxBitrate = " + this.maxBitrate);
        return builder.toString();
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.screenWidth);
        parcel.writeInt(this.screenHeight);
        parcel.writeInt(this.videoWidth);
        parcel.writeInt(this.videoHeight);
        parcel.writeInt(this.videoCodecType);
        parcel.writeInt(this.fps);
        parcel.writeInt(this.gop);
        parcel.writeInt(this.dpi);
        parcel.writeInt(this.bitrate);
        parcel.writeInt(this.minBitrate);
        parcel.writeInt(this.maxBitrate);
        parcel.writeInt(this.encodeProfile);
        parcel.writeMap(this.intParams);
        parcel.writeMap(this.longParams);
        parcel.writeMap(this.floatParams);
        parcel.writeMap(this.stringParams);
        // configJson is written last, after the maps, and the constructor reads it last too.
        parcel.writeString(this.configJson);
    }
}
