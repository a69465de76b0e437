/*
 * Shows one photo passed by path, lets the user pick a recognition language, and copies the text
 * field's contents to the clipboard. onCreate reads the picturepath and strokes_data extras and
 * decodes the picture. The language popup reports the choice back through language, which only
 * changes the label's text.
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
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almemex.R;
import com.almemex.popuwindow.LanguagePopuwindow;
import com.almemex.tools.StatusBarTools;

public class HandWriteRecgnizeActivity extends Activity implements View.OnClickListener,LanguagePopuwindow.SetLanguage{
    private EditText write_text;
    private String strokes_data;
    private TextView language;
    private LinearLayout ll_copy;

    private LanguagePopuwindow languagePopuwindow;
    private String app_id_value = "YOUR_APP_ID";
    private String app_key_value = "YOUR_APP_KEY";
    /**
     * Replaces the text field with the String carried in a message's obj; it is created as a
     * field, so it is bound to the main thread's looper.
     */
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
        setContentView(R.layout.activity_handwriterecgnize);
        // The status bar color is set only on Lollipop and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StatusBarTools.setStatusBarColor(this, Color.parseColor("#FF2FACFA"));
        }

        languagePopuwindow = new LanguagePopuwindow(this);
        languagePopuwindow.SetLanguageListener(this);

        ImageView img_finish = findViewById(R.id.img_finish);
        img_finish.setOnClickListener(this);
        ImageView write_picture = findViewById(R.id.write_picture);//拍摄的图片
        write_text = findViewById(R.id.write_text);//手写识别结果
        language = findViewById(R.id.language);
        language.setOnClickListener(this);
        ll_copy = findViewById(R.id.ll_copy);
        ll_copy.setOnClickListener(this);
        Intent intent = getIntent();
        String picturepath = intent.getStringExtra("picturepath");
        strokes_data = intent.getStringExtra("strokes_data");
        // Without a path, the image view stays empty.
        if(picturepath!=null) {
            Bitmap bm = BitmapFactory.decodeFile(picturepath);
            write_picture.setImageBitmap(bm);
        }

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
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

                // Copies whatever is in the editable field, including the user's edits, as plain
                // text.
                ClipData clipData = ClipData.newPlainText("handwrtiterecgnize",write_text.getText());
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(this,"复制成功",Toast.LENGTH_SHORT).show();
                break;

        }
    }

    @Override
    public void language(int languageid) {
        // Ids 1 and 2 set the Chinese or English label; any other id leaves the label unchanged.
        switch (languageid) {
            case 1://中文
                language.setText("中文");
                break;
            case 2://英语
                language.setText("英文");
                break;
        }
    }
}
