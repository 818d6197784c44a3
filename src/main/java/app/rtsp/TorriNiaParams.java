/*
 * Mutable holder for one session's negotiated parameters: video format and screen sizes, UIBC
 * control capabilities, feature numbers, a media capability string, and typed key/value maps.
 * RtspEncoder reads it through the getters to fill its his_* lines, so each value appears on the
 * wire exactly as stored here. setMediaFormats hands the feature flags and the current maps to a
 * CastMediaFormats sink at the moment it is called. Flags and maps should therefore be set before
 * that call. Fields are public, so the setters are not the only way values change.
 */
package app.rtsp;

import cast.CastMediaFormats;
import app.log.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class TorriNiaParams {
    /**
     * Defaults to 0.0 until setVersion is called, and it is printed with its decimal part.
     */
    public double version;

    /* video params */
    public int deviceType;
    /**
     * Device type and subtype both default to 0 and are sent in the his_device_type line.
     */
    public int deviceSubtype;
    public int contentProtection = 0;
    public int rtcpPort;
    /**
     * Stays -1 until setSourceDeviceType is called.
     */
    public int sourceDeviceType = -1;
    public int sourceDeviceSubtype = 0;
    /**
     * The default video size is 1920 wide by 720 high; these are the width and height values in
     * his_video_formats.
     */
    public int videoHeight = 720;
    public int videoWidth = 1920;
    /**
     * getVideoCodecName maps 1 to avcCodecName and 2 to hevcCodecName, while his_video_formats
     * sends the raw number.
     */
    public int codecs = 1;
    public String avcCodecName = "video/avc";
    public String hevcCodecName = "video/hevc";
    public int fps = 30;
    public int audioCodecs = 1;
    public int gop = 30;
    /**
     * The rates, DPI and screen sizes default to 0 and are sent as 0 until they are set.
     */
    public int bitrate = 0;
    public int vbrMin = 0;
    public int vbrMax = 0;
    public int dpi = 0;
    public int screenHeight = 0;
    public int screenWidth = 0;
    /**
     * The full and main sizes stay 0 by default, which keeps the extended resolution fields out of
     * his_video_formats until both widths are positive.
     */
    public int fullHeight = 0;
    public int fullWidth = 0;
    public int mainHeight = 0;
    public int mainWidth = 0;
    public int subScreenHeight = 0;
    public int subScreenWidth = 0;
    /* video params end */

    /* control params */
    public boolean uibcSupported = false;
    /**
     * These flags and lists feed appendUibcCapability, and resetCapabilities returns all of them
     * to off and empty.
     */
    public boolean genericCapSupported = false;
    public boolean hidcSupported = false;
    public boolean vendorSupported = false;
    /**
     * resetCapabilities clears these lists in place, so a reference obtained earlier from a getter
     * sees the emptied list.
     */
    public java.util.LinkedList<String> genericCapList = new java.util.LinkedList<String>();
    public java.util.LinkedList<String> hidcCapList = new java.util.LinkedList<String>();
    public java.util.LinkedList<String> vendorCapList = new java.util.LinkedList<String>();
    /* control params end */

    /* feature Params */
    public Set<Integer> featureSet = new HashSet<Integer>();
    /**
     * Only when this is true does a requested his_vtp produce a line.
     */
    public boolean vtpSupported = false;
    /**
     * Null means his_media_capability is left out of the response.
     */
    public String mediaCapability = null;
    public CastMediaFormats mediaFormats;
    /* feature Params end */

    public int featureFlags = 0;
    /**
     * setMediaFormats passes on the maps held at that moment. Replacing a map later through its
     * setter does not reach a sink that is already set.
     */
    public HashMap<String, Integer> intParams = new HashMap<String, Integer>();
    public HashMap<String, Long> longParams = new HashMap<String, Long>();
    public HashMap<String, Float> floatParams = new HashMap<String, Float>();
    public HashMap<String, String> stringParams = new HashMap<String, String>();

    /**
     * With default values this yields "RemoteControl false,generic=false,
     * size=0,hidc=false,size=0,vendor=false,size=0".
     */
    public String describeControl() {
        return "RemoteControl "
            + isUibcSupported()
            + ",generic=" + isGenericCapSupported()
            + ", size=" + getGenericCapList().size()
            + ",hidc=" + isHidcSupported()
            + ",size=" + getHidcCapList().size()
            + ",vendor=" + isVendorSupported()
            + ",size=" + getVendorCapList().size();
    }

    /**
     * Some labels are joined to their values without a space, so the defaults give text such as
     * "scr-width0".
     */
    public String describeVideo() {
        return "codecs " + codecs
            + ",fps " + fps
            + ",gop " + gop
            + ",bitrate " + bitrate
            + ",min-bitrate " + vbrMin
            + ",max-bitrate " + vbrMax
            + ",dpi " + dpi
            + ",scr-width" + screenWidth
            + ",scr-height" + screenHeight
            + ",width" + videoWidth
            + ",height "+ videoHeight
            + ",Fullscreen"+ "width " + fullWidth
            + ",Fullscreen"+ "height " + fullHeight
            + ",Mainscreen"+ "width " + mainWidth
            + ",Mainscreen"+ "height " + mainHeight
            + ",Subscreen"+ "width " + subScreenWidth
            + ",Subscreen"+ "height " + subScreenHeight;
    }

    public double getVersion() {
        return version;
    }

    public void setVersion(double version) {
        this.version = version;
    }

    public String getVideoCodecName() {
        // The AVC name is the starting value, so any codecs value other than 1 or 2 is logged and
        // still returns the AVC name.
        String codecName = avcCodecName;
        switch (codecs) {
            case 1:
                codecName = avcCodecName;
                break;
            case 2:
                codecName = hevcCodecName;
                break;
            default:
                Logger.error("TorriNia-RTSP-Param", "ERROR : VideoCodecType is " + codecs);
                break;
        }
        return codecName;
    }

    public int getAudioCodecs() {
        return audioCodecs;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getCodecs() {
        return codecs;
    }

    public int getContentProtection() {
        return contentProtection;
    }

    public int getDeviceSubtype() {
        return deviceSubtype;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getSourceDeviceSubtype() {
        return sourceDeviceSubtype;
    }

    public int getDpi() {
        return dpi;
    }

    public int getFps() {
        return fps;
    }

    public int getFullHeight() {
        return fullHeight;
    }

    public int getFullWidth() {
        return fullWidth;
    }

    public LinkedList<String> getGenericCapList() {
        return genericCapList;
    }

    public int getGop() {
        return gop;
    }

    public LinkedList<String> getHidcCapList() {
        return hidcCapList;
    }

    public int getMainHeight() {
        return mainHeight;
    }

    public int getMainWidth() {
        return mainWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getSourceDeviceType() {
        return sourceDeviceType;
    }

    public int getSubScreenHeight() {
        return subScreenHeight;
    }

    public int getSubScreenWidth() {
        return subScreenWidth;
    }

    public LinkedList<String> getVendorCapList() {
        return vendorCapList;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVbrMin() {
        return vbrMin;
    }

    public int getVbrMax() {
        return vbrMax;
    }

    public boolean isGenericCapSupported() {
        return genericCapSupported;
    }

    public boolean isHidcSupported() {
        return hidcSupported;
    }

    public boolean isUibcSupported() {
        return uibcSupported;
    }

    public boolean isVendorSupported() {
        return vendorSupported;
    }

    public boolean isVtpSupported() {
        return vtpSupported;
    }

    public Set<Integer> getFeatureSet() {
        return featureSet;
    }

    public String getMediaCapability() {
        return mediaCapability;
    }

    public int getFeatureFlags() {
        return featureFlags;
    }

    public HashMap<String, Integer> getIntParams() {
        return intParams;
    }

    public HashMap<String, Long> getLongParams() {
        return longParams;
    }

    public HashMap<String, Float> getFloatParams() {
        return floatParams;
    }

    public HashMap<String, String> getStringParams() {
        return stringParams;
    }

    public CastMediaFormats getMediaFormats() {
        return mediaFormats;
    }

    public void setAudioCodecs(int audioCodecs) {
        this.audioCodecs = audioCodecs;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setCodecs(int codecs) {
        this.codecs = codecs;
    }

    public void setContentProtection(int contentProtection) {
        this.contentProtection = contentProtection;
    }

    public void setDeviceSubtype(int deviceSubtype) {
        this.deviceSubtype = deviceSubtype;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setSourceDeviceSubtype(int sourceDeviceSubtype) {
        this.sourceDeviceSubtype = sourceDeviceSubtype;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public void setFullHeight(int fullHeight) {
        this.fullHeight = fullHeight;
    }

    public void setFullWidth(int fullWidth) {
        this.fullWidth = fullWidth;
    }

    public void setGop(int gop) {
        this.gop = gop;
    }

    public void setMainHeight(int mainHeight) {
        this.mainHeight = mainHeight;
    }

    public void setMainWidth(int mainWidth) {
        this.mainWidth = mainWidth;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setSourceDeviceType(int sourceDeviceType) {
        this.sourceDeviceType = sourceDeviceType;
    }

    public void setSubScreenHeight(int subScreenHeight) {
        this.subScreenHeight = subScreenHeight;
    }

    public void setSubScreenWidth(int subScreenWidth) {
        this.subScreenWidth = subScreenWidth;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public void setVbrMin(int vbrMin) {
        this.vbrMin = vbrMin;
    }

    public void setVbrMax(int vbrMax) {
        this.vbrMax = vbrMax;
    }

    public void setGenericCapSupported(boolean genericCapSupported) {
        this.genericCapSupported = genericCapSupported;
    }

    public void setHidcSupported(boolean hidcSupported) {
        this.hidcSupported = hidcSupported;
    }

    public void setUibcSupported(boolean uibcSupported) {
        this.uibcSupported = uibcSupported;
    }

    public void setVendorSupported(boolean vendorSupported) {
        this.vendorSupported = vendorSupported;
    }

    public void setVtpSupported(boolean vtpSupported) {
        this.vtpSupported = vtpSupported;
    }

    public void setMediaCapability(String mediaCapability) {
        this.mediaCapability = mediaCapability;
    }

    public void setFeatureFlags(int featureFlags) {
        this.featureFlags = featureFlags;
    }

    public void setIntParams(HashMap<String, Integer> intParams) {
        this.intParams = intParams;
    }

    public void setLongParams(HashMap<String, Long> longParams) {
        this.longParams = longParams;
    }

    public void setFloatParams(HashMap<String, Float> floatParams) {
        this.floatParams = floatParams;
    }

    public void setStringParams(HashMap<String, String> stringParams) {
        this.stringParams = stringParams;
    }

    /**
     * Reset UIBC capability to its default.
     */
    public void resetCapabilities() {
        // Only the UIBC state is reset; VTP, features, video fields and the media capability keep
        // their values.
        setUibcSupported(false);
        setGenericCapSupported(false);
        getGenericCapList().clear();
        setHidcSupported(false);
        getHidcCapList().clear();
        setVendorSupported(false);
        getVendorCapList().clear();
    }

    /**
     * set cast media format sink
     *
     * @param sink Input cast media format sink
     */
    public void setMediaFormats(CastMediaFormats sink) {
        // The sink is stored first and then, if non-null, given the current flags and the present
        // map objects. featureFlags is passed as an int, so a later setFeatureFlags does not
        // change what the sink received. Passing null only clears the stored sink.
        mediaFormats = sink;
        if (null != mediaFormats) {
            mediaFormats.setConfigureFlags(getFeatureFlags());
            mediaFormats.setIntParams(getIntParams());
            mediaFormats.setFloatParams(getFloatParams());
            mediaFormats.setLongParams(getLongParams());
            mediaFormats.setStringParams(getStringParams());
        }
    }

    public void setRtcpPort(int rtcpPort) {
        this.rtcpPort = rtcpPort;
    }

    public int getRtcpPort() {
        return rtcpPort;
    }
}
