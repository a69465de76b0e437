/*
 * Shows a full-width save-and-share sheet at the bottom of the window with four rows. Each tap
 * calls the matching SaveAndShareListener method and then closes the sheet.
 */
package com.almemex.popuwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.almemex.R;

public class SharePopuwindow extends PopupWindow implements View.OnClickListener {

    private SaveAndShareListener listener;

    public SharePopuwindow(Activity activity) {
        super();
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.share_popuwindow,
                null);
        setContentView(view);
        // 刷新状态
        update();
        // 实例化一个ColorDrawable颜色为透明
        setFocusable(true);
        setOutsideTouchable(true);
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        setBackgroundDrawable(dw);
        // Width and height are set after update() as layout constants: the full window width, and
        // just tall enough for the content.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout save_picture = (LinearLayout) view.findViewById(R.id.save_picture);
        LinearLayout save_pdf = (LinearLayout) view.findViewById(R.id.save_pdf);
        LinearLayout share_friend = (LinearLayout) view.findViewById(R.id.share_friend);
        LinearLayout share_friendcircle = (LinearLayout) view.findViewById(R.id.share_friendcircle);

        save_picture.setOnClickListener(this);
        save_pdf.setOnClickListener(this);
        share_friend.setOnClickListener(this);
        share_friendcircle.setOnClickListener(this);

    }

    public void show(View v){
        // Bottom-centred with no offset, so the sheet lies along the window's bottom edge.
        showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
    }

    /**
     * 保存分享的接口
     * */
    public interface SaveAndShareListener{
        void savePicture();
        void savePdf();
        void shareFriend();
        void shareFriendCircle();
    }

    public void SetSaveAndShareListener(SaveAndShareListener listener){
        // onClick calls this listener without a null check, so it must be set before the sheet is
        // shown.
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {

        // On each of the four rows the listener method runs first and the sheet is dismissed after
        // it returns; other ids are ignored.
        switch (v.getId()){
            case R.id.save_picture:
                listener.savePicture();
                dismiss();
                break;
            case R.id.save_pdf:
                listener.savePdf();
                dismiss();
                break;
            case R.id.share_friend:
                listener.shareFriend();
                dismiss();
                break;
            case R.id.share_friendcircle:
                listener.shareFriendCircle();
                dismiss();
                break;
        }
    }
}
