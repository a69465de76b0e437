package com.almemex.tools;

import android.app.Activity;

import net.hockeyapp.android.CrashManager;

/**
 * Crash reporting through HockeyApp.
 */
public class LogCrashesUtil {

    private static LogCrashesUtil instance;

    public static synchronized LogCrashesUtil getInstance() {
        if (instance == null) {
            instance = new LogCrashesUtil();
        }
        return instance;
    }

    /**
     * Registers HockeyApp's crash handler for the app id; crash reports kept from an earlier run are
     * offered for sending.
     */
    public void checkForCrashes(Activity activity, String appId) {
        CrashManager.register(activity, appId);
    }
}
