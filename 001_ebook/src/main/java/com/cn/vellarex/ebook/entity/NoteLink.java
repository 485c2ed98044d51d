/*
 * Models a rectangular link on a page that, when activated, opens a web address, opens a file, or
 * asks the reader to jump inside the document. Its box is held in mPoints and set through
 * setmPoints. Its target comes from a constructor, a setter or parseUrl. setmPaint must run before
 * draw, setChecked or action, because mPaint only exists after paintChooser. draw, isSelected and
 * store share the isNew flag. A new link keeps screen coordinates, and store turns them into page
 * coordinates once, which draw then maps back through the matrix.
 */
package com.cn.vellarex.ebook.entity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.file.FileUtil;
import com.cn.vellarex.ebook.read.ReadActivity;
import com.cn.vellarex.ebook.utils.NoteUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class NoteLink extends Shape {

	/**
	 * mType selects the branch taken in action and in store; TYPE_BOOK has no branch in action and
	 * writes no content element in store.
	 */
	public static final int TYPE_HTTP = 0;
	public static final int TYPE_FILE = 1;

	public static final int TYPE_BOOK = 2;
	public static final int TYPE_SELF = 3;

	private String mURL;
	private int mType;
	private String mTitle;
	/**
	 * The defaults 5 and 6 stay in place unless a constructor, parseUrl or a setter replaces them;
	 * action sends them as arg2 and arg1 of the in-page jump message.
	 */
	private int mPageNum = 5;
	private int mPageType = 6;
	private Context mContext;
	private Handler mNoteHandler;
	/**
	 * Holds start x, start y, end x and end y; only setmPoints creates it, so it must be called
	 * before draw or isSelected, and store writes nothing while it is null.
	 */
	private float[] mPoints;

	@Override
	public int getmStyle() {
		return NoteUtils.Link;
	}

	public NoteLink(Context context) {
		mContext = context;
	}

	public NoteLink(Context context, int pageType, int pageNum, int type) {
		mContext = context;
		this.mPageNum = pageNum;
		this.mPageType = pageType;
		this.mType = type;
	}

	public NoteLink(Context context, String mURL, int iType) {
		this.mURL = mURL;
		this.mType = iType;
		mContext = context;
	}

	/**
	 * The same string is parsed as the intent URI and wrapped in a File to look up the MIME type;
	 * FLAG_ACTIVITY_NEW_TASK lets startActivity work from a Context that is not an Activity.
	 */
	private Intent getOpenFileIntent(String path) { // *定义显示文件方法*
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(path);
		String type = FileUtil.getMIMEType(new File(path));
		intent.setDataAndType(uri, type);
		return intent;
	}

	/**
	 * Returns null for a null or empty url, which action checks before starting anything.
	 */
	private Intent getStartBrowserIntent(String url) {
		if (url != null && url.length() > 0) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			return intent;
		} else {
			return null;
		}
	}

	public void action(Handler handler) {
		if (this.mType == NoteLink.TYPE_HTTP) {
			Intent intent = getStartBrowserIntent(this.mURL);
			// A link with no address opens nothing.
			if (intent != null)
				mContext.startActivity(intent);
		} else if (this.mType == NoteLink.TYPE_FILE) {
			Intent intent = getOpenFileIntent(this.mURL);
			mContext.startActivity(intent);

		} else if (this.mType == NoteLink.TYPE_SELF) {
			// The handler is kept, so getmNoteHandler returns it after an in-page jump; the
			// message carries page type in arg1 and page number in arg2.
			mNoteHandler = handler;
			// 页内跳转消息
			Message msg = mNoteHandler
					.obtainMessage(ReadActivity.INNERLINK);
			msg.arg1 = this.mPageType;
			msg.arg2 = this.mPageNum;
			msg.sendToTarget();
		}
		// Runs for every type, which clears the checked state and any gradient shader on mPaint
		// after the link is used.
		setChecked(false);
	}

	public Handler getmNoteHandler() {
		return mNoteHandler;
	}

	public int getmPageNum() {
		return mPageNum;
	}

	public int getmPageType() {
		return mPageType;
	}

	public String getmTitle() {
		return mTitle;
	}

	public int getmType() {
		return mType;
	}

	public String getmURL() {
		return mURL;
	}

	public void parseUrl(String url, int pagetype, int pagenum) {
		if (url != null && !url.equals("")) {
			// Any address but a file one (https, ftp, ...) is opened by the browser intent.
			if (!url.startsWith("file:///")) {
				mURL = url;
				mType = NoteLink.TYPE_HTTP;
			} else {
				mURL = url;
				mType = NoteLink.TYPE_FILE;
			}
		} else {
			mType = NoteLink.TYPE_SELF;
			mPageNum = pagenum;
			mPageType = pagetype;
		}
	}

	public void setmNoteHandler(Handler mNoteHandler) {
		this.mNoteHandler = mNoteHandler;
	}

	public void setmPageNum(int mPageNum) {
		this.mPageNum = mPageNum;
	}

	public void setmPageType(int mPageType) {
		this.mPageType = mPageType;
	}

	public void setmTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public void setmType(int mType) {
		this.mType = mType;
	}

	public void setmURL(String mURL) {
		this.mURL = mURL;
	}

	@Override
	public void draw(Canvas mCanvas, float[] matrix) {
		float startX = mPoints[0];
		float startY = mPoints[1];
		float endX = mPoints[2];
		float endY = mPoints[3];
		// The tag bitmap is drawn with its left edge moveX inside the right border and its top on
		// startY; at scale 2 the inset becomes 50 pixels.
		float moveX = 25;
		Bitmap bitmap = BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.note_link_tag);
		if (!isNew) {
			// Saved links are mapped from page to screen; with scale 2 and offset 10, page x 20
			// becomes 20*2+10 = 50.
			startX = startX * matrix[0] + matrix[2];
			endX = endX * matrix[0] + matrix[2];
			startY = startY * matrix[4] + matrix[5];
			endY = endY * matrix[4] + matrix[5];

			moveX *= matrix[0];

			int w = (int) (bitmap.getWidth() * matrix[0]);
			int h = (int) (bitmap.getHeight() * matrix[4]);
			bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
		}
		mCanvas.drawBitmap(bitmap, endX - moveX, startY, mPaint);

		// The outline is drawn first with a 2-pixel stroke, then the same box is filled. The
		// shader, set only when checked, applies to the fill and stays on mPaint until setChecked
		// clears it.
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2);
		mPaint.setColor(mColor);
		mCanvas.drawRect(startX, startY, endX, endY, mPaint);

		if (isChecked) {
			LinearGradient mShader = new LinearGradient(startX, startY + 2,
					endX, endY + 2, mColor, Color.YELLOW, Shader.TileMode.CLAMP);
			mPaint.setShader(mShader);
		}
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setStrokeWidth(mPenWidth);
		mPaint.setColor(0x20FFFF00);
		mCanvas.drawRect(startX, startY, endX, endY, mPaint);
	}

	/**
	 * A new array is made on each call, so earlier references to the old points are not changed.
	 */
	public void setmPoints(float fStartX, float fStartY, float fEndX,
			float fEndY) {
		mPoints = new float[4];

		mPoints[0] = fStartX;
		mPoints[1] = fStartY;
		mPoints[2] = fEndX;
		mPoints[3] = fEndY;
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
		// The touch point is turned back into page units for saved links. min and max let a box
		// dragged in any direction test the same way. As a side effect, isChecked is set or
		// cleared.
		if (!isNew) {
			x = (x - matrix[2]) / matrix[0];
			y = (y - matrix[5]) / matrix[4];
		}
		float l = Math.min(mPoints[0], mPoints[2]);
		float t = Math.min(mPoints[1], mPoints[3]);
		float r = Math.max(mPoints[0], mPoints[2]);
		float b = Math.max(mPoints[1], mPoints[3]);
		if (x >= l && x <= r && y >= t && y <= b) {
			isChecked = true;
			return true;
		} else {
			isChecked = false;
			return false;
		}
	}

	public void setmPaint(float penSize, int color) {
		mColor = color;
		mPenWidth = penSize;
		paintChooser(Paint.Style.STROKE, Paint.Cap.ROUND, penSize, color);
	}

	@Override
	public void store(FileWriter mWriter, float[] matrix) throws IOException {
		if (mPoints == null || mPoints.length != 4)
			return;

		mWriter.append("<flag>" + getFlag() + "</flag>");
		mWriter.append("<link>");
		// The conversion runs only while isNew is true, then the flag is cleared; example with
		// scale 2 and offset 10: screen x 50 is stored as (50-10)/2 = 20.
		if (isNew) {
			mPoints[0] = (mPoints[0] - matrix[2]) / matrix[0];
			mPoints[1] = (mPoints[1] - matrix[5]) / matrix[4];
			mPoints[2] = (mPoints[2] - matrix[2]) / matrix[0];
			mPoints[3] = (mPoints[3] - matrix[5]) / matrix[4];
		}
		isNew = false;
		mWriter.append("[" + mPoints[0] + "," + mPoints[1] + "," + mPoints[2]
				+ "," + mPoints[3] + "]");

		mWriter.append("<type>" + this.mType + "</type>");
		// Only HTTP, FILE and SELF links write a content element.
		switch (mType) {
		case TYPE_HTTP:
		case TYPE_FILE:
			mWriter.append("<content>" + this.mURL + "</content>");
			break;
		// Only the page number is written for an in-page link, and the page type is not saved; it
		// then falls into the empty cases.
		case TYPE_SELF:
			mWriter.append("<content>" + this.mPageNum + "</content>");
		case TYPE_BOOK:
		default:
		}

		mWriter.append("<color>" + getColor() + "</color>");
		mWriter.append("</link>\n");
	}
}
