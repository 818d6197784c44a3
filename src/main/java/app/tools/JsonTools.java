/*
 * Builds JSON event messages for resolution changes and hands them to the CastCallback given at
 * construction. Each method fills a fresh JSONObject with an EVENT name and its parameters,
 * serialises it and passes it to onMessage with a fixed message code. The boolean result is false
 * only when input is rejected or JSON building throws.
 */
package app.tools;

import app.log.Logger;
import cast.CastCallback;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonTools {
    private static final String TAG = "TorriNia-M-JsonTools";

    public final CastCallback mediaListener;

    public JsonTools(CastCallback casListener) {
        if (null == casListener) {
            Logger.error(TAG, "ERROR : MediaListener is null");
        }

        // A null listener is logged and still stored.
        mediaListener = casListener;
    }

    public boolean changeResolutionWhenPlaying(final int width, final int height, final int windowsMode) {
        Logger.info(TAG, "changeResolutionWhenPlaying in, width is " + width
                + ", height is " + height + ", multiWindowMode is " + windowsMode);
        // Width and height must be positive and even; for example 1921 x 1080 returns false
        // without sending anything.
        if (height <= 0 || width <= 0 || (height & 1) != 0 || (width & 1) != 0) {
            return false;
        }

        boolean result = true;
        final JSONObject json = new JSONObject();

        try {
            json.put("EVENT", "CHANGE_RESOLUTION_WHILE_PLAYING");
            json.put("RESOLUTION_WIDTH", width);
            json.put("RESOLUTION_HEIGHT", height);
            json.put("WINDOW_MODE", windowsMode);
            final String jsonString = json.toString();
            Logger.info(TAG, "changeResolutionWhenPlaying, json string is " + jsonString);
            // Sent with message code 10005; the listener receives the serialised JSON text, not
            // the object.
            mediaListener.onMessage(10005, jsonString);
        } catch (final JSONException exp) {
            Logger.error(TAG, "ERROR : changeResolutionWhenPlaying, JSONException : " + exp.toString());
            result = false;
        }

        return result;
    }

    public boolean useSourceResolution(final int windowsMode) {
        Logger.info(TAG, "useSourceResolution in, multiWindowMode is " + windowsMode);

        boolean result = true;
        final JSONObject json = new JSONObject();

        try {
            json.put("EVENT", "USE_SOURCE_RESOLUTION");
            json.put("WINDOW_MODE", windowsMode);
            final String jsonString = json.toString();
            Logger.info(TAG, "useSourceResolution, json string is " + jsonString);
            // Sent with message code 10009 and only the window mode, with no dimensions.
            mediaListener.onMessage(10009, jsonString);
        } catch (final JSONException exp) {
            Logger.error(TAG, "ERROR : useSourceResolution, JSONException : " + exp.toString());
            result = false;
        }

        return result;
    }
}
