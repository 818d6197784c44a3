/*
 * Stand-in for the maker's tracing API (com.hihonor.android.app.HiTrace): keeps the current trace id
 * per thread and logs trace points. Only the members the program calls.
 */
package com.hihonor.android.app;

import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;

public final class HiTrace {
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private static final ThreadLocal<HiTraceId> CURRENT = ThreadLocal.withInitial(() -> new HiTraceId(0L));

    private HiTrace() {
    }

    public static HiTraceId getId() {
        return CURRENT.get();
    }

    public static void setId(HiTraceId id) {
        CURRENT.set(id);
    }

    public static HiTraceId begin(String name, int flags) {
        HiTraceId id = new HiTraceId(NEXT_ID.getAndIncrement());
        CURRENT.set(id);
        return id;
    }

    public static HiTraceId createSpan() {
        return CURRENT.get().isValid() ? CURRENT.get() : begin("span", 0);
    }

    public static void tracePoint(int type, HiTraceId id, String fmt, Object... args) {
        Log.d("HiTrace", id + " " + type + " " + (args == null || args.length == 0 ? fmt : String.format(fmt, args)));
    }
}
