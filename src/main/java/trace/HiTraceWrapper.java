package trace;

import com.hihonor.android.app.HiTrace;
import com.hihonor.android.app.HiTraceId;

/**
 * Wrapper around a HiTrace trace id.
 */
public class HiTraceWrapper {
    /**
     * beginSpan replaces this id, so the id captured at construction is not kept.
     */
    public HiTraceId traceId;

    /**
     * A constructor of HiTraceWrapper.
     */
    public HiTraceWrapper() {
        // Takes the id currently set on the calling thread. It may be invalid when no trace is
        // active, which beginSpan handles.
        this.traceId = HiTrace.getId();
    }

    /**
     * A constructor of HiTraceWrapper.
     */
    public HiTraceWrapper(byte[] bytes) {
        this.traceId = new HiTraceId(bytes);
    }

    /**
     * Set trace point.
     *
     * @param type event type
     * @param fmt trace information
     * @param args parameters
     */
    public void tracePoint(int type, String fmt, Object... args) {
        HiTrace.tracePoint(type, this.traceId, fmt, args);
    }

    /**
     * Start a trace span.
     */
    public void beginSpan(String funcName) {
        // A valid id continues the current trace as a child span. An invalid one starts a fresh
        // trace named funcName.
        if (this.traceId.isValid()) {
            // create a span if hiTraceId is valid
            this.traceId = HiTrace.createSpan();
        } else {
            // begin hiTrace if hiTraceId is not valid
            this.traceId = HiTrace.begin(funcName, 0);
        }
    }

    /**
     * Activate the trace id in current thread.
     */
    public void activate() {
        HiTrace.setId(this.traceId);
    }

    @Override
    public String toString() {
        return this.traceId.toString();
    }
}
