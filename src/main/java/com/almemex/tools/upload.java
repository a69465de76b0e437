/*
 * upImage and upRecord differ only in the Constants address they pass to post. post sends the file
 * as the multipart field "uploadFile" on a new OkHttpClient and returns at once.
 */
package com.almemex.tools;

import com.almemex.global.Constants;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads one image or one recording to the server in the background. The listener runs on
 * OkHttp's worker thread and gets the live response, whose body the caller reads.
 */
public class upload {
    /**
     * Set through SetSendImageListener before any upload, since both callbacks call it without a
     * null check.
     */
    private SendImageListener listener;

    public void upImage(String path) {
        post(Constants.sendImgUrl, path);
    }

    public void upRecord(String path) {
        post(Constants.sendRecordUrl, path);
    }

    private void post(String url, String path) {
        File file = new File(path);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("uploadFile", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        new OkHttpClient().newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A connection or I/O failure: only the exception's message reaches the listener.
                listener.onFailure(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    // The response stays open here; the listener owns it and must read its body
                    // fully or close it to free the connection.
                    listener.onSuccess(response);
                } else {
                    // A non-2xx status is reported as code and reason, e.g. "404 Not Found"; the
                    // response is closed because the listener never receives it.
                    listener.onFailure(response.code() + " " + response.message());
                    response.close();
                }
            }
        });
    }

    public void SetSendImageListener(SendImageListener listener) {
        this.listener = listener;
    }

    public interface SendImageListener {
        void onSuccess(Response response);

        void onFailure(String s);
    }
}
