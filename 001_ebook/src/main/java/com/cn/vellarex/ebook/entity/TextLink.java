/*
 * Represents a tag marker that draws a 72-unit icon at an anchor point with a short text label
 * beside it. It also hit-tests that icon box and writes the anchor, text, text size and color as
 * markup. setmPaint must run before draw, because mPaint is created there. Text must be set before
 * draw uses it. As with other shapes, store turns a new tag's screen coordinates into page
 * coordinates once, and draw maps saved ones back.
 */
package com.cn.vellarex.ebook.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.utils.NoteUtils;

import java.io.FileWriter;
import java.io.IOException;

/**
 * 文本链接
 */
public class TextLink extends Shape {
	/**
	 * Anchor of the tag: the icon's left edge and its vertical center.
	 */
	private float x;
	private float y;
	private float sx;
	private float sy;
	private float ex;
	private float ey;
	private float tmpX;
	private float tmpY;
	private String text;
	private Context mContext;
	private Bitmap bitmap;
	private float endx;
	private float endy;

	@Override
	public int getmStyle() {
		return NoteUtils.Tag;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * 设置起点坐标并加载标记图片
	 * 
	 * @param startX
	 *            起点的X坐标
	 * @param startY
	 *            起点的Y坐标
	 */
	public TextLink(Context c, float startX, float startY) {
		x = startX;
		y = startY;
		mContext = c;
		bitmap = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.note_tag2);
		// The icon is fixed at 72 by 72 pixels here; draw replaces it with a copy scaled by the
		// matrix for saved tags.
		bitmap = Bitmap.createScaledBitmap(bitmap, 72, 72, true);
	}

	public TextLink(Context c) {
		mContext = c;
		bitmap = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.note_tag2);
		// This constructor leaves x and y at 0 until they are set some other way.
		bitmap = Bitmap.createScaledBitmap(bitmap, 72, 72, true);
	}

	@Override
	public void draw(Canvas mCanvas, float[] matrix) {
		// w is the icon size and d half of it, so the icon is centred vertically on the anchor.
		float w = 72;
		float padding = 10;
		float startX = x;
		float startY = y;
		if (!isNew) {
			startX = x * matrix[0] + matrix[2];
			startY = y * matrix[4] + matrix[5];
			w *= matrix[0];
			padding *= matrix[0];

			// Saved tags get a text size of mPenWidth times the x scale; new tags keep whatever
			// size mPaint already has.
			mPaint.setTextSize(mPenWidth * matrix[0]);
			bitmap = Bitmap.createScaledBitmap(bitmap, (int) (72 * matrix[0]),
					(int) (72 * matrix[4]), true);

		}
		float d = w / 2;
		if (isChecked) {
			LinearGradient mShader = new LinearGradient(startX, startY - d,
					startX + w, startY + d, mColor, Color.YELLOW, Shader.TileMode.CLAMP);
			mPaint.setShader(mShader);
		}
		mCanvas.drawBitmap(bitmap, startX, startY - d, mPaint);
		// Labels longer than four characters are cut to three plus "...", so "hello" shows as
		// "hel...".
		String s = text.length() > 4 ? text.substring(0, 3) + "..." : text;
		// The shader is removed before the text, so only the icon shows the selection gradient.
		mPaint.setShader(null);
		mCanvas.drawText(s, startX + padding, startY, mPaint);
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
	public boolean isSelected(float x, float y, float[] matrix) {
		// Unlike the other shapes, this test leaves isChecked unchanged; for an anchor of (20,
		// 100) it accepts x from 20 to 92 and y from 64 to 136.
		boolean isSelect = false;
		float w = 72;
		if (!isNew) {
			x = (x - matrix[2]) / matrix[0];
			y = (y - matrix[5]) / matrix[4];
		}
		float d = w / 2;
		isSelect = (x >= this.x && x <= this.x + w && y >= this.y - d && y <= this.y
				+ d);
		return isSelect;
	}

	/**
	 * 设置画笔
	 * 
	 * @param penSize
	 *            宽度
	 * @param color
	 *            颜色
	 */
	public void setmPaint(float penSize, int color) {
		mColor = color;
		mPenWidth = penSize;
		// The paint keeps default style, and its stroke width is mPenWidth, which draw also uses
		// as the text size.
		mPaint = new Paint();
		mPaint.setColor(color);
		mPaint.setStrokeWidth(mPenWidth);
	}

	/**
	 * 将信息写入文件
	 */
	public void store(FileWriter mWriter, float[] matrix) throws IOException {
		// 记录开始点
		if (isNew) {
			// The anchor is converted to page units once, for example screen y 210 at scale 2 and
			// offset 10 becomes 100.
			x = (x - matrix[2]) / matrix[0];
			y = (y - matrix[5]) / matrix[4];
			isNew = false;
		}

		mWriter.append("<flag>" + getFlag() + "</flag>");
		mWriter.append("<text>");
		// Coordinates are truncated to int, so 20.7 is written as 20, giving a form like "<20 100>
		// note".
		mWriter.append("<" + (int) x + " " + (int) y + ">" + " " + getText());
		mWriter.append(" </text>");
		mWriter.append("<size>" + mPenWidth + "</size>");
		mWriter.append("<color>" + getColor() + "</color>\n");

	}
}
