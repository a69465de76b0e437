/*
 * Shows the captured pages and runs handwriting recognition on pen data as soon as the screen
 * opens, putting the result in an editable text field. onCreate adds one image view per path,
 * reads the canvas width, height, scriptType and languages from the extras, takes the pen data
 * from DataHolder under handrecPendatas, and then calls doRecg. Picking a language in the popup
 * runs doRecg again with a fixed locale code. The result can be copied to the clipboard.
 */
package com.almemex.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almemex.R;
import com.almemex.popuwindow.LanguagePopuwindow;
import com.almemex.tools.DataHolder;
import com.almemex.tools.StatusBarTools;
import com.almemex.tools.WriteRecgnizeTools2;

import java.util.List;

public class HandWriteRecgnizeActivity3 extends Activity implements View.OnClickListener,LanguagePopuwindow.SetLanguage{
    private EditText write_text;
    /**
     * Language sent with the first recognition; later choices pass their own code straight to
     * doRecg and leave this field unchanged.
     */
    private String languages;
    private String scriptType;
    /**
     * Sent to the recognizer together with the pen data; getInt yields 0 when the extras lack the
     * key.
     */
    private int width;
    private int height;
    private TextView language;
    private LinearLayout ll_copy;
    private LanguagePopuwindow languagePopuwindow;
    /**
     * Pen data shared through DataHolder rather than the intent, and reused by every doRecg call.
     */
    private List<String> pendatas;

    private String app_id_value = "YOUR_APP_ID";
    private String app_key_value = "YOUR_APP_KEY";
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String mString = (String)msg.obj;
            write_text.setText(mString);
        }
    };
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handwriterecgnize3);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StatusBarTools.setStatusBarColor(this, Color.parseColor("#FF2FACFA"));
        }

        languagePopuwindow = new LanguagePopuwindow(this);
        languagePopuwindow.SetLanguageListener(this);

        ImageView img_finish = findViewById(R.id.img_finish);
        img_finish.setOnClickListener(this);
        LinearLayout ll_imageviews = findViewById(R.id.ll_imageviews);//所有图片
        write_text = findViewById(R.id.write_text);//手写识别结果
        language = findViewById(R.id.language);
        language.setOnClickListener(this);
        ll_copy = findViewById(R.id.ll_copy);
        ll_copy.setOnClickListener(this);
        Intent intent = getIntent();
        // pathlist arrives as a serialized List; a missing or empty list adds no views.
        List<String> pathlist = (List<String>) intent.getSerializableExtra("pathlist");
        if(pathlist!=null && pathlist.size() > 0) {
            for(int i = 0;i<pathlist.size();i++){
                Bitmap bm = BitmapFactory.decodeFile(pathlist.get(i));
                ImageView imageView = new ImageView(this);
                // The view is added first because addView gives it LinearLayout.LayoutParams;
                // before that, getLayoutParams returns null and the margin couldn't be set.
                ll_imageviews.addView(imageView);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                // Leaves a 10 pixel gap under each page.
                layoutParams.setMargins(0,0,0,10);
                imageView.setLayoutParams(layoutParams);
                imageView.setImageBitmap(bm);
            }

        }
        // The launching intent must carry extras, because bundle is used without a null check.
        Bundle bundle = intent.getExtras();
        width = bundle.getInt("width");
        height = bundle.getInt("height");
        scriptType = bundle.getString("scriptType");
        languages = bundle.getString("languages");
        pendatas = (List<String>)DataHolder.getInstance().get("handrecPendatas");

        doRecg(languages);


    }
    /**
     * Creates a new WriteRecgnizeTools2 on each call and sends width, height, scriptType, the
     * given language and the pen data. The callbacks post UI work through runOnUiThread, so they
     * may arrive on another thread. Success replaces the text field; error and timeout only show a
     * toast and keep any earlier text.
     */
    private void doRecg(String languages) {
        WriteRecgnizeTools2 writeRecgnizeTools2 = new WriteRecgnizeTools2();
        writeRecgnizeTools2.setarrayWriteRecListener(new WriteRecgnizeTools2.arrayWriteRecListener() {
            @Override
            public void onSuccess(String s) {
                Log.e("lpfh","手写识别成功》》》"+s);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        write_text.setText(s);
                    }
                });
            }

            @Override
            public void onError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(HandWriteRecgnizeActivity3.this,"手写识别失败",Toast.LENGTH_SHORT).show();
                    }
                });
                Log.e("lpfh","手写识别失败》》》");
            }

            @Override
            public void onConnectTimeOut() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(HandWriteRecgnizeActivity3.this,"手写识别连接超时",Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        writeRecgnizeTools2.Recgnize(width,height,scriptType,languages,pendatas);

    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.img_finish:
                finish();
                break;
            case R.id.language://选择识别的语言

                languagePopuwindow.show(language);

                break;
            case R.id.ll_copy://复制结果到剪切板
                // Copies the current field contents, including any user edits, as plain text.
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

                ClipData clipData = ClipData.newPlainText("handwrtiterecgnize",write_text.getText());
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(this,"复制成功",Toast.LENGTH_SHORT).show();
                break;

        }
    }

    @Override
    public void language(int languageid) {
        // Choosing a language runs recognition again on the same pen data: id 1 sends zh_CN and id
        // 2 sends en_US, and any other id does nothing.
        switch (languageid) {
            case 1://中文
                language.setText("中文");
                doRecg("zh_CN");
                break;
            case 2://英语
                language.setText("英文");
                doRecg("en_US");
                break;
        }
    }
}
