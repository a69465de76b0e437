/*
 * Asks for confirmation in a centred, non-focusable popup that does not dim the host. Confirm
 * dismisses the popup and then calls the BackListener's back; cancel only dismisses. The listener
 * is set through SetBackListener and is called without a null check, so it must be registered
 * before confirm can be pressed.
 */
package com.almemex.popuwindow;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.PopupWindow;

import com.almemex.R;
import com.almemex.tools.KeyBoardUtil;

public class CommitPictureBackPopuwindow extends PopupWindow implements
		OnClickListener {

	public CommitPictureBackPopuwindow(Activity mActivity) {

		LayoutInflater mLayoutInflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView = mLayoutInflater.inflate(
				R.layout.commitpicture_back_popuwindow, null);
		this.setContentView(mView);

		this.setWidth(KeyBoardUtil.dp2px(mActivity, 300));
		this.setHeight(KeyBoardUtil.dp2px(mActivity, 210));

		this.update();

		this.setFocusable(false);

		Button bt_confirm = (Button) mView.findViewById(R.id.bt_confirm);
		Button bt_cancle = (Button) mView.findViewById(R.id.bt_cancle);
		bt_confirm.setOnClickListener(this);
		bt_cancle.setOnClickListener(this);

	}

	public void show(View view) {
		this.showAtLocation(view, Gravity.CENTER, 0, 0);
	}

	private BackListener listener;

	public void SetBackListener(CommitPictureBackPopuwindow.BackListener listener) {
		this.listener = listener;
	}

	public interface BackListener {
		void back();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.bt_confirm:
			//退出
			this.dismiss();
			listener.back();
			break;
		case R.id.bt_cancle:
			//取消操作
			this.dismiss();
			break;
			
			
		}
	}
	

}
