/*
 * Ink is collected in a bitmap-backed canvas while the box it covers is tracked; after a pause
 * that box becomes a picture inserted into the FingerEditText. Touch events build the current
 * Path. On lift, the path is drawn into the bitmap and the write Runnable is posted; a new touch
 * before it runs cancels it, so strokes made close together form one picture. Until setViewFlower
 * is called there is no text to insert into, and the delete button has no action.
 */
package com.cn.vellarex.ebook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.cn.vellarex.ebook.Global;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Handwriting pad. What is written is taken as one picture once the finger has been off the pad
 * for a second: the picture is saved as a PNG under Global.SDPATH and inserted into the
 * FingerEditText as its path, shown as an image. Page swipes of the ViewFlow stop while a stroke
 * is drawn; the delete Button removes the picture or character before the cursor.
 */
public class FingerView extends View {

	/**
	 * Milliseconds from lifting the finger to taking the picture.
	 */
	private static final long WRITE_DELAY = 1000;

	/**
	 * Committed strokes live in bitmap and are drawn through canvas; both are created in
	 * onSizeChanged, so they stay null until the view has a nonzero size.
	 */
	private Bitmap bitmap;
	private Canvas canvas;
	private Path path = new Path();
	private Paint paint = new Paint();
	private float lastX;
	private float lastY;
	/** The part of the pad written on since the last picture; empty when nothing is. */
	private RectF bounds = new RectF();
	private ViewFlow flow;
	private FingerEditText text;

	private Runnable write = new Runnable() {
		public void run() {
			insertPicture();
		}
	};

	public FingerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(8);
	}

	/**
	 * vf may be null when the pad is not on a page of a ViewFlow.
	 */
	public void setViewFlower(ViewFlow vf, FingerEditText et, Button delete) {
		flow = vf;
		text = et;
		// A recycled pad starts empty on its new page.
		removeCallbacks(write);
		clearPad();
		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteLast();
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A zero size keeps the old bitmap. A new size starts a blank one and drops unsaved ink,
		// so bounds is emptied to match.
		if (w > 0 && h > 0) {
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			bounds.setEmpty();
		}
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		if (bitmap != null) {
			c.drawBitmap(bitmap, 0, 0, null);
		}
		c.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (canvas == null) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			removeCallbacks(write);
			// Until the finger is lifted the ViewFlow takes no swipe from this touch.
			if (flow != null) {
				flow.requestDisallowInterceptTouchEvent(true);
			}
			path.reset();
			path.moveTo(x, y);
			addBounds(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			// Each segment curves to the midpoint of the last two points, with the last point as
			// control: from (10,10) to (20,30) it ends at (15,20).
			path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			addBounds(x, y);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			path.lineTo(x, y);
			addBounds(x, y);
			canvas.drawPath(path, paint);
			path.reset();
			postDelayed(write, WRITE_DELAY);
			break;
		}
		lastX = x;
		lastY = y;
		invalidate();
		return true;
	}

	private void addBounds(float x, float y) {
		if (bounds.isEmpty()) {
			// The first point sets the box itself, since uniting with an empty (0,0,0,0) would
			// stretch it to the corner. (5,5) gives (5,5,6,6); a later (20,2) makes it (5,2,20,6).
			bounds.set(x, y, x + 1, y + 1);
		} else {
			bounds.union(x, y);
		}
	}

	private void clearPad() {
		path.reset();
		bounds.setEmpty();
		if (bitmap != null) {
			bitmap.eraseColor(Color.TRANSPARENT);
		}
		invalidate();
	}

	/**
	 * Cuts the written columns out of the pad, scales them to two text lines high, saves them as
	 * a PNG and inserts the file's path at the cursor.
	 */
	private void insertPicture() {
		if (bitmap == null || text == null || bounds.isEmpty()) {
			return;
		}
		int margin = (int) paint.getStrokeWidth();
		// Only columns are cut; the full height is kept, so every picture is scaled by the same
		// factor. Example: bounds from 100 to 160 with stroke width 8 on a 480-pixel pad cut 92 to
		// 168, 76 pixels wide.
		int left = Math.max(0, (int) bounds.left - margin);
		int right = Math.min(bitmap.getWidth(), (int) bounds.right + margin);
		Bitmap picture = Bitmap.createBitmap(bitmap, left, 0, right - left,
				bitmap.getHeight());
		int height = text.getLineHeight() * 2;
		// The width keeps the aspect ratio in integer arithmetic: 76 wide, 400 high and a 30-pixel
		// line give 60 high and 76 × 60 / 400 = 11 wide, with at least 1 for a very narrow cut.
		int width = Math.max(1, picture.getWidth() * height / picture.getHeight());
		picture = Bitmap.createScaledBitmap(picture, width, height, true);
		String file = Global.SDPATH + "/Ebook/finger/" + System.currentTimeMillis()
				+ ".png";
		try {
			new File(file).getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			// A failed save returns before clearPad, so the ink stays on the pad.
			return;
		}
		SpannableString ss = new SpannableString(file);
		// The span covers the whole path text, so the picture is shown in place of the path.
		ss.setSpan(new ImageSpan(picture, ImageSpan.ALIGN_BOTTOM), 0, ss.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		Editable ea = text.getText();
		int start = text.getSelectionStart();
		// With no cursor, getSelectionStart is -1 and the picture is appended.
		ea.insert(start < 0 ? ea.length() : start, ss);
		clearPad();
	}

	/**
	 * Removes the picture ending at the cursor, or else the character before it.
	 */
	private void deleteLast() {
		if (text == null) {
			return;
		}
		Editable ea = text.getText();
		int end = text.getSelectionStart();
		if (end < 0) {
			end = ea.length();
		}
		if (end == 0) {
			return;
		}
		int start = end - 1;
		// Example: a picture path spanning 2 to 32 with the cursor at 32 deletes all 30
		// characters; with the cursor at 1, only the character before it goes.
		ImageSpan[] spans = ea.getSpans(start, end, ImageSpan.class);
		for (ImageSpan span : spans) {
			if (ea.getSpanEnd(span) == end) {
				start = Math.min(start, ea.getSpanStart(span));
			}
		}
		ea.delete(start, end);
	}

}
