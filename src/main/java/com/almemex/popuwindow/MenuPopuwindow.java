/*
 * Shows a main-menu popup with four rows and forwards taps to a menuListener. The recognise and
 * clear rows close the menu first. Clear opens a DeleteWritePopuwindow and dims the activity while
 * it is open. The listener's Clear runs only when that popup calls back through delete(). The two
 * play rows call the listener and leave the menu open.
 */
package com.almemex.popuwindow;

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

import com.almemex.R;

public class MenuPopuwindow extends PopupWindow implements View.OnClickListener, DeleteWritePopuwindow.DeleteListener {
    private Activity activity;
    private View v;
    private menuListener menuListener;
    /**
     * Created once in the constructor and reused for every clear tap; this menu is registered as
     * its delete listener.
     */
    private final DeleteWritePopuwindow deleteWritePopuwindow;
    private final LinearLayout clear;
    private final LinearLayout ll_playback;
    private final LinearLayout write_recgnize;
    private final LinearLayout ll_playrecord;

    public MenuPopuwindow(Activity activity) {
        super();
        this.activity=activity;
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.menu_popuwindow, null);
        setContentView(view);
        // 刷新状态
        update();
        // 实例化一个ColorDrawable颜色为透明
        setFocusable(true);
        setOutsideTouchable(true);
        ColorDrawable dw = new ColorDrawable(0xfff);
        setBackgroundDrawable(dw);

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Width is a fixed fraction of the screen width in pixels, about 490 px on a 1080 px wide
        // screen. Height is a fixed 600 px, not scaled by density.
        float scaleWidth = dm.widthPixels*0.4537037f;
        setWidth((int)scaleWidth);
        setHeight(600);

        write_recgnize = (LinearLayout)view.findViewById(R.id.write_recgnize);
        clear = (LinearLayout)view.findViewById(R.id.clear);

        write_recgnize.setOnClickListener(this);
        clear.setOnClickListener(this);
        ll_playrecord = (LinearLayout)view.findViewById(R.id.ll_playrecord);
        ll_playrecord.setOnClickListener(this);
        ll_playback = (LinearLayout)view.findViewById(R.id.ll_playback);
        ll_playback.setOnClickListener(this);

        deleteWritePopuwindow = new DeleteWritePopuwindow(activity);
        deleteWritePopuwindow.SetDeleteListener(this);

    }

    public void show(View v){
        this.v = v;
        // The menu sits at the window's top-right corner, the anchor's height plus 60 px down.
        showAtLocation(v, Gravity.TOP | Gravity.RIGHT,0,v.getHeight()+60);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.write_recgnize:
                dismiss();
                menuListener.WriteRecgnize();

                break;

            case R.id.clear:
                dismiss();
                deleteWritePopuwindow.show(clear);
                // Lowering the activity window's alpha to 0.7 dims the screen behind the confirm
                // popup. The dismiss listener set next restores it to 1 whichever way that popup
                // closes.
                WindowManager.LayoutParams param=activity.getWindow().getAttributes();
                param.alpha=0.7f;
                activity.getWindow().setAttributes(param);
                // Each clear tap sets a new dismiss listener, replacing the previous one.
                deleteWritePopuwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        WindowManager.LayoutParams param= activity.getWindow().getAttributes();
                        param.alpha=1f;
                        activity.getWindow().setAttributes(param);
                    }
                });

                break;

            case R.id.ll_playrecord:
                // Unlike the first two rows, these rows leave the menu open.
                menuListener.playRecord();
                break;

            case R.id.ll_playback:
                menuListener.playback();
                break;
        }
    }

    @Override
    public void delete() {
        menuListener.Clear();
    }

    public interface menuListener{

        void Clear();
        void WriteRecgnize();
        void playRecord();
        void playback();

    }

    public void setMenuListener(menuListener listener){

        this.menuListener = listener;

    }

}
