/*
 * Shows a fixed 280 by 210 dp progress popup centred over the anchor's window. It sets no
 * outside-touch dismissal, so it stays until the caller dismisses it.
 */
package com.almemex.popuwindow;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.almemex.R;
import com.almemex.tools.KeyBoardUtil;

public class SaveProgressBar extends PopupWindow {

    public SaveProgressBar(Activity activity) {
        super();
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.save_progressbar_layout,
                null);
        setContentView(view);
        setWidth(KeyBoardUtil.dp2px(activity,280));
        setHeight(KeyBoardUtil.dp2px(activity,210));

        // 刷新状态
        update();
        // Without focus, key events keep going to the activity while the popup is shown.
        setFocusable(false);
    }

    public void show(View v){
        showAtLocation(v, Gravity.CENTER,0,0);
    }
}
