package com.almemex.global;

import android.os.Environment;

/**
 * App-wide constants. The server's base address comes from the system property
 * "almemex.server" and defaults to a server on this machine.
 */
public class Constants {
    /** WeChat open platform app id of this app (placeholder until the app is registered). */
    public static final String APP_ID = "wx0000000000000000";
    /** HockeyApp app identifier: 32 hex characters (placeholder until the app is registered). */
    public static final String HOCKEY_APP_HASH = "00000000000000000000000000000000";

    /** Size of a page background in pixels (A5 proportions). */
    public static final int BG_REAL_WIDTH = 1820;
    public static final int BG_REAL_HEIGHT = 2560;

    /** Folder of the dot files ("<uuid>.txt", written by UploadService) and their zips. */
    public static final String dotsrc = Environment.getExternalStorageDirectory().getAbsolutePath() + "/almemex";

    public static final String SERVER = System.getProperty("almemex.server", "http://localhost:8080/");
    public static final String sendDataUrl = SERVER + "api/article/send";
    public static final String sendImgUrl = SERVER + "api/article/image";
    public static final String sendRecordUrl = SERVER + "api/article/record";
    public static final String getData = SERVER + "api/article/get";
    public static final String deleteData = SERVER + "api/article/delete";
    public static final String deleteRecord = SERVER + "api/article/deleteRecord";
    public static final String getLabels = SERVER + "api/label/list";
    public static final String addLabel = SERVER + "api/label/add";
}
