/*
 * Overflow menu with three entries: share, handwriting recognition and clear. It owns a
 * SharePopuwindow and a DeleteWritePopuwindow, registers itself as their listener and forwards
 * their callbacks to listeners set on it, so the host activity receives save, share and delete
 * events only through this class. While either child popup is open, the activity window is dimmed
 * to alpha 0.7, and it is restored to 1.0 on dismissal. SetSaveAndShareListener, setClearListener
 * and setWriteRecgnizeListener must be called before the matching entries are used.
 */
package com.almemex;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.almemex.popuwindow.DeleteWritePopuwindow;

public class MenuPopuwindow extends PopupWindow implements View.OnClickListener, SharePopuwindow.SaveAndShareListener,
        DeleteWritePopuwindow.DeleteListener {
    private Activity activity;
    private WriteRecgnizeListener writeRecgnizeListener;
    private View v;
    private final SharePopuwindow   sharePopuwindow;
    private final DeleteWritePopuwindow deleteWritePopuwindow;
    private SaveAndShareListener listener;
    private ClearListener clearListener;

    public MenuPopuwindow(Activity activity) {
        this.activity=activity;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = inflater.inflate(R.layout.menu_popuwindow, null);
        setContentView(view);

        update();

        //这两个属性要一起用才能Back键响应
        setFocusable(true);
        setOutsideTouchable(true);
        //为了点击别的地方的时候能取消掉
        ColorDrawable colorDrawable = new ColorDrawable(0x00000fff);
        setBackgroundDrawable(colorDrawable);

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Width is a fixed fraction of the screen width in pixels, truncated to int; on a
        // 1080-pixel-wide screen that is roughly 490 pixels. Height is a fixed 450 pixels
        // regardless of density.
        float f=dm.widthPixels*0.4537037f;
        setWidth((int) f);
        setHeight(450);

        ll_share = (LinearLayout) view.findViewById(R.id.ll_share);
        write_recgnize = (LinearLayout) view.findViewById(R.id.write_recgnize);
        clear = (LinearLayout) view.findViewById(R.id.clear);
        ll_share.setOnClickListener(this);
        write_recgnize.setOnClickListener(this);
        clear.setOnClickListener(this);

        sharePopuwindow = new SharePopuwindow(activity);
        sharePopuwindow.SetSaveAndShareListener(this);

        deleteWritePopuwindow = new DeleteWritePopuwindow(activity);
        deleteWritePopuwindow.SetDeleteListener(this);


    }
    public void show(View v) {
        this.v=v;
        // Placed at the top-right, lowered by the anchor's height plus 60 raw pixels.
        showAtLocation(v,Gravity.TOP|Gravity.RIGHT,0,v.getHeight()+60);
    }

    private final LinearLayout ll_share;
    private final LinearLayout write_recgnize;
    private final LinearLayout clear;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_share:
                // The menu closes first, and then the share popup opens anchored on the activity's
                // write_activity view.
                dismiss();
                sharePopuwindow.show(activity.findViewById(R.id.write_activity));
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.alpha = 0.7f;
                activity.getWindow().setAttributes(params);
                // Setting the dismiss listener on every tap replaces the previous one, so exactly
                // one alpha restore runs per dismissal.
                sharePopuwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                        params.alpha = 1.0f;
                        activity.getWindow().setAttributes(params);
                    }
                });
                break;
            case R.id.write_recgnize:
                dismiss();
                writeRecgnizeListener.WriteRecgnize();
                break;
            case R.id.clear:
                dismiss();
                // Anchored on the clear row of this menu, which has just been dismissed.
                deleteWritePopuwindow.show(clear);
                WindowManager.LayoutParams param = activity.getWindow().getAttributes();
                param.alpha = 0.7f;
                activity.getWindow().setAttributes(param);
                deleteWritePopuwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                        params.alpha = 1.0f;
                        activity.getWindow().setAttributes(params);
                    }
                });
                break;
        }
    }
    public void setWriteRecgnizeListener(WriteRecgnizeListener writeRecgnizeListener){
        this.writeRecgnizeListener = writeRecgnizeListener;
    }

    public interface WriteRecgnizeListener{
        void WriteRecgnize();
    }

    @Override
    public void savePicture() {
        listener.savePicture();
    }

    @Override
    public void savePdf() {
        listener.savePdf();
    }

    @Override
    public void shareFriend() {
        listener.shareFriend();
    }

    @Override
    public void shareFriendCircle() {
        listener.shareFriendCircle();
    }

    @Override
    public void delete() {
        // A confirmed delete in DeleteWritePopuwindow reaches the host as Clear().
        clearListener.Clear();
    }

    public interface SaveAndShareListener{
        void savePicture();
        void savePdf();
        void shareFriend();
        void shareFriendCircle();
    }

    public interface ClearListener{
        void Clear();
    }
    public void setClearListener(ClearListener clearListener){
       this.clearListener=clearListener;
    }

    public void SetSaveAndShareListener(SaveAndShareListener listener){
        this.listener = listener;
    }
}
