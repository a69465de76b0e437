/*
 * Shows an eraser-size picker as a popup with three radio buttons and keeps the choice in the
 * "eraserSize" preferences under "erasersize", where 0 means none and 1, 2 and 3 mean small,
 * middle and big. The constructor resets that value to 0. show restores the checked button from
 * the stored value. onCheckedChanged writes the new value, reports it through EraserSelectListener
 * and closes the popup. SizeButton lets a chosen size be switched off by tapping it again.
 */
package com.almemex.popuwindow;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.almemex.R;
import com.almemex.tools.KeyBoardUtil;

public class EraserPopuwindow extends PopupWindow implements RadioGroup.OnCheckedChangeListener {

    private EraserSelectListener listener;

    private Activity activity;
    private final SharedPreferences sp;
    private final SharedPreferences.Editor editor;
    private final RadioButton eraser_small;
    private final RadioButton eraser_middle;
    private final RadioButton eraser_big;

    public EraserPopuwindow(Activity activity) {
        super();
        this.activity=activity;
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.eraser_popuwindow, null);
        setContentView(view);
        setWidth(KeyBoardUtil.dp2px(activity,60));
        setHeight(KeyBoardUtil.dp2px(activity,170));

        // 刷新状态
        update();
        // 实例化一个ColorDrawable颜色为透明
        setFocusable(true);
        setOutsideTouchable(true);
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        setBackgroundDrawable(dw);

        // The constructor writes 0 and commits it at once, so every new popup starts with no
        // stored size, whatever an earlier instance saved.
        sp = activity.getSharedPreferences("eraserSize", Context.MODE_PRIVATE);
        editor = sp.edit();
        editor.putInt("erasersize",0);
        editor.commit();


        RadioGroup eraser_radio=(RadioGroup)view.findViewById(R.id.eraser_radio);
        eraser_small = (RadioButton)view.findViewById(R.id.eraser_small);
        eraser_middle = (RadioButton)view.findViewById(R.id.eraser_middle);
        eraser_big = (RadioButton)view.findViewById(R.id.eraser_big);

        // The group's callback is the only place where the stored size changes after construction
        // and where the listener is called.
        eraser_radio.setOnCheckedChangeListener(this);

    }

    public void show(View v){
        // Offsets are pixels from the window's bottom-left corner: 145 to the right, and the
        // anchor's height plus 80 up. The anchor only supplies the window and its height.
        showAtLocation(v, Gravity.BOTTOM | Gravity.LEFT,145,v.getHeight()+80);

        // The stored size picks which button to mark checked; 0 or any other value leaves the
        // group as it is.
        int erasersize = sp.getInt("erasersize",0);
        switch (erasersize){
            case 0:
                break;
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

    public void showPopUp(View v){

        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // Centres the popup horizontally on the anchor and puts its bottom edge on the anchor's
        // top. Example: an anchor at x 100, 40 px wide, with the popup 120 px wide gives x = 100 -
        // (120 - 40) / 2 = 60.
        showAtLocation(v, Gravity.NO_GRAVITY,location[0]-(getWidth()-v.getWidth())/ 2, location[1] - getHeight());


    }

    /** 选择橡皮擦大小的回调接口*/
    public interface EraserSelectListener{

        void eraserSelect(int size);
        void eraserUselect();
    }

    /** 设置橡皮擦大小的回调接口*/
    public void setEraserSelectListener(EraserSelectListener listener){

        // onCheckedChanged calls this listener without a null check, so it must be set before the
        // user can pick a size.
        this.listener = listener;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each branch commits with commit(), which writes synchronously, and then dismisses. If
        // the button for checkedId is checked, the branch stores 1, 2 or 3 and calls eraserSelect;
        // otherwise it stores 0 and calls eraserUselect. Ids other than the three buttons match no
        // case.
        switch (checkedId){

            case R.id.eraser_small:
                if(eraser_small.isChecked()){
                    editor.putInt("erasersize",1);
                    editor.commit();
                    listener.eraserSelect(1);
                    dismiss();
                }
                else{

                    editor.putInt("erasersize",0);
                    editor.commit();
                    listener.eraserUselect();
                    dismiss();
                }
                break;

            case R.id.eraser_middle:
                if(eraser_middle.isChecked()){
                    editor.putInt("erasersize",2);
                    editor.commit();
                    listener.eraserSelect(2);
                    dismiss();
                }
                else{

                    editor.putInt("erasersize",0);
                    editor.commit();
                    listener.eraserUselect();
                    dismiss();
                }
                break;

            case R.id.eraser_big:
                if(eraser_big.isChecked()){
                    listener.eraserSelect(3);
                    editor.putInt("erasersize",3);
                    editor.commit();
                    dismiss();
                }
                else{

                    editor.putInt("erasersize",0);
                    editor.commit();
                    listener.eraserUselect();
                    dismiss();
                }
                break;

        }
    }

    /**
     * A size button that a tap on it while chosen switches off again: the group is cleared, and
     * onCheckedChanged then reports the button unchecked (eraserUselect).
     */
    public static class SizeButton extends RadioButton {
        public SizeButton(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void toggle() {
            // RadioButton's own toggle only ever checks. When this button is already checked, it
            // clears the whole group instead. The parent is cast to RadioGroup, so the button must
            // sit directly inside one.
            if (isChecked()) {
                ((RadioGroup) getParent()).clearCheck();
            } else {
                super.toggle();
            }
        }
    }
}
