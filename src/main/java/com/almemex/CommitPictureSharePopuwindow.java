/*
 * Full-width bottom sheet with two share targets; it forwards the chosen one to its ShareListener
 * and then closes.
 */
package com.almemex;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class CommitPictureSharePopuwindow extends PopupWindow implements View.OnClickListener {
    private ShareListener listener;
    public CommitPictureSharePopuwindow(Activity activity){
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.commitpicture_share_popuwindow, null);
        //设置视图内容
        setContentView(view);
        //更新数据
        update();
        //设置popupwindow显示效果
        setFocusable(true);
        setOutsideTouchable(true);
        // A background drawable lets outside taps and the back key dismiss this focusable popup,
        // and a transparent one keeps the layout's own look.
        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        setBackgroundDrawable(colorDrawable);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //添加分享功能
        LinearLayout share_friend=view.findViewById(R.id.commitpicture_share_friend);
        LinearLayout share_friendcircle=view.findViewById(R.id.commitpicture_share_friendcircle);
        share_friend.setOnClickListener(this);
        share_friendcircle.setOnClickListener(this);

    }

    public void show(View parent) {
        // Shown at the bottom of the anchor's window, centered horizontally with no offset.
        showAtLocation(parent, Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL, 0,0);
    }

    public interface ShareListener{
        void  shareFriend();
        void  shareFriendCircle();
    }

    public void SetShareListener(ShareListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.commitpicture_share_friend:
                // The listener runs before dismiss, so sharing starts while the window is still
                // dimmed; it starts null and must be set first.
                listener.shareFriend();
                dismiss();
                break;
            case R.id.commitpicture_share_friendcircle:
                listener.shareFriendCircle();
                dismiss();
                break;
        }
    }
}
