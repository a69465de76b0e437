/*
 * Screen that shows a handwriting picture alongside the text recognised from its strokes. onCreate
 * reads the picture path and stroke data from the starting intent and displays the decoded bitmap.
 * It then starts a background thread that sends the strokes to the OCR library's online recognizer
 * and posts the result string to mHandler, which puts it in the editable text field.
 * LanguagePopuwindow only changes the label text here; the recognition request always uses type
 * "chi".
 */
package com.almemex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.almemex.tools.StatusBarTools;
import com.wenba.sdk.OCR;

public class HandWriteRecgnizeActivity extends Activity implements View.OnClickListener,LanguagePopuwindow.SetLanguage{
    private TextView language;
    private EditText write_text;
    private String app_id_value = "YOUR_APP_ID";
    private String app_key_value = "YOUR_APP_KEY";
    private String strokes_data;
    private LanguagePopuwindow languagePopuwindow;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Must run before super.onCreate and setContentView, because window features cannot be
        // requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handwriterecgnize);
               StatusBarTools.setStatusBarColor(HandWriteRecgnizeActivity.this, Color.parseColor("#FF2FACFA"));

        languagePopuwindow = new LanguagePopuwindow(this);
        languagePopuwindow.SetLanguageListener(this);

        ImageView img_finish = (ImageView) findViewById(R.id.img_finish);
        img_finish.setOnClickListener(this);
        ImageView write_picture = (ImageView) findViewById(R.id.write_picture);
        write_text = (EditText) findViewById(R.id.write_text);
        write_text.setBackgroundColor(Color.parseColor("#FFEFFDFE"));
        language = (TextView)findViewById(R.id.language);
        language.setOnClickListener(this);

        Intent data=getIntent();
        String picturepath = data.getStringExtra("picturepath");
        strokes_data = data.getStringExtra("strokes_data");
        // Without a path the image view keeps its layout default. When a path is given, the bitmap
        // is decoded on the main thread.
        if (picturepath != null) {
            Bitmap bm = BitmapFactory.decodeFile(picturepath);
            write_picture.setImageBitmap(bm);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                OCR.RecognizeInputDesc inputs = new OCR.RecognizeInputDesc();
                inputs.appid = app_id_value;
                inputs.appkey = app_key_value;
                inputs.type = "chi"; // chinese
                inputs.strokes = strokes_data;
                inputs.timeout = 10000;
                OCR.RecognizeOutputDesc outputs = OCR.recognize_online_handwriting(inputs);
                // The result goes back through the Handler because views may only be updated on
                // the main thread.
                Message msg_last = new Message();
                msg_last.obj = outputs.recognize_result;
                mHandler.sendMessage(msg_last);
            }
        }).start();
    }

    /**
     * Created as a field during construction on the main thread, so it binds to the main looper
     * and handleMessage runs where setText is allowed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String mString = (String) msg.obj;
            write_text.setText(mString);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_finish:
                finish();
                break;
            case R.id.language:
                languagePopuwindow.show(language);
                break;
        }
    }

    @Override
    public void language(int languageId) {
        // Ids 1 and 2 come from LanguagePopuwindow; any other id leaves the label unchanged.
        switch (languageId){
            case 1:
                language.setText("中文");
                break;
            case 2:
                language.setText("英文");
                break;
        }
    }
}
