/*
 * Shows a two-entry language chooser near the top-right of the window; a tap on either entry
 * reports a number through SetLanguage and closes the popup.
 */
package com.almemex.popuwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.almemex.R;
import com.almemex.tools.KeyBoardUtil;

public class LanguagePopuwindow extends PopupWindow implements View.OnClickListener {

    private SetLanguage setLanguage;


    public LanguagePopuwindow(Activity activity) {
        super();
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.language_popuwindow,
                null);
        setContentView(view);
        // Sizes are given in dp and converted to pixels for the current screen by
        // KeyBoardUtil.dp2px.
        setWidth(KeyBoardUtil.dp2px(activity,130));
        setHeight(KeyBoardUtil.dp2px(activity,80));

        // 刷新状态
        update();
        // 实例化一个ColorDrawable颜色为透明
        setFocusable(true);
        // Because the popup has focus, outside touches enabled and a background, a touch outside
        // it closes it.
        setOutsideTouchable(true);
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        setBackgroundDrawable(dw);

        TextView Chinese = (TextView)view.findViewById(R.id.Chinese);
        TextView English = (TextView)view.findViewById(R.id.English);

        Chinese.setOnClickListener(this);
        English.setOnClickListener(this);

    }

    public void show(View v){
        // The popup sits 0 px from the window's right edge, the anchor's height plus 160 px below
        // the top.
        showAtLocation(v, Gravity.TOP | Gravity.RIGHT,0,v.getHeight()+160);

    }


    public interface SetLanguage{

        void language(int pos);
    }


    public void SetLanguageListener(SetLanguage setLanguage){
        // onClick calls this without a null check, so it must be set before the popup is shown.
        this.setLanguage = setLanguage;
    }

    @Override
    public void onClick(View v) {
        // Chinese reports 1 and English reports 2; the callback runs before dismiss.
        switch (v.getId()){

            case R.id.Chinese:
                setLanguage.language(1);

                dismiss();
                break;
            case R.id.English:
                setLanguage.language(2);

                dismiss();
                break;
        }

    }
}
