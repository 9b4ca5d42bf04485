// Stand-in for the Titanium SDK (not served by any registry): only what this app calls. Runs no JavaScript.
package org.appcelerator.titanium;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import java.lang.ref.WeakReference;

import org.appcelerator.kroll.common.Log;

/** The app's Application: keeps its metadata and the activity in front. */
public abstract class TiApplication extends Application {
    private static final String TAG = "TiApplication";
    private static TiApplication instance;
    protected ITiAppInfo appInfo;
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) { currentActivity = new WeakReference<>(activity); }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { currentActivity = new WeakReference<>(activity); }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) {
                if (currentActivity.get() == activity) {
                    currentActivity = new WeakReference<>(null);
                }
            }
        });
    }

    /** Called once appInfo is set. */
    protected void postAppInfo() {
        Log.i(TAG, appInfo.getName() + " " + appInfo.getVersion() + " (" + appInfo.getDeployType() + ")");
    }

    /** Called once the runtime has started. */
    protected void postOnCreate() {
        Log.i(TAG, "started " + appInfo.getId());
    }

    public static TiApplication getInstance() {
        return instance;
    }

    public ITiAppInfo getAppInfo() {
        return appInfo;
    }

    /** The activity last created or resumed, null when it is gone. */
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public static boolean isUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Checks the modules the app was built with, when the root activity starts. */
    public abstract void verifyCustomModules(TiRootActivity rootActivity);
}
