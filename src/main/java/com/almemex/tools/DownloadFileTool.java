/*
 * Downloads one URL to a file through OkHttp without blocking the caller, and reports the result
 * through a single downloadCallback. The callback has to be set before downLoadFile is called,
 * because both the failure path and the success path call it. A network failure, an HTTP error
 * status or a write error each end in onFail. onSuccess gets the absolute path only after the
 * whole body is copied.
 */
package com.almemex.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadFileTool {
    private downloadCallback callback;

    public void setDownloasCallback(downloadCallback callback) {
        this.callback = callback;
    }

    /**
     * Downloads url into dir/fileName in the background (the folder is made when missing, an
     * existing file replaced). The callback runs on OkHttp's worker thread.
     */
    public void downLoadFile(String url, String dir, String fileName) {
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFail();
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file = new File(dir, fileName);
                // Closing the response through try-with-resources releases the connection on every
                // path, including the early throw.
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        // A status such as 404 becomes an IOException, so it takes the onFail path
                        // below and is not saved as the file.
                        throw new IOException(r.code() + " " + r.message());
                    }
                    file.getParentFile().mkdirs();
                    Files.copy(r.body().byteStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onFail();
                    return;
                }
                // This call sits outside the try, so an exception thrown from onSuccess is not
                // caught and turned into an onFail as well.
                callback.onSuccess(file.getAbsolutePath());
            }
        });
    }

    public interface downloadCallback {
        void onSuccess(String filepath);

        void onFail();
    }
}
