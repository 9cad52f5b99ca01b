package com.qualerex.ns1081.ns1081alib;

import android.content.Context;

/**
 * Holds the app's one log capture. Nothing starts a capture yet, so stop only ends one if it runs.
 */
public class LogcatHelper {
    private static LogcatHelper instance;
    private Process logcatProcess;

    private LogcatHelper() {
    }

    public static synchronized LogcatHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LogcatHelper();
        }
        return instance;
    }

    public void stop() {
        if (logcatProcess != null) {
            logcatProcess.destroy();
            logcatProcess = null;
        }
    }
}
