/*
 * Stand-in for the maker's system event reporter (com.hihonor.android.app.HiViewEx), which only
 * exists on the maker's devices. It keeps every reported event in REPORTED and logs its content,
 * so that a run shows what the program reported. Only the members the program calls.
 */
package com.hihonor.android.app;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HiViewEx {
    /** Every event reported so far, oldest first. */
    public static final List<HiEventEx> REPORTED = new CopyOnWriteArrayList<>();

    private HiViewEx() {
    }

    /** An object that turns itself into an event. */
    public interface Reportable {
        HiEventEx toHiEvent();
    }

    public static HiEventEx byJson(int eventId, JSONObject json) {
        return new HiEventEx(eventId, json);
    }

    public static HiEventEx byContent(int eventId, Context context, String content) {
        try {
            return new HiEventEx(eventId, new JSONObject(content));
        } catch (org.json.JSONException e) {
            return new HiEventEx(eventId).putString("content", content);
        }
    }

    public static void report(HiEventEx event) {
        if (event == null) {
            return;
        }
        REPORTED.add(event);
        Log.i("HiViewEx", "report " + event);
    }

    public static void report(Reportable reportable) {
        if (reportable != null) {
            report(reportable.toHiEvent());
        }
    }
}
