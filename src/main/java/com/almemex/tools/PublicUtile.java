package com.almemex.tools;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class PublicUtile {

    /** File name of the downloaded app update; DownloadManagerUtil saves it, MainActivity installs it. */
    public static final String TestApkName = "almemex.apk";

    /**
     * Folder of the app update, ending in a separator: the app's external Download folder.
     */
    public static String getApkDownPath(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + File.separator;
    }
}
