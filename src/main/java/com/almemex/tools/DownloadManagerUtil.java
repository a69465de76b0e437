package com.almemex.tools;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Downloads the app update with the system DownloadManager into
 * PublicUtile.getApkDownPath + PublicUtile.TestApkName, where MainActivity installs it from when
 * the download completes.
 */
public class DownloadManagerUtil {

    private Context mContext;

    public DownloadManagerUtil(Context context) {
        mContext = context;
    }

    /**
     * Starts the download and returns its id. An older file of the same name is deleted first, as
     * DownloadManager would otherwise save under another name.
     */
    public long download(String url, String title, String desc) {
        File apk = new File(PublicUtile.getApkDownPath(mContext) + PublicUtile.TestApkName);
        if (apk.exists()) {
            apk.delete();
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        request.setDescription(desc);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setMimeType("application/vnd.android.package-archive");
        request.setDestinationUri(Uri.fromFile(apk));
        DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        return downloadManager.enqueue(request);
    }

    /**
     * Cancels the download with this id and removes what it saved.
     */
    public void clearCurrentTask(long downloadId) {
        DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.remove(downloadId);
    }
}
