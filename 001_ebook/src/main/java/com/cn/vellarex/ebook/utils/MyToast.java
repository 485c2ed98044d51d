/*
 * Builds a toast whose view is a horizontal LinearLayout holding one TextView. The setters style
 * the layout, the text or the toast itself. show() attaches the text, centres it and displays it.
 */
package com.cn.vellarex.ebook.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MyToast {

	private Toast toast;
	private LinearLayout linearLayout;
	private TextView mTv;
	private ImageView imageView;

	public MyToast(Context context) {
		toast = new Toast(context);
		linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);

		mTv = new TextView(context);

	}
	
	public void setBackground(int resid) {
		linearLayout.setBackgroundResource(resid);
	}
	
	public void setBackgroundColor(int color) {
		linearLayout.setBackgroundColor(color);
	}

	public void setText(String str) {
		mTv.setText(str);
	}
	
	public void setTextSize(int size) {
		mTv.setTextSize(size);
	}

	public void setTextColor(int color) {
		mTv.setTextColor(color);
	}
	
	public void setGravity(int gravity, int xOff, int yOff) {
		toast.setGravity(gravity, xOff, yOff);
	}

	public void setDuration(int duration) {
		toast.setDuration(duration);
	}

	public void show() {
		// The parent check keeps a repeated show() from adding the same TextView twice, which
		// addView would reject because the view already has a parent.
		if (mTv.getParent() == null) linearLayout.addView(mTv);
		linearLayout.setGravity(Gravity.CENTER);
		toast.setView(linearLayout);
		toast.show();

	}
}
