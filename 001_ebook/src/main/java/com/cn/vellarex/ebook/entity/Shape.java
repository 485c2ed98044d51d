package com.cn.vellarex.ebook.entity;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.FileWriter;
import java.io.IOException;

/**
 * 可画图形的父类
 */
public abstract class Shape {
	/** 该图形是否已被选中 */
	public boolean isChecked = false;
	public int mStyle;
	/**
	 * While true, coordinates are in screen space. Once store() has run they are in page space and
	 * are mapped through the matrix for drawing and hit tests.
	 */
	protected boolean isNew = true;
	protected int mColor;
	protected float mPenWidth;
	protected String flag;
	/**
	 * Stays null until paintChooser or a subclass setmPaint runs. setColor and setChecked use it
	 * without a check.
	 */
	public Paint mPaint;

	public float getmPenWidth() {
		return mPenWidth;
	}

	public void setmPenWidth(float mPenWidth) {
		this.mPenWidth = mPenWidth;
		if (mPaint != null)
			mPaint.setStrokeWidth(mPenWidth);
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	/**
	 * 获取颜色
	 * 
	 * @return 颜色
	 */
	public int getColor() {
		return mColor;
	}

	/**
	 * 设置颜色
	 * 
	 * @param color
	 *            颜色
	 */
	public void setColor(int color) {
		mPaint.setColor(color);
		this.mColor = color;
	}

	public abstract int getmStyle();

	/**
	 * 判断是否选中目标
	 * 
	 * @param x
	 *            当前点击的X坐标
	 * @param y
	 *            当前点击的Y坐标
	 * @return
	 */
	public abstract boolean isSelected(float x, float y, float[] matrix);

	/**
	 * 绘制对象
	 * 
	 * @param canvas
	 *            画布
	 */
	public abstract void draw(Canvas canvas, float[] matrix);

	/**
	 * 将信息写入文件
	 * 
	 * @param writer
	 *            流
	 * @throws IOException
	 *             IO异常
	 */
	public abstract void store(FileWriter writer, float[] matrix)
			throws IOException;

	/**
	 * 是否被选中
	 * 
	 * @return boolean
	 */
	public boolean isChecked() {
		return isChecked;
	}

	/**
	 * 设置是否被选中，并清除画笔的渐变效果
	 * 
	 * @param isChecked
	 *            boolean
	 */
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
		// Removes the gradient that draw() adds while the shape is checked.
		mPaint.setShader(null);
	}

	/**
	 * 初始化画笔
	 * 
	 * @param style
	 *            笔模式
	 * @param cap
	 *            帽模式
	 * @param size
	 *            宽度
	 * @param rgb
	 *            颜色
	 */
	public void paintChooser(Paint.Style style, Paint.Cap cap, float size, int rgb) {
		mPenWidth = size;
		mColor = rgb;
		// A fresh Paint is built, so any earlier shader or text size is dropped.
		mPaint = new Paint();
		mPaint.setColor(rgb);
		mPaint.setAntiAlias(true); // 抗锯齿
		mPaint.setDither(false); // 防抖动
		// 设置笔模式
		mPaint.setStyle(style);
		// 设置连接部分的显示效果，Join.ROUND为圆角
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		// 设置帽模式
		mPaint.setStrokeCap(cap);
		// 线条宽度
		mPaint.setStrokeWidth(size);
	}

}
