/*
 * Bottom popup built from the alert_dialog layout, with three buttons that all share the caller's
 * click listener, so the caller tells them apart by view id. It spans the full width, wraps its
 * height, animates with the AnimBottom style and sits on a translucent black background.
 */
package com.cn.vellarex.ebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

/**
 * 底部弹出框
 * 
 */
public class SelectPicPopupWindow extends PopupWindow {

	private Button btn_from_sdcard, btn_from_photo, btn_cancel;
	private View mMenuView;

	/**
	 * Suppresses the deprecation warning raised by FILL_PARENT, which sets the width.
	 */
	@SuppressWarnings("deprecation")
	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.alert_dialog, null);

		btn_from_sdcard = (Button) mMenuView.findViewById(R.id.btn_from_sdcard);
		btn_from_photo = (Button) mMenuView.findViewById(R.id.btn_from_photo);
		btn_cancel = (Button) mMenuView.findViewById(R.id.btn_alt_cancel);
		// 取消按钮
		btn_cancel.setOnClickListener(itemsOnClick);
		// 设置按钮监听
		btn_from_photo.setOnClickListener(itemsOnClick);
		// Nothing in this class dismisses the popup on a click; that is left to the shared
		// listener.
		btn_from_sdcard.setOnClickListener(itemsOnClick);
		// 设置SelectPicPopupWindow的View
		this.setContentView(mMenuView);
		// 设置SelectPicPopupWindow弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		// 设置SelectPicPopupWindow弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置SelectPicPopupWindow弹出窗体可点击
		this.setFocusable(true);
		// 设置SelectPicPopupWindow弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimBottom);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// 设置SelectPicPopupWindow弹出窗体的背景
		this.setBackgroundDrawable(dw);

	}

}
