/*
 * Custom view that stacks up to eight bitmaps vertically, each stretched to the full width and one
 * eighth of the height. onLayout records the size that onDraw divides, setBitmap stores a bitmap
 * in a slot and asks for a redraw, and empty slots become white bands.
 */
package com.cn.vellarex.ebook.hotspot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 纵向分八段绘制图片的视图
 */
public class ImagesView extends View 
{
	private int width = 0 ;
	private int height = 0 ;
	/**
	 * Slots 0 to 7 are drawn top to bottom, one band each.
	 */
	private Bitmap[] maps = new Bitmap[8] ;
	private Paint paint = null ;
	
	public ImagesView(Context context)
	{
		super(context);
		paint = new Paint();
		paint.setColor( Color.WHITE ) ;
	}

	public ImagesView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint = new Paint();
		paint.setColor( Color.WHITE ) ;
	}

	public ImagesView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		paint = new Paint();
		paint.setColor( Color.WHITE ) ;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas) ;
		// Nothing is drawn until onLayout has recorded a non-zero size.
		if( height == 0 || width == 0 )
			return ;
		
		float mapHeight = (float)(height * 1.0 / 8) ;
		
		int total = 0 ;
		for( int i = 0 ; i < 8 ; i++ )
		{
			Bitmap map = maps[i] ;
			if( map != null )
			{
				int h = map.getHeight();
				int w = map.getWidth();
				// Each axis is scaled separately, so aspect ratio is not kept; a 200x100 bitmap in
				// a 400x800 view is scaled by 2 and 1 to 400x100.
				float scaleWidth = (float)(width * 1.0 / w ) ;
				float scaleHeight = mapHeight / h ; // 图形的比例
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight); // 长和宽放大缩小的比例  
				Bitmap tmp = Bitmap.createBitmap(map, 0, 0, w, h, matrix, true); // 产生缩放后的Bitmap对象 

				canvas.drawBitmap(tmp, 0, total, paint);
				total += tmp.getHeight() ;
			}
			else
			{
				canvas.drawRect( 0 , total , width , total + mapHeight , paint );
				// total is an int, so the float band height is truncated: with height 804 the
				// bands are 100.5 high but total goes 100, 200 and so on.
				total += mapHeight ;
			}
		}
			
	}

	@Override
	protected void onLayout( boolean changed , int left , int top , int right , int bottom )
	{
		super.onLayout( changed , left , top , right , bottom ) ;
		if( changed )
		{
			height = bottom - top ;
			width = right - left ;
			invalidate() ;
		}
	}

	public void setBitmap( Bitmap bitmap , int index )
	{
		// An index outside 0 to 7 is ignored and the given bitmap is not stored.
		if( index > 7 || index < 0 )
			return ;
		// The replaced bitmap is recycled, so a caller must not use it after passing a new one for
		// its slot.
		if( maps[index] != null )
			maps[index].recycle() ;
		
		maps[index] = bitmap ;
		invalidate() ;
	}
}
