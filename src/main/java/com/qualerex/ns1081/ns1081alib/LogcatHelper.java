package com.qualerex.ns1081.ns1081alib;

import android.content.Context;

/**
 * Holds the app's one log capture. Nothing starts a capture, so stop has none to end.
 */
public class LogcatHelper {
    private static LogcatHelper instance;

    private LogcatHelper() {
    }

    public static synchronized LogcatHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LogcatHelper();
        }
        return instance;
    }

    public void stop() {
    }
}
