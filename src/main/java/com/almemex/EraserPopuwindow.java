/*
 * Small popup that lets the user pick one of three eraser sizes and remembers the choice in a
 * private preferences file under the key "erasersize": 0 none, 1 small, 2 middle, 3 big. The
 * constructor builds the view, resets the stored size to 0 and attaches this class to the radio
 * group. show() places the popup and re-checks the button that matches the stored value.
 * onCheckedChanged writes the new value, reports it to the registered listener and closes the
 * popup, so setEraserSelectListener must be called before any button can change.
 */
package com.almemex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.almemex.tools.KeyBoardUtil;

public class EraserPopuwindow extends PopupWindow implements RadioGroup.OnCheckedChangeListener {
    private Activity activity;
    private EraserSelectListener listener;
    private final RadioButton eraser_small;
    private final RadioButton eraser_middle;
    private final RadioButton eraser_big;

    /**
     * sp and editor are created once and shared by show() and onCheckedChanged, so each read in
     * show() sees the last committed write.
     */
    private final SharedPreferences sp;
    private final SharedPreferences.Editor editor;


    public EraserPopuwindow(Activity activity) {
        this.activity = activity;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = inflater.inflate(R.layout.eraser_popuwindow, null);
        setContentView(view);

        setWidth(KeyBoardUtil.dp2px(activity,80));
        setHeight(KeyBoardUtil.dp2px(activity,180));
        update();

        //这两个属性要一起用才能Back键响应
        setFocusable(true);
        setOutsideTouchable(true);
        //为了点击别的地方的时候能取消掉
        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        setBackgroundDrawable(colorDrawable);

        sp = activity.getSharedPreferences("eraserSize", Context.MODE_PRIVATE);
        editor = sp.edit();

        // Every new instance starts with no size stored, so a size chosen through an earlier
        // instance is not re-checked the first time this one is shown.
        editor.putInt("erasersize", 0);
        editor.commit();

        // 获取按钮
        RadioGroup eraser_radio= (RadioGroup) view.findViewById(R.id.eraser_radio);
        eraser_small= (RadioButton) view.findViewById(R.id.eraser_small);
        eraser_middle= (RadioButton) view.findViewById(R.id.eraser_middle);
        eraser_big= (RadioButton) view.findViewById(R.id.eraser_big);

        eraser_radio.setOnCheckedChangeListener(this);



    }

    public void show(View v) {
        // Anchored to the bottom-left of the window, 38 dp from the left edge and raised by the
        // anchor's height plus 80 raw pixels.
        showAtLocation(v,Gravity.BOTTOM|Gravity.LEFT, KeyBoardUtil.dp2px(activity,38),v.getHeight()+80);

        int erasersize = sp.getInt("erasersize", 0);

        // A value of 0, or anything outside 1 to 3, checks nothing and leaves the radio buttons as
        // they were.
        switch (erasersize){
            case 1:
                eraser_small.setChecked(true);
                break;
            case 2:
                eraser_middle.setChecked(true);
                break;
            case 3:
                eraser_big.setChecked(true);
                break;
        }

    }
    public void setEraserSelectListener(EraserSelectListener listener){
        this.listener=listener;
    }

    /**
     * eraserSelect receives 1, 2 or 3; eraserUselect is called when the changed button reports
     * itself unchecked.
     */
    interface EraserSelectListener{
      void eraserSelect(int size);
      void eraserUselect();
    }



    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each branch commits the new size before dismissing, so the next show() reads it. In the
        // big branch the listener is told before the write; in the other two it is told after.
        switch (checkedId){
            case R.id.eraser_small:
                if (eraser_small.isChecked()) {
                    editor.putInt("erasersize", 1);
                    editor.commit();
                    listener.eraserSelect(1);
                    dismiss();
                }else {
                    editor.putInt("erasersize", 0);
                    editor.commit();
                    listener.eraserUselect();
                    dismiss();
                }

                break;
            case R.id.eraser_middle:
                if (eraser_middle.isChecked()) {
                    editor.putInt("erasersize", 2);
                    editor.commit();
                    listener.eraserSelect(2);
                    dismiss();
                }else {
                    editor.putInt("erasersize", 0);
                    editor.commit();
                    listener.eraserUselect();
                    dismiss();
                }
                break;
            case R.id.eraser_big:
                if (eraser_big.isChecked()) {
                    listener.eraserSelect(3);
                    editor.putInt("erasersize", 3);
                    editor.commit();
                    dismiss();
                }else {
                    editor.putInt("erasersize", 0);
                    editor.commit();
                    listener.eraserUselect();
                    dismiss();
                }
                break;
        }
    }
}
