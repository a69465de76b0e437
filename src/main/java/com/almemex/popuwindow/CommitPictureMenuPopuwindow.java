/*
 * Shows a small two-row menu at the top-right of the window: one row opens a share panel and the
 * other a delete confirmation. Both child popups are built once in the constructor with this menu
 * as their listener, and the menu forwards their callbacks unchanged to its own ShareListener and
 * deleteListener. Choosing a row dismisses the menu, shows the child, dims the activity to alpha
 * 0.7 and installs a dismiss listener on the child that restores full alpha. The forwarding
 * targets are called without null checks, so both must be set before the children can report.
 */
package com.almemex.popuwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.almemex.R;
import com.almemex.tools.KeyBoardUtil;

public class CommitPictureMenuPopuwindow extends PopupWindow implements
		OnClickListener, CommitPictureSharePopuwindow.ShareListener, DeleteWritePopuwindow.DeleteListener {

	private Activity activity;
	private View v;
	private final LinearLayout ll_commitpicture_share;
	private final LinearLayout commitpicture_delete;
	private final CommitPictureSharePopuwindow sharePopuwindow;
	private final DeleteWritePopuwindow deleteWritePopuwindow;

	public CommitPictureMenuPopuwindow(Activity mActivity) {
		this.activity = mActivity;

		LayoutInflater mLayoutInflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView = mLayoutInflater.inflate(
				R.layout.commitpicture_menu_popuwindow, null);
		this.setContentView(mView);

		this.update();

		this.setFocusable(true);
		this.setOutsideTouchable(true);
		ColorDrawable colorDrawable = new ColorDrawable(0x00000fff);
		this.setBackgroundDrawable(colorDrawable);

		this.setWidth(KeyBoardUtil.dp2px(activity, 150));
		this.setHeight(KeyBoardUtil.dp2px(activity, 85));
		ll_commitpicture_share = (LinearLayout) mView
				.findViewById(R.id.ll_commitpicture_share);
		ll_commitpicture_share.setOnClickListener(this);


		commitpicture_delete = (LinearLayout) mView
				.findViewById(R.id.commitpicture_delete);
		commitpicture_delete.setOnClickListener(this);
		
		// Each child is created once and reused on every click. Registering this menu as their
		// listener is what sends their callbacks through shareFriend, shareFriendCircle and delete
		// below.
		sharePopuwindow = new CommitPictureSharePopuwindow(activity);
		sharePopuwindow.SetShareListener(this);
		
		

		deleteWritePopuwindow = new DeleteWritePopuwindow(activity);
		deleteWritePopuwindow.SetDeleteListener(this);

	}

	public void show(View view) {
		v = view;
		// The menu sits at the window's top-right, pushed down by the anchor's height plus 30
		// pixels.
		this.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, 0,
				view.getHeight() + 30);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_commitpicture_share:

			dismiss();

			// The share panel is anchored to the activity's view with id commitpicture_activity.
			// Its dismiss listener is replaced on each click and only runs when the panel closes.
			sharePopuwindow
					.show(activity.findViewById(R.id.commitpicture_activity));
			WindowManager.LayoutParams params = activity.getWindow()
					.getAttributes();
			params.alpha = 0.7f;
			activity.getWindow().setAttributes(params);

			sharePopuwindow.setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss() {
					WindowManager.LayoutParams params = activity
							.getWindow().getAttributes();
					params.alpha = 1.0f;
					activity.getWindow().setAttributes(params);
				}
			});
			break;

		case R.id.commitpicture_delete:
			dismiss();
			
			// The delete popup is anchored to the delete row of this menu, which has just been
			// dismissed.
			deleteWritePopuwindow.show(commitpicture_delete);
			
			WindowManager.LayoutParams param = activity
					.getWindow().getAttributes();
			param.alpha = 0.7f;
			activity.getWindow().setAttributes(param);
			deleteWritePopuwindow.setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss() {
					WindowManager.LayoutParams params = activity
							.getWindow().getAttributes();
					params.alpha = 1.0f;
					activity.getWindow().setAttributes(params);
				}
			});
			break;


		}
	}

	@Override
	public void shareFriend() {
		listener.shareFriend();
	}

	@Override
	public void shareFriendCircle() {
		listener.shareFriendCircle();
	}
	
	private deleteListener deleteListener;
	public void setdeleteListener(CommitPictureMenuPopuwindow.deleteListener listener) {
		this.deleteListener = listener;
	}

	public interface deleteListener {
		void delete();
	}
	
	
	@Override
	public void delete() {
		deleteListener.delete();
	}


	private ShareListener listener;

	public void SetShareListener(CommitPictureMenuPopuwindow.ShareListener listener) {
		this.listener = listener;
	}

	public interface ShareListener {
		void shareFriend();
		void shareFriendCircle();
	}


}
