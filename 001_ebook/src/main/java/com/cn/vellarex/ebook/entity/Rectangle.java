/*
 * Represents a rectangle annotation defined by two opposite corners. draw shows it, mapping saved
 * page coordinates to the screen through the matrix. isSelected hit-tests a touch against the
 * normalised box. store converts a new rectangle's corners once and writes its flag, corners and
 * color as markup. setmPaint must run before draw or setChecked, since mPaint is created there.
 */
package com.cn.vellarex.ebook.entity;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;

import com.cn.vellarex.ebook.utils.NoteUtils;

import java.io.FileWriter;
import java.io.IOException;

/**
 * 矩形
 */
public class Rectangle extends Shape {
	/**
	 * Either pair of opposite corners works, because isSelected normalises them with min and max.
	 * The PointF setters keep the caller's object, and store rewrites its fields in place.
	 */
	private PointF start; // 开始坐标
	private PointF end; // 结束坐标

	@Override
	public int getmStyle() {
		return NoteUtils.Rect;
	}

	public PointF getStartPoint() {
		return start;
	}

	public PointF getEndPoint() {
		return end;
	}

	public Rectangle() {
	}

	/**
	 * 构造函数
	 * 
	 * @param start
	 *            开始坐标
	 * @param end
	 *            结束坐标
	 */
	public Rectangle(PointF start, PointF end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * 构造函数
	 * 
	 * @param startX
	 *            x1
	 * @param startY
	 *            y1
	 * @param endX
	 *            x2
	 * @param endY
	 *            y2
	 */
	public Rectangle(float startX, float startY, float endX, float endY) {
		start = new PointF();
		start.x = startX;
		start.y = startY;
		end = new PointF();
		end.x = endX;
		end.y = endY;
	}

	/**
	 * 设置开始坐标
	 * 
	 * @param x
	 *            x1
	 * @param y
	 *            y1
	 */
	public void setStartPoint(float x, float y) {
		start = new PointF();
		start.x = x;
		start.y = y;
	}

	/**
	 * 设置开始坐标
	 * 
	 * @param startPoint
	 *            开始坐标
	 */
	public void setStartPoint(PointF startPoint) {
		this.start = startPoint;
	}

	/**
	 * 设置结束坐标
	 * 
	 * @param x
	 *            x2
	 * @param y
	 *            y2
	 */
	public void setEndPoint(float x, float y) {
		end = new PointF();
		end.x = x;
		end.y = y;
	}

	/**
	 * 设置结束坐标
	 * 
	 * @param endPoint
	 *            结束坐标
	 */
	public void setEndPoint(PointF endPoint) {
		this.end = endPoint;
	}

	/**
	 * 绘制矩形
	 * 
	 * @param canvas
	 *            画布
	 */
	@Override
	public void draw(Canvas canvas, float[] matrix) {
		System.out.println("rect");
		float startX = start.x;
		float startY = start.y;
		float endX = end.x;
		float endY = end.y;
		// Only saved rectangles are mapped. A new one is still in screen coordinates, for example
		// page x 20 at scale 2 and offset 10 draws at 50.
		if (!isNew) {
			startX = start.x * matrix[0] + matrix[2];
			endX = end.x * matrix[0] + matrix[2];
			startY = start.y * matrix[4] + matrix[5];
			endY = end.y * matrix[4] + matrix[5];
		}
		// The gradient stays on mPaint after drawing until setChecked resets it.
		if (isChecked) {
			LinearGradient mShader = new LinearGradient(startX, startY + 2,
					endX, endY + 2, mColor, Color.YELLOW, Shader.TileMode.CLAMP);
			mPaint.setShader(mShader);
		}
		canvas.drawRect(startX, startY, endX, endY, mPaint);
	}

	/**
	 * 获取Paint
	 * 
	 * @return paint
	 */
	public Paint getmPaint() {
		return mPaint;
	}

	/**
	 * 设置画笔
	 * 
	 * @param size
	 *            宽度
	 * @param rgb
	 *            颜色
	 */
	public void setmPaint(float size, int rgb) {
		// FILL style means draw paints a solid rectangle, not an outline.
		paintChooser(Paint.Style.FILL, Paint.Cap.ROUND, size, rgb);
	}

	/**
	 * 判断是否选中目标
	 * 
	 * @param x
	 *            当前点击的X坐标
	 * @param y
	 *            当前点击的Y坐标
	 * @return
	 */
	@Override
	public boolean isSelected(float x, float y, float[] matrix) {
		// The touch is converted to page units for saved rectangles before the box test, and the
		// result also sets or clears isChecked.
		if (!isNew) {
			x = (x - matrix[2]) / matrix[0];
			y = (y - matrix[5]) / matrix[4];
		}
		float l = Math.min(start.x, end.x);
		float t = Math.min(start.y, end.y);
		float r = Math.max(start.x, end.x);
		float b = Math.max(start.y, end.y);
		if (x >= l && x <= r && y >= t && y <= b) {
			isChecked = true;
			return true;
		} else {
			isChecked = false;
			return false;
		}
	}

	@Override
	/**
	 * 将信息写入文件
	 */
	public void store(FileWriter mWriter, float[] matrix) throws IOException {
		mWriter.append("<flag>" + getFlag() + "</flag>");
		mWriter.append("<rect>");
		// For a new rectangle, each corner has the offset subtracted and is divided by matrix[0],
		// once only, because isNew is cleared right after.
		if (isNew) {
			start.x = (start.x - matrix[2]) / matrix[0];
			start.y = (start.y - matrix[5]) / matrix[0];
		}
		if (isNew) {
			end.x = (end.x - matrix[2]) / matrix[0];
			end.y = (end.y - matrix[5]) / matrix[0];
		}
		isNew = false;
		// Corners are written as a bracketed list, start x, start y, end x, end y.
		mWriter.append("[" + start.x + "," + start.y + "," + end.x + ","
				+ end.y + "]");
		mWriter.append("<color>" + getColor() + "</color>");
		mWriter.append("</rect>\n");

	}
}
