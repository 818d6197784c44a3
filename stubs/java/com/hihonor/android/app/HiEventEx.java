/*
 * Stand-in for the maker's system event (com.hihonor.android.app.HiEventEx): an event id and its
 * key/value content. Only the members the program calls.
 */
package com.hihonor.android.app;

import org.json.JSONException;
import org.json.JSONObject;

public class HiEventEx {
    private final int eventId;
    private final JSONObject content;

    public HiEventEx(int eventId) {
        this(eventId, new JSONObject());
    }

    HiEventEx(int eventId, JSONObject content) {
        this.eventId = eventId;
        this.content = content == null ? new JSONObject() : content;
    }

    public int getEventId() {
        return eventId;
    }

    public JSONObject getContent() {
        return content;
    }

    public HiEventEx putString(String key, String value) {
        return put(key, value);
    }

    public HiEventEx putInt(String key, int value) {
        return put(key, value);
    }

    public HiEventEx putLong(String key, long value) {
        return put(key, value);
    }

    private HiEventEx put(String key, Object value) {
        try {
            content.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public String toString() {
        return eventId + " " + content;
    }
}
