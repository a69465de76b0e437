/*
 * Shows a small menu with a single clear-record row at the window's top-right, and closes on an
 * outside touch. Clicking the row calls clearRecordListener.clearRecord without dismissing the
 * popup, so closing it is left to the caller or to an outside touch. The listener is not
 * null-checked and must be set before the row is clicked.
 */
package com.almemex.popuwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.almemex.R;

public class DeleRecordPopuwindow extends PopupWindow {
	
	private View v;
	private Activity activity;
	public DeleRecordPopuwindow(Activity mActivity) {
		this.activity = mActivity;
		
		LayoutInflater mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView = mLayoutInflater.inflate(R.layout.deleterecord_popuwindow, null);
		this.setContentView(mView);

		this.update();

		this.setFocusable(true);
		this.setOutsideTouchable(true);
		ColorDrawable colorDrawable = new ColorDrawable(0x00000fff);
		this.setBackgroundDrawable(colorDrawable);
		

		DisplayMetrics dm = new DisplayMetrics();

		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The width is a fixed fraction of the screen width in pixels, truncated to an int: a
		// 1000-pixel-wide screen gives 453.7037, which becomes 453. The height of 120 is passed as
		// raw pixels and is not run through dp2px.
		float width = dm.widthPixels * 0.4537037f;
		this.setWidth((int) width);
		this.setHeight(120);

		LinearLayout clearrecord = (LinearLayout) mView.findViewById(R.id.clearrecord);
		clearrecord.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearRecordListener.clearRecord();
				
			}
		});
	}

	public void show(View view) {
		v = view;
		// The popup sits at the top-right, pushed down by the anchor's height plus 50 pixels.
		this.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, 0, view.getHeight()+50);
	}
	
	private clearRecordListener clearRecordListener;
	
	public void setClearRecordListener(clearRecordListener clearRecordListener){
		this.clearRecordListener = clearRecordListener;
	}
	
	public interface clearRecordListener{
		void clearRecord();
	}

}
