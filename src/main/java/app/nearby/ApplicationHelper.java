/*
 * Tracks when the app moves between foreground and background. It counts the activities that are
 * not stopped by reading the platform's ActivityThread through reflection.
 * registerLifecycleCallbacks finds the current Application the same way and registers the shared
 * lifecycleCallbacks object once per package name. After that, onActivityStarted and
 * onActivityStopped ask countActivities for a count and call AppStateManager when it is exactly 1.
 * Reflection failures are logged and turn into 0 or null, so no state change is reported.
 */
package app.nearby;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ApplicationHelper {
    private static final String TAG = "ApplicationHelper";

    /**
     * Records each package that already has lifecycleCallbacks registered, so a second
     * registerLifecycleCallbacks call for the same package does nothing. The shown code changes it
     * only while holding the ApplicationHelper class lock.
     */
    public static Set<String> registeredPackages = new HashSet();

    /**
     * A single callback instance serves every registered package; only the started and stopped
     * hooks do anything.
     */
    public static Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Notifies only when the count is exactly 1. A count of 0, which is also what any
            // reflection failure yields, or a count of 2 or more sends no foreground notice.
            if (ApplicationHelper.countActivities() == 1) {
                String packageName = activity.getPackageName();
                Log.i(ApplicationHelper.TAG, "onActivityStarted: switch to foreground " + packageName);
                AppStateManager.getInstance().notifyForegroundChanged(true, packageName);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Same rule as onActivityStarted: only a count of exactly 1 reports the switch to
            // background, and a failed count of 0 reports nothing.
            if (ApplicationHelper.countActivities() == 1) {
                String packageName = activity.getPackageName();
                Log.i(ApplicationHelper.TAG, "onActivityStopped: switch to background " + packageName);
                AppStateManager.getInstance().notifyForegroundChanged(false, packageName);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * Delegates to the reflective count, so it returns 0 whenever reflection fails.
     */
    public static int countActivities() {
        return countActivitiesFromThread();
    }

    // Reads ActivityThread.mActivities through reflection.
    public static int countActivitiesFromThread() {
        try {
            // currentActivityThread is static, so it is invoked with a null receiver. mActivities
            // is a non-public field and needs setAccessible before get.
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Object activityThread = cls.getMethod("currentActivityThread", new Class[0]).invoke(null, new Object[0]);
            Field activitiesField = cls.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Object activities = activitiesField.get(activityThread);
            // A value that is not a Map returns 0, and the lifecycle callbacks treat 0 as "no
            // transition".
            if (!(activities instanceof Map)) {
                Log.e(TAG, "get current thread error: not Map");
                return 0;
            }
            return countUnstoppedActivities((Map) activities);
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchFieldException e) {
            Log.e(TAG, "get current application error: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Each map value is a record whose declared field "activity" holds the Activity, and that
     * Activity's mStopped flag decides whether it counts. The error paths disagree: a non-Activity
     * value or a non-Boolean flag returns 0 and throws away the partial count, while a reflection
     * exception returns the count so far. Example with three records: if the first two are
     * unstopped and the third throws NoSuchFieldException, the result is 2; if the third record's
     * activity is null, the result is 0.
     */
    public static int countUnstoppedActivities(Map<Object, Object> map) {
        int count = 0;
        try {
            for (Map.Entry<Object, Object> entry : map.entrySet()) {
                Object value = entry.getValue();
                // getDeclaredField looks only at the record's own runtime class, not its
                // superclasses.
                Field activityField = value.getClass().getDeclaredField("activity");
                activityField.setAccessible(true);
                Object activity = activityField.get(value);
                if (!(activity instanceof Activity)) {
                    Log.e(TAG, "get activity error: not Activity");
                    return 0;
                }
                // The field is looked up on Activity itself, so it is found whatever subclass the
                // activity is.
                Field stoppedField = Activity.class.getDeclaredField("mStopped");
                stoppedField.setAccessible(true);
                Object stopped = stoppedField.get(activity);
                if (!(stopped instanceof Boolean)) {
                    Log.e(TAG, "get boolean error: not Boolean");
                    return 0;
                } else if (!((Boolean) stopped).booleanValue()) {
                    count++;
                }
            }
            return count;
        } catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            Log.e(TAG, "get current application error: " + e.getMessage());
            return count;
        }
    }

    /**
     * Returns null when any reflective step fails or when getApplication returns something that is
     * not an Application.
     */
    public static Application getCurrentApplication() {
        Application application = null;
        try {
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Object activityThread = cls.getMethod("currentActivityThread", new Class[0]).invoke(null, new Object[0]);
            Object result = cls.getMethod("getApplication", new Class[0]).invoke(activityThread, new Object[0]);
            if (result instanceof Application) {
                application = (Application) result;
            }
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "get current application error: " + e.getMessage());
        }
        return application;
    }

    /**
     * The synchronized method and the synchronized block use the same class monitor, so the nested
     * lock re-enters and changes nothing. When no Application is found, the package is not
     * recorded, so a later call can try again.
     */
    public static synchronized void registerLifecycleCallbacks() {
        synchronized (ApplicationHelper.class) {
            Application currentApplication = getCurrentApplication();
            if (currentApplication == null) {
                Log.e(TAG, "registerActivityLifecycleCallback: getCurrentApplication failed");
                return;
            }
            String packageName = currentApplication.getPackageName();
            if (registeredPackages.contains(packageName)) {
                return;
            }
            currentApplication.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            // The package is added only after registration succeeds, so a throwing register call
            // leaves it free to be retried.
            registeredPackages.add(packageName);
        }
    }
}
