/*
 * Reuses the commitpicture_back_popuwindow layout as a centred, non-focusable confirmation. It
 * replaces the content text with a question about deleting the recording and hides the hint line.
 * show dims the activity window to alpha 0.7 and installs a dismiss listener that restores full
 * alpha, so the host is undimmed whichever button closes the popup. Confirm calls
 * continueRecordListener.continueRecord before dismissing; cancel only dismisses.
 */
package com.almemex.popuwindow;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.almemex.R;
import com.almemex.tools.KeyBoardUtil;

public class ContinueRecordPopuwindow extends PopupWindow implements
		OnClickListener {
	
	private Activity activity;

	public ContinueRecordPopuwindow(Activity mActivity) {
		this.activity = mActivity;

		LayoutInflater mLayoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView = mLayoutInflater.inflate(
				R.layout.commitpicture_back_popuwindow, null);
		this.setContentView(mView);

		this.setWidth(KeyBoardUtil.dp2px(activity, 300));
		this.setHeight(KeyBoardUtil.dp2px(activity, 210));

		this.update();

		this.setFocusable(false);

		TextView content = (TextView) mView.findViewById(R.id.content);
		TextView cueinfo = (TextView) mView.findViewById(R.id.cueinfo);
		content.setText("是否要删除录音，请确认？");
		cueinfo.setVisibility(View.GONE);
		
		Button bt_confirm = (Button) mView.findViewById(R.id.bt_confirm);
		Button bt_cancle = (Button) mView.findViewById(R.id.bt_cancle);
		bt_confirm.setOnClickListener(this);
		bt_cancle.setOnClickListener(this);

	}

	public void show(View view) {
		WindowManager.LayoutParams param = activity
				.getWindow().getAttributes();
		param.alpha = 0.7f;
		activity.getWindow().setAttributes(param);
		
		// The dismiss listener is registered again on every show, and it is the only place where
		// alpha returns to 1.0.
		this.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams params = activity
						.getWindow().getAttributes();
				params.alpha = 1.0f;
				activity.getWindow().setAttributes(params);
			}
		});
		
		this.showAtLocation(view, Gravity.CENTER, 0, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.bt_confirm:
			//重新录制
			continueRecordListener.continueRecord();
			dismiss();
			break;
		case R.id.bt_cancle:
			//取消操作
			dismiss();
			break;
			
			
		}
	}
	
	private continueRecordListener continueRecordListener;

	public void setContinueRecordListener(ContinueRecordPopuwindow.continueRecordListener listener) {
		this.continueRecordListener = listener;
	}

	public interface continueRecordListener {
		void continueRecord();
	}
	

}
