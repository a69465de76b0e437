/*
 * Centered confirm popup, 300 by 210 dp, for discarding: cancel only dismisses, while confirm
 * calls the DeleteListener and then dismisses.
 */
package com.almemex.popuwindow;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.almemex.R;
import com.almemex.tools.KeyBoardUtil;

public class DeleteWritePopuwindow extends PopupWindow implements View.OnClickListener {
    private DeleteListener listener;
    private final TextView tv_content;
    private final TextView tv_info;
    public DeleteWritePopuwindow(Activity activity){
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.deletewrite_popuwindow, null);
        //设置视图内容
        setContentView(view);
        setWidth(KeyBoardUtil.dp2px(activity,300));
        setHeight(KeyBoardUtil.dp2px(activity,210));
        //更新数据
        update();
        //设置popupwindow显示效果
        setFocusable(false);
        tv_content = view.findViewById(R.id.tv_content);
        tv_info = view.findViewById(R.id.tv_info);
        Button bt_confirm = view.findViewById(R.id.bt_confirm);
        Button bt_cancle=view.findViewById(R.id.bt_cancle);
        bt_confirm.setOnClickListener(this);
        bt_cancle.setOnClickListener(this);
    }

    /**
     * Replaces the question and hides the hint below it.
     */
    public void setContent(String content) {
        tv_content.setText(content);
        // Nothing in this class makes the hint visible again once it is hidden.
        tv_info.setVisibility(View.GONE);
    }

    public void show(View parent) {
        showAtLocation(parent, Gravity.CENTER,0,0);
    }

    public interface DeleteListener{
        void delete();
    }

    public void SetDeleteListener(DeleteListener listener) {
        this.listener = listener;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_cancle:
                dismiss();
                break;
            case R.id.bt_confirm:
                // The listener runs before dismiss, the reverse of the back popup. In this program
                // that listener finishes the activity, so the dismiss follows the finish request.
                listener.delete();
                dismiss();
                break;
        }
    }
}
