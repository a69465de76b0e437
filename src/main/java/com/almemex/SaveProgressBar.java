/*
 * Fixed-size popup, 280 by 210 dp, holding a progress layout and shown centred over the window.
 * Focus is turned off, so the activity underneath keeps key input. It sets no listeners and is
 * closed when the caller invokes dismiss().
 */
package com.almemex;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.almemex.tools.KeyBoardUtil;

public class SaveProgressBar  extends PopupWindow  {
    public SaveProgressBar(Activity activity) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = inflater.inflate(R.layout.save_progressbar_layout, null);
        setContentView(view);

        setWidth(KeyBoardUtil.dp2px(activity,280));
        setHeight(KeyBoardUtil.dp2px(activity,210));
        update();

        setFocusable(false);
    }


    public void show(View v) {
        showAtLocation(v, Gravity.CENTER,0,0);
    }


}
