package com.qualerex;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.qualerex.base.MyApplication;
import com.qualerex.stubs.ShadowNS1081AUsbDevice;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part of the start: storage is mounted and a fresh receiver stand-in plugged in
 * (asking for permission, as a real plug-in does) before the app's own MyApplication runs. As
 * Android's activity thread does, an activity's window is hidden when it stops and shown when it
 * starts, which Robolectric leaves visible.
 */
public class HostApplication extends MyApplication {
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowNS1081AUsbDevice.reset();
        ShadowNS1081AUsbDevice.plugIn(this, false);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            private void setWindowVisibility(Activity activity, int visibility) {
                View decor = activity.getWindow().peekDecorView();
                if (decor != null) {
                    decor.setVisibility(visibility);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                setWindowVisibility(activity, View.VISIBLE);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                setWindowVisibility(activity, View.INVISIBLE);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        super.onCreate();
    }
}
