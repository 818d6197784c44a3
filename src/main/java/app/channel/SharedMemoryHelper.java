/*
 * Maps a SharedMemory region read-only as a little-endian ByteBuffer and closes the region, both
 * only on API level O_MR1 or later.
 */
package app.channel;

import android.os.Build;
import android.os.SharedMemory;
import android.system.ErrnoException;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SharedMemoryHelper {
    /**
     * Returns null for a null region or an older API; otherwise mapReadOnly may throw
     * ErrnoException to the caller.
     */
    public static ByteBuffer readBuffer(SharedMemory sharedMemory) throws ErrnoException {
        ByteBuffer byteBuffer = null;
        if (sharedMemory == null) {
            Log.e("SharedMemoryHelper", "readIndexDataList failed: sharedMemory is null");
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            byteBuffer = sharedMemory.mapReadOnly();
            // The byte order must be set before any multi-byte read, because a mapped buffer
            // starts out big-endian.
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            return byteBuffer;
        } else {
            Log.e("SharedMemoryHelper", "sdk version not support");
            return null;
        }
    }

    public static void close(SharedMemory sharedMemory) {
        if (sharedMemory == null) {
            return;
        }
        // close, 如此前 SharedMemory.mapReadOnly 映射过内存，本接口不会取消该映射关系
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            sharedMemory.close();
        }
    }
}
