/*
 * Stand-in for the maker's trace id (com.hihonor.android.app.HiTraceId): an 8-byte chain id, valid
 * when not zero. Only the members the program calls.
 */
package com.hihonor.android.app;

import java.nio.ByteBuffer;

public class HiTraceId {
    final long chainId;

    public HiTraceId(byte[] bytes) {
        this(bytes == null || bytes.length < 8 ? 0 : ByteBuffer.wrap(bytes).getLong());
    }

    HiTraceId(long chainId) {
        this.chainId = chainId;
    }

    public boolean isValid() {
        return chainId != 0;
    }

    @Override
    public String toString() {
        return Long.toHexString(chainId);
    }
}
