package com.almemex.tools;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtil {
    private SendImageListener listener;

    /**
     * Posts the params and files as a multipart form and waits for the reply, so callers run it off
     * the UI thread. The listener gets the reply body, or the failure's text when the request fails
     * or the status is not 2xx.
     */
    public void sendRequest(String url, Map<String, String> params, Map<String, File> files) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            body.addFormDataPart(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, File> entry : files.entrySet()) {
            body.addFormDataPart(entry.getKey(), entry.getValue().getName(),
                    RequestBody.create(MediaType.parse("application/octet-stream"), entry.getValue()));
        }
        Request request = new Request.Builder().url(url).post(body.build()).build();
        String reply;
        boolean ok;
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            reply = response.body().string();
            ok = response.isSuccessful();
        } catch (IOException e) {
            reply = e.getMessage();
            ok = false;
        }
        Log.e("lpf", "sendRequest " + url + " >>> " + reply);
        if (ok) {
            listener.onSuccess(reply);
        } else {
            listener.onFailure(reply);
        }
    }

    public void SetSendImageListener(SendImageListener listener) {
        this.listener = listener;
    }

    public interface SendImageListener {
        void onSuccess(String response);

        void onFailure(String s);
    }
}
