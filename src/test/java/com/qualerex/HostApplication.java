package com.qualerex;

import android.os.Environment;

import com.qualerex.base.MyApplication;
import com.qualerex.stubs.ShadowNS1081AUsbDevice;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part of the start: storage is mounted and a fresh receiver stand-in plugged in
 * (asking for permission, as a real plug-in does) before the app's own MyApplication runs.
 */
public class HostApplication extends MyApplication {
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowNS1081AUsbDevice.reset();
        ShadowNS1081AUsbDevice.plugIn(this, false);
        super.onCreate();
    }
}
