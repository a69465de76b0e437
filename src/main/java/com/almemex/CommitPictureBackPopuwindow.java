/*
 * Centered confirm popup, 300 by 210 dp, for leaving the picture screen: cancel only dismisses,
 * while confirm dismisses and then calls the registered BackListener.
 */
package com.almemex;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.almemex.tools.KeyBoardUtil;

public class CommitPictureBackPopuwindow extends PopupWindow implements View.OnClickListener {
    private BackListener listener;
    public CommitPictureBackPopuwindow(Activity activity){
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.commitpicture_back_popuwindow, null);
        setContentView(view);
        setWidth(KeyBoardUtil.dp2px(activity,300));
        setHeight(KeyBoardUtil.dp2px(activity,210));
        update();
        // Not focusable, so key events such as back still reach the activity window while it is
        // shown.
        setFocusable(false);
        Button bt_confirm = view.findViewById(R.id.bt_confirm);
        Button bt_cancle=view.findViewById(R.id.bt_cancle);
        bt_confirm.setOnClickListener(this);
        bt_cancle.setOnClickListener(this);
    }

    public void show(View parent) {
        showAtLocation(parent, Gravity.CENTER,0,0);
    }

    public interface BackListener{
       void back();
    }
    public void SetBackListener(BackListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_cancle:
                dismiss();
                break;
            case R.id.bt_confirm:
                dismiss();
                // listener starts null, so SetBackListener must run before confirm is tapped. The
                // dismiss comes first so the popup is closed before the activity finishes.
                listener.back();
                break;
        }
    }
}
