/*
 * Wraps a native listener handle that lets Java code register socket descriptors with native event
 * watching, and adjusts socket traffic class. start must run first: it creates the worker and
 * timer thread pools and asks the native session layer for a handle, passing this object.
 * addTrigger and delTrigger then use that handle to add or remove descriptor watches.
 * setTrafficClass does not use the handle and works directly on a raw descriptor number.
 */
package app.channel;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import app.log.LogUtil;

import com.hihonor.hwddmp.servicebus.DataBusSessionNative;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public abstract class BaseListener {
    /**
     * Zero means not started; start treats any nonzero value as a repeated call.
     */
    public long nativeHandle;
    public ScheduledThreadPoolExecutor workerExecutor;
    public ScheduledThreadPoolExecutor timerExecutor;

    public BaseListener() {
        nativeHandle = 0L;
        workerExecutor = null;
        timerExecutor = null;
    }

    public boolean addTrigger(int fd, int events) {
        if (fd < 0) {
            return false;
        }

        // Success is a native return code of exactly zero, and any other code becomes false.
        // Before start the handle passed here is still zero.
        return DataBusSessionNative.addTriggerNative(nativeHandle, fd, events) == 0;
    }

    public boolean delTrigger(int fd) {
        if (fd < 0) {
            return false;
        }

        return DataBusSessionNative.delTriggerNative(nativeHandle, fd) == 0;
    }

    public void setTrafficClass(int fileDescriptor, int trafficClass) {
        if (fileDescriptor < 0) {
            LogUtil.error("BaseListener", "set traffic class failed: invalid param");
            return;
        }

        try {
            // wrap the raw descriptor number in a FileDescriptor via reflection
            FileDescriptor fd = new FileDescriptor();
            // The Os socket calls take a FileDescriptor, so the int is written into its private
            // descriptor field.
            Field filed = FileDescriptor.class.getDeclaredField("descriptor");
            filed.setAccessible(true);
            filed.set(fd, fileDescriptor);
            Os.setsockoptInt(fd, OsConstants.IPPROTO_IP, OsConstants.IP_TOS, trafficClass);
            Class<?> osClass = Class.forName("android.system.Os");
            Method method = osClass.getMethod("getsockoptInt", FileDescriptor.class, int.class, int.class);
            // Reads the option back to confirm the kernel kept the requested value; a mismatch is
            // only logged.
            int setTrafficClass = (Integer) method.invoke(null, fd, OsConstants.IPPROTO_IP, OsConstants.IP_TOS);
            if (setTrafficClass != trafficClass) {
                LogUtil.error("BaseListener", "set traffic class failed:  " + fileDescriptor + setTrafficClass + " " + trafficClass);
            } else {
                LogUtil.info("BaseListener", "set traffic class successfully:  " + fileDescriptor + " " + setTrafficClass);
            }
        } catch (ClassNotFoundException | NoSuchFieldException | SecurityException | IllegalArgumentException |
            IllegalAccessException | ErrnoException | NoSuchMethodException | InvocationTargetException e) {
            // Every failure, an errno from setsockopt included, is logged and swallowed, so the
            // caller gets no signal.
            LogUtil.error("BaseListener", "set traffic class error: " + e.getMessage());
        }
    }

    public int start(int numAsyncThreads, int numTimerThreads) {
        if (numAsyncThreads <= 0 || numTimerThreads <= 0) {
            LogUtil.error("BaseListener", "invalid param");
            return -1;
        }

        // A repeated call returns 0 without touching the pools, even if its thread counts differ.
        if (nativeHandle != 0L) {
            LogUtil.info("BaseListener", "listener already started");
            return 0;
        }

        // Pools left over from an earlier failed start are reused, so the first sizes given win.
        if (workerExecutor == null) {
            workerExecutor = new ScheduledThreadPoolExecutor(numAsyncThreads);
        }

        if (timerExecutor == null) {
            timerExecutor = new ScheduledThreadPoolExecutor(numTimerThreads);
        }

        nativeHandle = DataBusSessionNative.createListenerNative(this, null, 0);

        // On failure the pools stay allocated and the handle stays zero, so a later start can
        // retry.
        if (nativeHandle == 0L) {
            LogUtil.error("BaseListener", "create listener failed");
            return -1;
        }

        return 0;
    }
}
