/*
 * Reads Android system properties by reflection on the SystemProperties class and its get(String)
 * method. The class and method are looked up on first use and cached in static fields for later
 * calls. Any reflection failure is logged by exception type and yields null.
 */
package app.tools;

import app.log.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflect system properties methods
 */
public final class SystemPropertiesReflector {
    public static Class systemPropertiesClass;
    public static Method getMethod;

    public static String getSystemProperty(String key) {
        String errMsg = "";
        String value = null;

        try {
            if (null == systemPropertiesClass) {
                systemPropertiesClass = Class.forName("android.os.SystemProperties");
            }

            if (null == getMethod) {
                getMethod = systemPropertiesClass.getDeclaredMethod("get", String.class);
            }

            // String.valueOf turns a null result into the text "null" rather than returning null.
            value = String.valueOf(getMethod.invoke(null, key));
        } catch (IllegalArgumentException illegalArgumentException) {
            errMsg = "IllegalArgumentException";
        } catch (NoSuchMethodException noSuchMethodException) {
            errMsg = "NoSuchMethodException";
        } catch (IllegalAccessException illegalAccessException) {
            errMsg = "IllegalAccessException";
        } catch (InvocationTargetException invocationTargetException) {
            errMsg = "InvocationTargetException";
        } catch (SecurityException securityException) {
            errMsg = "SecurityException";
        } catch (ClassNotFoundException classNotFoundException) {
            errMsg = "ClassNotFoundException";
        }

        // Only the exception type is logged, not the key or the message.
        if (!errMsg.isEmpty()) {
            Logger.error("ReflectSystemProperties", errMsg);
        }

        return value;
    }
}
