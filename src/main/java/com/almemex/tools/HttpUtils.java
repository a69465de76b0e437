package com.almemex.tools;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtils {

    /**
     * Posts params (a url-encoded form, may be "") with the sign, start time and token headers in the
     * background. The callback gets the reply body on OkHttp's worker thread; a request that fails
     * to reach the server is only logged.
     */
    public static void doPostAsyn(String url, String params, String sign, long time, String token, final CallBack callBack) {
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), params))
                .addHeader("sign", sign)
                .addHeader("starttime", String.valueOf(time))
                .addHeader("token", token)
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("lpf", "doPostAsyn " + url + " failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                callBack.onRequestComplete(response.body().string());
            }
        });
    }

    public interface CallBack {
        void onRequestComplete(String result);
    }
}
