/*
 * Lifecycle callbacks that remember the most recently resumed activity in a static field, so code
 * without an activity reference, such as About's broadcast receiver, can find one. The field is
 * set on every resume and cleared only when that same activity is destroyed. Pause and stop only
 * log, so the field can point at a paused or stopped activity.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import tms.tw.utils.pLog;

public class AppActivityManager implements Application.ActivityLifecycleCallbacks {
    /**
     * Static and shared across the whole process; the reference is overwritten by each
     * onActivityResumed.
     */
    private static Activity currentActivity;

    /**
     * May return null before any activity has resumed, or after the tracked activity is destroyed.
     */
    public static Activity getCurrentActivity() {
        // 回傳當前 Activity 實例（需注意記憶體洩漏風險）
        return currentActivity;
    }
    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        pLog.i(false, "TainanBus", "[AppActivityManager] → onResumed: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        pLog.i(false, "TainanBus", "[AppActivityManager] → onPaused: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        pLog.i(false, "TainanBus", "[AppActivityManager] → onPaused: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The identity check keeps the destruction of an older activity from clearing a newer one
        // that has already resumed.
        if (currentActivity == activity) {
            currentActivity = null;
            pLog.i(false, "TainanBus", "AppActivityManager → Activity Destroyed：" + activity.getClass().getSimpleName());
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
