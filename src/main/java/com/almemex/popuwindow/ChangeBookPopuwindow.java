/*
 * Shows a non-focusable, centred prompt with fixed text telling the user to save the current data,
 * and dims the window to alpha 0.7 while it is shown. Confirm asks the saveDataListener to save
 * and then dismisses; cancel only dismisses. Every dismissal runs the listener installed in show,
 * which first notifies the optional showCountListener and then restores full alpha. As a result,
 * setShowCount fires after either button and after any other dismissal.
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

public class ChangeBookPopuwindow extends PopupWindow implements OnClickListener {
	
	private Activity activity;

	public ChangeBookPopuwindow(Activity mActivity) {
		this.activity = mActivity;

		LayoutInflater mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView = mLayoutInflater.inflate(R.layout.changebook_popuwindow, null);
		this.setContentView(mView);

		this.setWidth(KeyBoardUtil.dp2px(activity, 300));
		this.setHeight(KeyBoardUtil.dp2px(activity, 210));

		this.update();

		this.setFocusable(false);

		TextView content = (TextView) mView.findViewById(R.id.content);
		TextView cueinfo = (TextView) mView.findViewById(R.id.cueinfo);
		content.setText("检测到您已更换新本，请先保存本次数据");
		// The layout's secondary hint line is hidden, so only the content text shows.
		cueinfo.setVisibility(View.GONE);

		Button bt_confirm = (Button) mView.findViewById(R.id.bt_confirm);
		Button bt_cancle = (Button) mView.findViewById(R.id.bt_cancle);
		bt_confirm.setOnClickListener(this);
		bt_cancle.setOnClickListener(this);

	}

	public void show(View view) {
		WindowManager.LayoutParams param = activity.getWindow()
				.getAttributes();
		param.alpha = 0.7f;
		
		activity.getWindow().setAttributes(param);
		
		this.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				
				// Only this listener is null-checked, so it may be left unset.
				if(showCountListener!=null){
					showCountListener.setShowCount();
				}
				
				WindowManager.LayoutParams params = activity
						.getWindow().getAttributes();
				params.alpha = 1.0f;
				activity.getWindow().setAttributes(params);
				
			}
		});
		
		this.showAtLocation(view, Gravity.CENTER, 0, 0);
	}

	public Activity getActivity() {
		return activity;
	}
	
	private saveDataListener saveDataListener;

	public void setSaveDataListener(ChangeBookPopuwindow.saveDataListener listener) {
		this.saveDataListener = listener;
	}

	public interface saveDataListener {
		void saveData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.bt_confirm:
			// 保存数据
			saveDataListener.saveData();
			dismiss();
			break;
		case R.id.bt_cancle:
			// 取消操作
			dismiss();
			break;

		}
	}
	
	private showCountListener showCountListener;

	public void setShowCountListener(ChangeBookPopuwindow.showCountListener listener) {
		this.showCountListener = listener;
	}

	public interface showCountListener {
		void setShowCount();
	}

}
