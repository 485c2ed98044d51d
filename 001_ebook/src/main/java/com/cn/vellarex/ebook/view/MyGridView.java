/*
 * Paints a bookshelf behind the grid items. The left and right cap images are stretched to the
 * centre tile's height, the grid is padded by the cap widths, and these sizes are published to
 * Global. When Global.index is positive and Global.faces is non-empty, the image file at
 * faces[index - 1] is set as the background instead.
 */
package com.cn.vellarex.ebook.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.GridView;

import com.cn.vellarex.ebook.Global;
import com.cn.vellarex.ebook.R;

public class MyGridView extends GridView {
	
	/**
	 * 背景图片
	 * */
	private Bitmap background = BitmapFactory.decodeResource(getResources(),R.drawable.bookshelf_layer_center);
	private Bitmap left = BitmapFactory.decodeResource(getResources(),R.drawable.bookshelf_layer_left);
	private Bitmap right = BitmapFactory.decodeResource(getResources(),R.drawable.bookshelf_layer_right);

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		left=Bitmap.createScaledBitmap(left, left.getWidth(), background.getHeight(), true);
		right=Bitmap.createScaledBitmap(right, right.getWidth(), background.getHeight(), true);
		this.setPadding(left.getWidth(), 0, right.getWidth(), 0);
		Global.backgroundH=background.getHeight();
		Global.leftW=left.getWidth();
		Global.rightW=right.getWidth();
		Global.backgroundW=background.getWidth();
	}
	@Override
	protected void dispatchDraw(Canvas canvas) {
		int top =0;
		if(Global.index>0&&Global.faces!=null&&Global.faces.size()>0){
			Bitmap bp = BitmapFactory.decodeFile(Global.faces.get(Global.index-1));
			BitmapDrawable bd = new BitmapDrawable(bp);
			this.setBackgroundDrawable(bd);
		}else{
			if(getChildCount()>0)
				top = getChildAt(0).getTop();
			int bw = background.getWidth();
			int bh = background.getHeight();
			int width = getWidth();
			int height = getHeight();
			// Rows start at the first child's top, so the shelves scroll with the items. For
			// example, tile height 200 and top -50 draw rows at -50, 150, 350 and so on up to the
			// view height.
			for(int y = top; y<height;y +=bh){
				 canvas.drawBitmap(left, 0, y, null);
				 for(int x=left.getWidth();x<width;x+=bw){
					 canvas.drawBitmap(background, x,y, null);
				 }
				 canvas.drawBitmap(right, width-right.getWidth(), y, null);
			}
		}
		
		// Called after the background is painted, so the items are drawn on top of the shelves.
		super.dispatchDraw(canvas);
	}

}
