/*
 * Full-screen image viewer: the window drops its title bar and goes full screen. The file path in
 * the "picpath" string extra is decoded into the layout's image view, and a click on that view
 * finishes the activity.
 */
package com.almemex.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.almemex.R;

/**
 * Shows the page picture named by the "picpath" extra over the whole screen; a tap closes it.
 */
public class BigPicActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Both window settings must come before setContentView, because a title feature can no
        // longer be requested once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bigpic);
        ImageView img_bigpic = findViewById(R.id.img_bigpic);
        String picpath = getIntent().getStringExtra("picpath");
        if (picpath != null) {
            // decodeFile returns null for a file it cannot decode, which leaves the image view
            // empty.
            img_bigpic.setImageBitmap(BitmapFactory.decodeFile(picpath));
        }
        img_bigpic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
