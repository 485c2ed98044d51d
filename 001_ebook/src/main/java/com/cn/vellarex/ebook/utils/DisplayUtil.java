/*
 * Converts density-independent sizes to pixels for views sized in code.
 */
package com.cn.vellarex.ebook.utils;

import android.content.Context;

public class DisplayUtil {

	/**
	 * dp to pixels at the screen's density, rounded: 10 dp at density 1.5 gives 15 px.
	 */
	public static int dp2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
}
