/*
 * Uploads a multipart form: an optional file under the part name "myfile", then one text part per
 * params entry, plus three headers copied from the headers map. The request is enqueued on a
 * client with a 5000 ms read timeout. Transport errors and non-2xx replies both end in
 * onFail(String), and 2xx replies end in onsuccess(String).
 */
package com.almemex.tools;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;


public class UploadFileTools {
    /**
     * Posts a multipart form asynchronously, and listener callbacks run on OkHttp's worker thread:
     * onsuccess(String) gets the reply body, onFail(String) the failure's text.
     * headers must hold non-null "sign", "starttime" and "token" values.
     */
    public  void post_file(String url, Map<String, String> params, File saveFile, Map<String,String> headers, postListener listener) {
        Log.e("lpf","开始上传》》》》");

        // A new client is made on every call, and newBuilder() derives a second client from it
        // that differs only in the read timeout.
        OkHttpClient client = new OkHttpClient();

        MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM);


        if (saveFile != null)  {
            Log.e("lpf","file != null》》》》");
            // The file is sent as generic binary, and its own file name is used as the part's
            // filename.
            RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"),saveFile);

            requestBody.addFormDataPart("myfile", saveFile.getName(), fileBody);
        }

        if (params != null) {
            Log.e("lpf","map != null》》》》");
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // String.valueOf turns a null key or value into the text "null" instead of
                // throwing.
                requestBody.addFormDataPart(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }

        // The headers map is read here, while the request is built, so later changes to it do not
        // affect this upload.
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody.build())
                .addHeader("sign",headers.get("sign"))
                .addHeader("starttime",headers.get("starttime"))
                .addHeader("token",headers.get("token"))
                .build();
        Log.e("lpf"," request      build");
        client.newBuilder().readTimeout(5000, TimeUnit.MILLISECONDS).build().newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("lpf","onFailure");
                listener.onFail(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // A response body can be read only once, so the text is stored and reused. The
                    // listener gets it before the JSON parse, so a reply that is not JSON only
                    // prints a stack trace and still counts as success.
                    String str = response.body().string();
                    listener.onsuccess(str);
                    try {
                        JSONObject object = new JSONObject(str);
                        Log.e("lpf",object.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.i("lpf",response.message()+" , body " + str);

                } else {
                    // A non-2xx status is reported through the same onFail as a network error.
                    listener.onFail(response.message());
                    Log.i("lpf",response.message()+" error : body " + response.body().string());
                }
            }
        });
    }
    /**
     * onsuccess(String) falls back to onsuccess(), and onFail(String) to onfail().
     */
    public static abstract class postListener {
        public void onsuccess() {
        }
        public void onsuccess(String res) {
            onsuccess();
        }
        /**
         * onfail() is the only abstract method, so every subclass must implement it, even one that
         * overrides onFail(String).
         */
        public abstract void onfail();
        public void onFail(String errorInfo) {
            onfail();
        }
    }
}
