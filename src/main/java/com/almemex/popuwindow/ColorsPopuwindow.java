/*
 * Offers a palette of eight colour swatches in a narrow, tall popup that closes on an outside
 * touch. Clicking any swatch reports its index to the ColorSelectListener and dismisses the popup.
 * There are two placements: show pins the popup near the window's bottom-right, and showPopUp
 * centres it horizontally just above the anchor view.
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
import android.widget.PopupWindow;

import com.almemex.R;
import com.almemex.tools.KeyBoardUtil;

public class ColorsPopuwindow extends PopupWindow implements
		OnClickListener {

	private Activity activity;

	public ColorsPopuwindow(Activity mActivity) {
		this.activity = mActivity;

		LayoutInflater mLayoutInflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView = mLayoutInflater.inflate(R.layout.colors_popuwindow, null);
		this.setContentView(mView);

		this.setWidth(KeyBoardUtil.dp2px(activity, 70));
		this.setHeight(KeyBoardUtil.dp2px(activity, 330));

		this.update();

		this.setFocusable(true);
		this.setOutsideTouchable(true);
		// A background drawable is set together with outside-touchable so that touches outside the
		// popup dismiss it.
		ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
		this.setBackgroundDrawable(colorDrawable);

		View black = mView.findViewById(R.id.black);
		View purple = mView.findViewById(R.id.purple);
		View blue = mView.findViewById(R.id.blue);
		View lightblue = mView.findViewById(R.id.lightblue);
		View green = mView.findViewById(R.id.green);
		View yellow = mView.findViewById(R.id.yellow);
		View brown = mView.findViewById(R.id.brown);
		View red = mView.findViewById(R.id.red);

		black.setOnClickListener(this);
		purple.setOnClickListener(this);
		blue.setOnClickListener(this);
		lightblue.setOnClickListener(this);
		green.setOnClickListener(this);
		yellow.setOnClickListener(this);
		brown.setOnClickListener(this);
		red.setOnClickListener(this);

	}

	public void show(View view) {
		// With BOTTOM|RIGHT gravity the offsets count inward from the right and bottom edges. The
		// popup therefore sits the dp2px(72) value in from the right, and the anchor's height plus
		// 50 pixels up from the bottom.
		this.showAtLocation(view, Gravity.BOTTOM | Gravity.RIGHT,
				KeyBoardUtil.dp2px(activity, 72), view.getHeight() + 50);
	}

	public void showPopUp(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);

		// Example: the anchor is at screen position (100, 900) and is 40 wide, and the popup is
		// 180 by 800. Then x = 100 - (180 - 40) / 2 = 30 and y = 900 - 800 = 100, so the popup is
		// centred over the anchor with its bottom edge on the anchor's top.
		this.showAtLocation(view, Gravity.NO_GRAVITY, location[0]
				- (this.getWidth() - view.getWidth()) / 2, location[1]
				- this.getHeight());
	}

	private ColorSelectListener listener;

	public void setColorSelectListener(ColorsPopuwindow.ColorSelectListener listener) {
		this.listener = listener;
	}

	public interface ColorSelectListener {
		void color(int color);
	}

	@Override
	public void onClick(View v) {
		// Indices run in case order, from 0 for black to 7 for red. The listener is called without
		// a null check, so it must be set before a swatch is clicked.
		switch (v.getId()) {
		case R.id.black:
			listener.color(0);
			dismiss();
			break;
		case R.id.purple:
			listener.color(1);
			dismiss();
			break;
		case R.id.blue:
			listener.color(2);
			dismiss();
			break;
		case R.id.lightblue:
			listener.color(3);
			dismiss();
			break;
		case R.id.green:
			listener.color(4);
			dismiss();
			break;
		case R.id.yellow:
			listener.color(5);
			dismiss();
			break;
		case R.id.brown:
			listener.color(6);
			dismiss();
			break;
		case R.id.red:
			listener.color(7);
			dismiss();
			break;


		}

	}

}
