/*
 * Holds the video format for a cast session. Size, frame rate and codec type come from constructor
 * arguments, while feature flags and slice limits come from a JSON negotiation string. The
 * constructor parses the JSON first and then picks the MIME type, because the h265_supported flag
 * from the JSON overrides the numeric codec type. Extra typed parameter maps and configure flags
 * are also held here, and each setter replaces a whole map.
 */
package cast;

import android.media.MediaFormat;

import java.util.HashMap;

import app.log.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video format parameters negotiated for a cast session
 */
public class CastMediaFormats {
    private static final String TAG = "TorriNia-M-CastMediaFormats";

    /**
     * VideoWidth
     */
    public final int videoWidth;

    /**
     * VideoHeight
     */
    public final int videoHeight;

    /**
     * VideoFps
     */
    public final int videoFps;

    /**
     * VideoCodecType
     */
    public final int videoCodecType;

    /**
     * mimeType
     */
    public String mimeType;

    /**
     * flags for MediaCodec.configure
     */
    public int configureFlags = 0;

    /**
     * int type additional input parameters
     */
    public HashMap<String, Integer> intParams = new HashMap<>();

    /**
     * long type additional input parameters
     */
    public HashMap<String, Long> longParams = new HashMap<>();

    /**
     * float type additional input parameters
     */
    public HashMap<String, Float> floatParams = new HashMap<>();

    /**
     * string type additional input parameters
     */
    public HashMap<String, String> stringParams = new HashMap<>();

    /**
     * These defaults hold when the negotiation string is null or cannot be parsed; once parsing
     * starts, the first six flags are set to false when their key is absent.
     */
    public boolean h265Supported = false;
    public boolean sliceNumSplice = false;
    public boolean sliceNumAdvance = false;
    public boolean sliceSizeSplice = false;
    public boolean sliceSizeAdvance = false;
    /**
     * noneSlice stays true only if the JSON is never read or sets none_slice to true; an absent
     * key makes it false.
     */
    public boolean noneSlice = true;
    /**
     * These are read from the JSON only when their key is present; otherwise they stay at 1.
     */
    public int maxInputBufferSliceNum = 1;
    public int maxInputBufferSliceSize = 1;
    public boolean padFpsOptimization = false;

    public boolean supportDynamicResolution = false;

    public CastMediaFormats(int tmpVideoWidth, int tmpVideoHeight, int tmpVideoCodecType, int tmpVideoFps,
        String mediaParamString) {
        Logger.info(TAG, "CastMediaFormats in, videoWidth is : " + tmpVideoWidth + ", videoHeight is : "
            + tmpVideoHeight + ", videoCodecType is : " + tmpVideoCodecType + ", videoFps is : " + tmpVideoFps);

        videoWidth = tmpVideoWidth;
        videoHeight = tmpVideoHeight;
        videoCodecType = tmpVideoCodecType;
        videoFps = tmpVideoFps;

        parseNegotiationParams(mediaParamString);
        selectVideoCodec();
    }

    public final void selectVideoCodec() {
        // h265_supported takes priority over videoCodecType, so type 1 with h265_supported true
        // still gives HEVC.
        if (isH265Supported()) {
            mimeType = MediaFormat.MIMETYPE_VIDEO_HEVC;
            return;
        }
        // 1: H.264, 2: H.265
        switch (videoCodecType) {
            case 1:
                mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
                break;
            case 2:
                mimeType = MediaFormat.MIMETYPE_VIDEO_HEVC;
                break;
            // Any other code, such as 0 or 3, falls back to H.264 and logs an error.
            default:
                mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
                Logger.error(TAG, "ERROR : VideoCodecType is " + videoCodecType + " illegal, use default VideoCodecType");
                break;
        }
    }

    public int getConfigureFlags() {
        return configureFlags;
    }

    public HashMap<String, Float> getFloatParams() {
        return floatParams;
    }

    public HashMap<String, Integer> getIntParams() {
        return intParams;
    }

    public HashMap<String, Long> getLongParams() {
        return longParams;
    }

    public HashMap<String, String> getStringParams() {
        return stringParams;
    }

