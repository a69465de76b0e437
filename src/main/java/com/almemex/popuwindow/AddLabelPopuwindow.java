/*
 * Shows a focusable, centred dialog for typing a label, and dims the host activity while it is up.
 * The caller registers a callback with setAddLabelListener, then calls show with any view of the
 * activity as the anchor. Confirm passes the typed text to the callback and clears the field,
 * while cancel dismisses the dialog. The dismiss listener set in show puts the activity window's
 * alpha back to full.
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
import android.widget.EditText;
import android.widget.PopupWindow;

import com.almemex.R;
import com.almemex.tools.KeyBoardUtil;

public class AddLabelPopuwindow extends PopupWindow implements OnClickListener {

	private final EditText editText;
	private Activity activity;

	public AddLabelPopuwindow(Activity mActivity) {
		this.activity = mActivity;

		LayoutInflater mLayoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView = mLayoutInflater.inflate(R.layout.addlabel_window, null);
		this.setContentView(mView);

		this.setWidth(KeyBoardUtil.dp2px(activity, 300));
		this.setHeight(KeyBoardUtil.dp2px(activity, 210));

		this.update();

		// Focusable so the EditText can receive keyboard input and the back key can close the
		// popup.
		this.setFocusable(true);

		editText = (EditText) mView.findViewById(R.id.label);
		editText.setOnClickListener(this);
		Button bt_confirm = (Button) mView.findViewById(R.id.bt_confirm);
		Button bt_cancle = (Button) mView.findViewById(R.id.bt_cancle);
		bt_confirm.setOnClickListener(this);
		bt_cancle.setOnClickListener(this);

	}

	public void show(View view) {
		WindowManager.LayoutParams param = activity.getWindow()
				.getAttributes();
		// Dimming uses both FLAG_DIM_BEHIND and a window alpha of 0.7. The dismiss listener below
		// resets only the alpha; the flag is cleared in the button handlers.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		param.alpha = 0.7f;
		activity.getWindow().setAttributes(param);
		
		this.setOnDismissListener(() -> {
			WindowManager.LayoutParams params = activity
					.getWindow().getAttributes();
			params.alpha = 1.0f;
			activity.getWindow().setAttributes(params);

		});
		
		this.showAtLocation(view, Gravity.CENTER, 0, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.bt_confirm:
			// 添加标签
			activity.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			// The listener is called without a null check, so it must be set before confirm is
			// pressed. The popup stays open after confirm, and the field is emptied so the next
			// entry starts blank.
			addLabelListener.addLabel(editText.getText().toString());

			editText.setText("");
			break;
		case R.id.bt_cancle:

			activity.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			// 取消操作

			dismiss();
			break;

		}
	}

	private addLabelListener addLabelListener;

	public void setAddLabelListener(AddLabelPopuwindow.addLabelListener listener) {
		this.addLabelListener = listener;
	}

	public interface addLabelListener {
		void addLabel(String label);
	}
}
