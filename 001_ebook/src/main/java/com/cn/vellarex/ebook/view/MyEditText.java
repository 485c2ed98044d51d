/*
 * Draws an EditText as ruled paper: a background colour set through setColor, then one horizontal
 * line per text line, with the text drawn over them.
 */
package com.cn.vellarex.ebook.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

public class MyEditText extends EditText{
	private Paint linePaint=new Paint();
	private int paperColor;
	private float margin;
	
	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	protected void onDraw(Canvas canvas) {
		canvas.drawColor(paperColor);
		int rect1 = this.getLineCount();
		int rect2 = this.getHeight();
		int rect3 = this.getLineHeight();
		// Lines cover the larger of the text's line count and what fits in the view. For example,
		// height 400 and line height 40 give 11 lines, while 15 text lines give 15.
		int rect4 = rect2/rect3 + 1;
		int lineCount = (rect1 >= rect4) ? rect1 : rect4;
		int baseLine = this.getCompoundPaddingTop();
		canvas.drawLine(0, baseLine, this.getRight(), baseLine, linePaint);
		for (int i = 0; i < lineCount; i++) {
			baseLine += rect3;
			canvas.drawLine(0, baseLine, this.getRight(), baseLine, linePaint);
			canvas.save();
		}
		this.setPadding((int) margin + 10, 0, 0, 0);
		super.onDraw(canvas);
		canvas.restore();
	}
	
	public void setColor(int color) {
		this.paperColor = color;
	}

}