    public String getMimeType() {
        Logger.info(TAG, "getVideoCodecType, VideoCodecType is " + mimeType);
        return mimeType;
    }

    public int getVideoFps() {
        Logger.info(TAG, "getVideoFps, VideoFps is " + videoFps);
        return videoFps;
    }

    public int getVideoHeight() {
        Logger.info(TAG, "getVideoHeight, VideoHeight is " + videoHeight);
        return videoHeight;
    }

    public int getVideoWidth() {
        Logger.info(TAG, "getVideoWidth, VideoWidth is " + videoWidth);
        return videoWidth;
    }

    public boolean isH265Supported() {
        return h265Supported;
    }

    public boolean isPadFpsOptimization() {
        return padFpsOptimization;
    }

    /**
     * Slice mode depends only on the two advance flags; the splice flags do not count.
     */
    public boolean isSliceMode() {
        return this.isSliceNumAdvance() || this.isSliceSizeAdvance();
    }

    public boolean isSliceNumAdvance() {
        return sliceNumAdvance;
    }

    public boolean isSliceNumSplice() {
        return sliceNumSplice;
    }

    public boolean isSliceSizeAdvance() {
        return sliceSizeAdvance;
    }

    public boolean isDynamicResolutionSupported() {
        return supportDynamicResolution;
    }

    public void setConfigureFlags(int flags) {
        configureFlags = flags;
    }

    public void setFloatParams(HashMap<String, Float> tmpMapValue) {
        floatParams = tmpMapValue;
    }

    public void setIntParams(HashMap<String, Integer> tmpMapValue) {
        intParams = tmpMapValue;
    }

    public void setLongParams(HashMap<String, Long> tmpMapValue) {
        longParams = tmpMapValue;
    }

    public void setStringParams(HashMap<String, String> tmpMapValue) {
        stringParams = tmpMapValue;
    }

    public final void parseNegotiationParams(String negotiationInfo) {
        Logger.info(TAG, "solveNegotiationParams in, negotiationInfo is " + negotiationInfo);

        if (negotiationInfo == null) {
            Logger.error(TAG, "solveNegotiationParams negotiationInfo is null");
            return;
        }

        try {
            // Flags are read in order. If a value cannot be read as the expected type, a
            // JSONException is thrown; flags already read keep their new values and the rest keep
            // their previous ones.
            JSONObject jsonObject = new JSONObject(negotiationInfo);

            // A missing key gives false through the short-circuit instead of an exception.
            h265Supported = jsonObject.has("h265_supported") && jsonObject.getBoolean("h265_supported");
            noneSlice = jsonObject.has("none_slice") && jsonObject.getBoolean("none_slice");
            sliceNumSplice = jsonObject.has("slice_num_splice") && jsonObject.getBoolean("slice_num_splice");
            sliceNumAdvance = jsonObject.has("slice_num_advance") && jsonObject.getBoolean("slice_num_advance");
            sliceSizeSplice = jsonObject.has("slice_size_splice") && jsonObject.getBoolean("slice_size_splice");
            sliceSizeAdvance = jsonObject.has("slice_size_advance") && jsonObject.getBoolean("slice_size_advance");

            if (jsonObject.has("max_inputbuffer_size_slice_num")) {
                maxInputBufferSliceNum = jsonObject.getInt("max_inputbuffer_size_slice_num");
            }

            if (jsonObject.has("max_inputbuffer_size_slice_size")) {
                maxInputBufferSliceSize = jsonObject.getInt("max_inputbuffer_size_slice_size");
            }

            // Unlike the flags above, pad_fps_optimization and support_dynamic_resolution keep
            // their defaults when absent, and support_dynamic_resolution can only be turned on
            // here.
            if (jsonObject.has("pad_fps_optimization")) {
                padFpsOptimization = jsonObject.getBoolean("pad_fps_optimization");
            }

            if (jsonObject.has("support_dynamic_resolution") && jsonObject.getBoolean("support_dynamic_resolution")) {
                supportDynamicResolution = true;
            }
        } catch (JSONException e) {
            Logger.error(TAG, "ERROR : solveNegotiationParams, JSONException : " + e.toString());
        }
    }
}
