package com.almemex.tools;

import com.wenba.sdk.OCR;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class WriteRecgnizeTools2 {

    private String app_id_value = "YOUR_APP_ID";
    private String app_key_value = "YOUR_APP_KEY";
    private arrayWriteRecListener listener;

    /**
     * Recognizes the pages in order on a new thread and concatenates their text. Each page is a JSON
     * array of strokes {"x":"10,11","y":"20,21"} and goes to the recognizer as "10 20,11 21;...".
     * The listener must be set first and is called once, on that thread: onSuccess with the text,
     * onError when a page can't be read or recognized, onConnectTimeOut when the service times out.
     */
    public void Recgnize(final int width, final int height, final String scriptType, final String languages, final List<String> pendatas) {
        new Thread(() -> {
            StringBuilder buffer = new StringBuilder();
            int code = OCR.OK;
            try {
                for (String pendata : pendatas) {
                    OCR.RecognizeInputDesc input = new OCR.RecognizeInputDesc();
                    input.appid = app_id_value;
                    input.appkey = app_key_value;
                    input.type = languages;
                    input.strokes = toStrokes(new JSONArray(pendata));
                    input.timeout = 1000 * 10;
                    OCR.RecognizeOutputDesc output = OCR.recognize_online_handwriting(input);
                    code = output.error_code;
                    if (code != OCR.OK) {
                        break;
                    }
                    buffer.append(output.recognize_result);
                }
            } catch (JSONException | RuntimeException e) {
                e.printStackTrace();
                code = OCR.ERROR_INPUT;
            }
            if (code == OCR.OK) {
                listener.onSuccess(buffer.toString());
            } else if (code == OCR.ERROR_TIMEOUT) {
                listener.onConnectTimeOut();
            } else {
                listener.onError();
            }
        }).start();
    }

    private String toStrokes(JSONArray page) throws JSONException {
        StringBuilder strokes = new StringBuilder();
        for (int i = 0; i < page.length(); i++) {
            JSONObject stroke = page.getJSONObject(i);
            String[] xs = stroke.getString("x").split(",");
            String[] ys = stroke.getString("y").split(",");
            if (i > 0) {
                strokes.append(";");
            }
            for (int j = 0; j < xs.length; j++) {
                strokes.append(j > 0 ? "," : "").append(xs[j]).append(" ").append(ys[j]);
            }
        }
        return strokes.toString();
    }

    public void setarrayWriteRecListener(arrayWriteRecListener listener) {
        this.listener = listener;
    }

    public interface arrayWriteRecListener {
        void onSuccess(String result);

        void onError();

        void onConnectTimeOut();
    }
}
