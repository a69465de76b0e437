/*
 * Shows a full-width panel at the bottom of the window with two share targets, and closes on an
 * outside touch. Clicking either item calls the matching ShareListener method and then dismisses
 * the panel. The listener is set through SetShareListener and is called without a null check.
 * Dimming the host is left to the caller, which can hook the dismiss.
 */
package com.almemex.popuwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.almemex.R;

public class CommitPictureSharePopuwindow extends PopupWindow implements
		OnClickListener {

	public CommitPictureSharePopuwindow(Activity mActivity) {

		LayoutInflater mLayoutInflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView = mLayoutInflater.inflate(
				R.layout.commitpicture_share_popuwindow, null);
		this.setContentView(mView);

		this.update();

		this.setFocusable(true);
		this.setOutsideTouchable(true);
		ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
		this.setBackgroundDrawable(colorDrawable);

		// Width matches the parent and height wraps the layout content, so the panel spans the
		// window width along the bottom.
		this.setWidth(LayoutParams.MATCH_PARENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		
		LinearLayout share_friend = (LinearLayout) mView
				.findViewById(R.id.commitpicture_share_friend);
		LinearLayout share_friendcircle = (LinearLayout) mView
				.findViewById(R.id.commitpicture_share_friendcircle);
		
		share_friend.setOnClickListener(this);
		share_friendcircle.setOnClickListener(this);

	}

	public void show(View view) {
		this.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.commitpicture_share_friend:
			// The callback runs before dismiss, so any dismiss listener installed by the caller
			// fires only after the share request has been passed on.
			listener.shareFriend();
			this.dismiss();
			break;
		case R.id.commitpicture_share_friendcircle:
			listener.shareFriendCircle();
			this.dismiss();
			break;


		}
	}
	
	
	private ShareListener listener;

	public void SetShareListener(CommitPictureSharePopuwindow.ShareListener listener) {
		this.listener = listener;
	}

	public interface ShareListener {
		void shareFriend();
		void shareFriendCircle();
	}

}
