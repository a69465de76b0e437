/*
 * Shows a centred, non-focusable delete confirmation whose message the caller can replace. Calling
 * setContent before show puts in the text and also hides the secondary info line. show dims the
 * activity window to alpha 0.7 and sets a dismiss listener that restores full alpha. Confirm calls
 * the DeleteListener's delete and then dismisses; cancel only dismisses, and both paths undim the
 * host through that listener.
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

public class DeleteOfflinePopuwindow extends PopupWindow implements OnClickListener {
	
	private Activity mActivity;
	private final TextView tv_content;
	private final TextView tv_info;

	public DeleteOfflinePopuwindow(Activity activity) {
		this.mActivity = activity;

		LayoutInflater mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView = mLayoutInflater.inflate(R.layout.deleteoffline_popuwindow, null);
		this.setContentView(mView);

		this.setWidth(KeyBoardUtil.dp2px(activity, 300));
		this.setHeight(KeyBoardUtil.dp2px(activity, 210));

		this.update();

		this.setFocusable(false);

		tv_content = (TextView) mView.findViewById(R.id.tv_content);
		tv_info = (TextView) mView.findViewById(R.id.tv_info);
		Button bt_confirm = (Button) mView.findViewById(R.id.bt_confirm);
		Button bt_cancle = (Button) mView.findViewById(R.id.bt_cancle);
		bt_confirm.setOnClickListener(this);
		bt_cancle.setOnClickListener(this);

	}
	public void setContent(String content){
		tv_content.setText(content);
		// tv_info is hidden only here, so without a setContent call both text views stay as the
		// layout defines them.
		tv_info.setVisibility(View.GONE);
	}

	public void show(View view) {
		WindowManager.LayoutParams param = mActivity
				.getWindow().getAttributes();
		param.alpha = 0.7f;
		
		mActivity.getWindow().setAttributes(param);
		
		this.setOnDismissListener(() -> {
			WindowManager.LayoutParams params = mActivity
					.getWindow().getAttributes();
			params.alpha = 1.0f;
			mActivity.getWindow().setAttributes(params);
		});
		
		this.showAtLocation(view, Gravity.CENTER, 0, 0);
	}

	private DeleteListener listener;

	public void SetDeleteListener(DeleteOfflinePopuwindow.DeleteListener listener) {
		this.listener = listener;
	}

	public interface DeleteListener {
		void delete();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.bt_confirm:
			//删除
			listener.delete();
			dismiss();
			break;
		case R.id.bt_cancle:
			//取消操作
			dismiss();
			break;
			
			
		}
	}
	

}
