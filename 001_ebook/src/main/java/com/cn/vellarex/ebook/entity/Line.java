/*
 * Straight segment between two PointF ends, drawn, hit-tested and stored with an offset array.
 * While isNew is set, the ends are used as given. store converts them in place by undoing the
 * offsets and clears isNew, after which draw and isSelected map through the offsets. isSelected
 * also sets isChecked, which makes draw use a gradient.
 */
package com.cn.vellarex.ebook.entity;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;

import com.cn.vellarex.ebook.utils.NoteUtils;

import java.io.FileWriter;
import java.io.IOException;

/**
 * 线，可以在画板中绘制出一条直线，通过点和线有关系由两个点成一线。
 * @1、知道起始点坐标和结束点坐标
 * @2、宽度由mPenWidth决定
 * @3、颜色由color来决定。
 */
public class Line  extends Shape{
	/**
	 * Held by reference: the PointF constructor and setters keep the caller's objects, and store
	 * changes their x and y in place.
	 */
	private PointF start;
	private PointF end;
	
	@Override
	public int getmStyle() {
		return NoteUtils.Line;
	}

	@Override
	public boolean isNew() {
		return isNew;
	}

	@Override
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public PointF getStartPoint() {
		return start;
	}
	public PointF getEndPoint() {
		return end;
	}
	public Line() {
		super();
	}
	public Line(PointF start, PointF end) {
		super();
		this.start = start;
		this.end = end;
	}
	public Line(float startx,float starty,float endx,float endy) {
		super();
		this.start = new PointF();
		this.start.x = startx;
		this.start.y = starty;
		this.end = new PointF();
		this.end.x = endx;
		this.end.y = endy;
	}
	public void setStartPoint(float startx,float starty) {
		this.start = new PointF();
		this.start.x = startx;
		this.start.y = starty;
	}
	public void setStartPoint(PointF startPoint) {
		this.start = startPoint;
	}
	public void setEndPoint(float endx,float endy) {
		this.end = new PointF();
		this.end.x = endx;
		this.end.y = endy;
	}
	public void setEndPoint(PointF endPoint) {
		this.end = endPoint;
	}
	
	@Override
	public void draw(Canvas canvas,float[] mOffsets) {
		float sx = start.x;
		float sy = start.y;
		float ex = end.x;
		float ey = end.y;
		if (!isNew) {
			sx = start.x * mOffsets[0]+ mOffsets[2];
			ex = end.x * mOffsets[0]+ mOffsets[2];
			sy = start.y * mOffsets[4]+ mOffsets[5];
			ey = end.y * mOffsets[4]+ mOffsets[5];
		}
		if (isChecked) {
			//渐变色，绘制选中效果。
			Shader mShader = new LinearGradient(sx, sy +2, ex, ey +2, mColor, 0xFFFFFF00, Shader.TileMode.CLAMP);
			mPaint.setShader(mShader);
		}
		canvas.drawLine(sx, sy, ex, ey, mPaint);
	}
	/**
	 * Triangle test: the point counts as on the line when the sum of its distances to both ends
	 * exceeds the segment length by at most 5. Example: ends (0,0) and (10,0), point (5,3):
	 * 5.83+5.83−10≈1.66, selected; at (5,6) the excess is about 5.62, not selected.
	 */
	@Override
	public boolean isSelected(float ex, float ey,float[] m) {
		boolean isSelected = false;
		double allow = 5;
		if (!isNew) {
			ex = (ex - m[2])/m[0];
			ey = (ey - m[5])/m[4];
		}
		double pointDis = Math.sqrt(Math.pow(end.y - ey, 2) + Math.pow(end.x - ex, 2)) + Math.sqrt(Math.pow(start.y - ey, 2) + Math.pow(start.x - ex, 2));
		double lineDis = Math.sqrt(Math.pow(end.y - start.y, 2) + Math.pow(start.x - end.x, 2));
		
		
		lineDis = Math.abs(lineDis - pointDis);
		if (lineDis <= allow) {
			isSelected = true;
			isChecked = true;
		}else{
			isSelected = false;
			isChecked = false;
		}
		return isSelected;
	}
	
	public Paint getmPaint() {
		return mPaint;
	}
	public void setmPaint(float mPenWidth, int StructObColor) {
		this.paintChooser(Paint.Style.STROKE, Paint.Cap.ROUND, mPenWidth, StructObColor);
	}
	@Override
	public void store(FileWriter writer,float[] mRateOffsets) throws IOException {
		writer.append("<flag>" + getFlag() + "</flag>");
		writer.append("<line>");
		
		if (isNew) {
			start.x = (start.x - mRateOffsets[2])/mRateOffsets[0];
			start.y = (start.y - mRateOffsets[5])/mRateOffsets[4];
		}
		writer.append("<" + (int)start.x + " " + (int)start.y+"> ");
		
		if (isNew) {
			end.x = (end.x - mRateOffsets[2])/mRateOffsets[0];
			end.y = (end.y - mRateOffsets[5])/mRateOffsets[4];
		}
		// Cleared only after both ends are converted, so draw applies the offsets from the next
		// call on.
		isNew = false;
		writer.append("<" + (int)end.x + " " + (int)end.y+"> ");
		writer.append("</line>");
		writer.append("<size>" + mPenWidth + "</size>");
		writer.append("<color>" + getColor() + "</color>\n");
	}
}
