package com.cn.vellarex.ebook.utils;

import android.app.Activity;
import android.view.View;

public class Util {
	
	/**
	 * 调用findViewById查找控件
	 * 注意：请自己转型
	 * eg.(TextView)Util.v(Main.this, R.id.xxx)
	 * @param context Activity
	 * @param id R.id.xxx
	 * @return null or View
	 */
	public static View v (Activity context, int id) {
		// Returns null when the id is not in the current layout.
		return context.findViewById(id);
	}
}
