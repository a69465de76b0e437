/*
 * Popup with two choices, Chinese and English, shown near the top-right of the window. Tapping one
 * reports 1 or 2 to the listener set through SetLanguageListener and then closes the popup, so the
 * listener must be set before any tap.
 */
package com.almemex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.almemex.tools.KeyBoardUtil;

public class LanguagePopuwindow extends PopupWindow implements View.OnClickListener {
    private SetLanguage setLanguage;

    public LanguagePopuwindow(Activity activity) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = inflater.inflate(R.layout.language_popuwindow, null);
        setContentView(view);

        setWidth(KeyBoardUtil.dp2px(activity,130));
        setHeight(KeyBoardUtil.dp2px(activity,80));
        update();

        //这两个属性要一起用才能Back键响应
        setFocusable(true);
        setOutsideTouchable(true);
        //为了点击别的地方的时候能取消掉
        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        setBackgroundDrawable(colorDrawable);

        TextView Chinese = (TextView) view.findViewById(R.id.Chinese);
        TextView English = (TextView) view.findViewById(R.id.English);
        Chinese.setOnClickListener(this);
        English.setOnClickListener(this);

    }
    public void show(View v) {
        // No horizontal offset from the right edge; the vertical offset is the anchor's height
        // plus 160 raw pixels, not dp.
        showAtLocation(v,Gravity.TOP|Gravity.RIGHT, 0,v.getHeight()+160);
    }

    public void SetLanguageListener(SetLanguage setLanguage){
        this.setLanguage=setLanguage;
    }

    /**
     * HandWriteRecgnizeActivity implements this and maps 1 and 2 to label text.
     */
    public interface SetLanguage{
        void language(int languageId);

    }

    @Override
    public void onClick(View v) {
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
