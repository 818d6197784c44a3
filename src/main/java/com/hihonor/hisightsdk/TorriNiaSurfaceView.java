/*
 * Provides a SurfaceView that forwards each key and touch event it receives to the PlayerClient
 * singleton. It registers itself as its own SurfaceHolder callback and becomes focusable once the
 * surface exists, which lets key events reach it. A system property, read once at class load,
 * turns on timing logs for each forwarded event. The property is read through a reflected
 * SystemProperties.getBoolean method cached in a static field.
 */
package com.hihonor.hisightsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.remotectrl.PlayerClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TorriNiaSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "TorriNiaSurfaceView";

    public SurfaceHolder mHolder;
    /**
     * Declared before debugPerformance so its null initializer runs first; placed after it, the
     * initializer would clear the Method cached while debugPerformance was being initialized.
     */
    public static Method getBooleanMethod = null;
    public static final boolean debugPerformance = getSystemBooleanProperty("debug.torrinia.performance", false);

    public TorriNiaSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The view becomes focusable only once the surface exists; being focusable in touch mode
        // lets it take focus while the user is touching, so key events can reach it.
        setFocusable(true);
        setFocusableInTouchMode(true);

    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, "surfaceChanged() called " + width + " " + height);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    // Media play/pause, next and previous keys are reported as handled.
    public final boolean isMediaKey (int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS;
    }
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        if (debugPerformance && event != null) {
            Log.d(TAG, "onKeyDown, timeStap: " + event.getEventTime());
        }

        // Every key press is forwarded, but only the three media keys report handled, so other
        // keys still go on to the default handling.
        PlayerClient.getInstance().sendKeyEvent(event);
        return isMediaKey(keyCode);
    }

    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event) {
        if (debugPerformance && event != null) {
            Log.d(TAG, "onKeyUp, timeStap: " + event.getEventTime());
        }

        PlayerClient.getInstance().sendKeyEvent(event);
        return isMediaKey(keyCode);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (debugPerformance && event != null) {
            Log.d(TAG, "onTouchEvent, timeStap: " + event.getEventTime() + " action: " + event.getAction());
        }

        PlayerClient.getInstance().sendMotionEvent(event);
        // Returning true keeps the rest of each gesture coming; returning false on ACTION_DOWN
        // would stop later moves and the up event from being delivered here.
        return true;
    }

    public static boolean getSystemBooleanProperty(String key, boolean defValue) {
        boolean value = defValue;
        try {
            // android.os.SystemProperties is not in the public SDK, so getBoolean is looked up by
            // reflection on first use and cached; each failure caught below is logged and defValue
            // is returned.
            if (getBooleanMethod == null) {
                Class SystemProperties = Class.forName("android.os.SystemProperties");
                getBooleanMethod = SystemProperties.getMethod("getBoolean", String.class, boolean.class);
            }

            value = (Boolean) getBooleanMethod.invoke(null, key, defValue);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "ERROR : getProperty IllegalArgumentException : " + e.toString());
        } catch (InvocationTargetException e) {
            Log.e(TAG, "ERROR : getProperty InvocationTargetException : " + e.toString());
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ERROR : getProperty ClassNotFoundException : " + e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "ERROR : getProperty NoSuchMethodException : " + e.toString());
        } catch (IllegalAccessException e) {
            Log.e(TAG, "ERROR : getProperty IllegalAccessException : " + e.toString());
        } catch (SecurityException e) {
            Log.e(TAG, "ERROR : getProperty SecurityException : " + e.toString());
        } catch (ExceptionInInitializerError e) {
            Log.e(TAG, "ERROR : getProperty ExceptionInInitializerError : " + e.toString());
        }

        return value;
    }
}
