/*
 * Shows a popup with four tappable rows (save_picture, save_pdf, share_friend, share_friendcircle)
 * and forwards each tap to one SaveAndShareListener method. The constructor inflates the layout
 * and makes this object the click handler for all four rows. onClick then calls the matching
 * callback and dismisses the popup. onClick uses the listener field directly, so
 * SetSaveAndShareListener must be called before the popup is shown.
 */
package com.almemex;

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

public class SharePopuwindow extends PopupWindow implements View.OnClickListener {

    private SaveAndShareListener listener;

    public SharePopuwindow(Activity activity) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.share_popuwindow, null);

        this.setContentView(view);
        // Closing on an outside tap needs both outside touches enabled and a background drawable.
        // The transparent ColorDrawable supplies that background without changing how the inflated
        // layout looks.
        this.update();
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        setBackgroundDrawable(dw);
        // The popup is as wide as its window and as tall as its content, so it sits as a strip
        // across the screen.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout save_pic = (LinearLayout) view.findViewById(R.id.save_picture);
        LinearLayout save_pdf = (LinearLayout) view.findViewById(R.id.save_pdf);
        LinearLayout share_friend = (LinearLayout) view.findViewById(R.id.share_friend);
        LinearLayout share_friendcircle = (LinearLayout) view.findViewById(R.id.share_friendcircle);


        save_pic.setOnClickListener(this);
        save_pdf.setOnClickListener(this);
        share_friend.setOnClickListener(this);
        share_friendcircle.setOnClickListener(this);
    }

    /**
     * The view is used only to find its window; the popup is pinned to that window's bottom centre
     * with no x or y offset.
     */
    public void show(View view) {
        showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void onClick(View v) {
        // The callback runs before dismiss(), so the listener is called while the popup is still
        // showing; ids other than the four rows fall to default and do nothing.
        switch (v.getId()) {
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
            default:
                break;
        }
    }

    public interface SaveAndShareListener {
        public void savePicture();

        public void savePdf();

        public void shareFriend();

        public void shareFriendCircle();
    }

    /**
     * Only one listener is held, and a later call replaces the earlier one.
     */
    public void SetSaveAndShareListener(SaveAndShareListener listener) {
        this.listener = listener;

    }


}
