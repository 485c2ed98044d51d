/*
 * An EditText subclass that adds no behaviour; its only constructor is the one layout inflation
 * uses.
 */
package com.cn.vellarex.ebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The text of a handwritten page. FingerView inserts each written picture into it as its file
 * path, shown as an image; the text itself stays the paths.
 */
public class FingerEditText extends EditText {

	public FingerEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
