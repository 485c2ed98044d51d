/*
 * Records a freehand stroke and later redraws, hit-tests and writes it out. liberalStart resets
 * the live Path, the bounds and the point list at the first touch. Each liberalMove call extends
 * the Path with a quadratic curve that ends at the midpoint of the last two touches and returns
 * the small Rect that changed. liberalUp clears the live Path and sets mOffsetX/mOffsetY from the
 * first touch. After that, draw(Canvas, float[]) rebuilds the curve from mPoints, isSelected and
 * pointOnLiberalLine test touches against the bounds or the recorded segments, and store writes
 * the points out, while the inherited isNew flag decides whether points go through the offset
 * array.
 */
package com.cn.vellarex.ebook.entity;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;

import com.cn.vellarex.ebook.utils.NoteUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Freehand stroke. While the finger moves it grows mPath for live drawing and records points in
 * mPoints. Those points are what drawPoints, the hit tests and store use afterwards.
 */
public class LiberalLine extends Shape{
	/**
	 * Moves shorter than this on both axes are dropped by every liberalMove overload, and
	 * drawPoints adds no curve segment for such points.
	 */
	private final float TOUCH_TOLERANCE = 1;
	/**
	 * Half-size of the square padded around each curve point in the dirty Rect that liberalMove
	 * returns.
	 */
	private int border = 3;
	/**
	 * Set by the drawPoints overload that takes a padding, and subtracted from the x coordinate
	 * only in pointOnLiberalLine.
	 */
	private int mPadding;
	/**
	 * 当前线的边界区域
	 */
	private float minX,minY,maxX,maxY;
	private Path mPath = new Path();
	/**
	 * End of the last quadratic segment; liberalMove starts its dirty Rect here because the next
	 * segment begins at this point.
	 */
	private float mCurveEndX;
	private float mCurveEndY;

	/**
	 * Last accepted touch, used as the control point of the next quadTo.
	 */
	private float mX;
	private float mY;
	/**
	 * Recorded stroke points; their space depends on which start/move overloads filled them:
	 * relative to the first touch over the rate, relative to the frame size over the rate, or raw
	 * touch coordinates.
	 */
	private List<PointF> mPoints = new ArrayList<PointF>();
	/**
	 * 第一个手指点
	 */
	private float sX,sY;
	/**
	 * 偏移属性,在缩放时会使用，当前的偏移。
	 */
	private float mOffsetX,mOffsetY;
	
	public LiberalLine(){}
	
	@Override
	public int getmStyle() {
		return NoteUtils.LiberalLine;
	}

	/**
	 * 更新边界。如果当前xy小与最小值或者大于最大值，则更新。
	 * @param x
	 * @param y
	 */
	private void getMinMaxXY(float x,float y){
		if (x < minX) {
			minX = x ;
		}
		
		if (x > maxX) {
			maxX = x ;
		}
		if (y < minY) {
			minY = y;
		}
		if (y > maxY) {
			maxY = y;
		}
	}
	
	private double lineSpace(double x1, double y1, double x2, double y2) {
        double lineLength = 0;
        lineLength = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
        return lineLength;
	}

	/**
	 * Distance from (x0, y0) to the segment from (x1, y1) to (x2, y2): a is the segment length,
	 * and b and c are the distances from each end to the point; if the angle at one end is obtuse
	 * that end is nearest, otherwise the height over a comes from Heron's area. Example: segment
	 * (0,0)-(4,0), point (2,3): a=4, b=c≈3.606, p≈5.606, s=sqrt(5.606·1.606·2·2)=6, result
	 * 2·6/4=3.
	 */
	private double pointToLine(double x1, double y1, double x2, double y2,
			double x0, double y0) {
		double space = 0;
		double a, b, c;
		a = lineSpace(x1, y1, x2, y2);
		b = lineSpace(x1, y1, x0, y0);
		c = lineSpace(x2, y2, x0, y0);
		// Exact float equality, so near-collinear points fall through to the cases below.
		if (c + b == a) {
			return 0;
		}
		// Both ends coincide, so the distance is to that end.
		if (a <= 0.000001) {
			return b;
		}
		// Obtuse angle at the start end, so the start end is the nearest point.
		if (c * c >= a * a + b * b) {
			return b;
		}
		// Obtuse angle at the far end, so that end is the nearest point.
		if (b * b >= a * a + c * c) {
			return c;
		}
		double p = (a + b + c) / 2;
		double s = Math.sqrt(p * (p - a) * (p - b) * (p - c));
		space = 2 * s / a;
		return space;
	}
	
	/**
	 * Draws the live Path grown by liberalMove; liberalUp resets it, so after that nothing is
	 * drawn.
	 */
	public void draw(Canvas canvas,Paint paint) {
		canvas.drawPath(mPath, paint);
	}
	public void drawPoints1(Canvas canvas, Paint mPaint, Object object, int padding, float mZoomValue) {
	}
	public void drawPoints(Canvas canvas,Paint paint,List<PointF> points,float padding,float carryOutRate){
		mPadding = (int) padding;
		//points为空时，直接使用保存为列表的数据。
		if (points == null) {
			points = mPoints;
		}
		float fx = padding + mOffsetX * carryOutRate;
		float fy = padding + mOffsetY * carryOutRate;
        Path mPath = new Path();
        mPath.reset();
        points.size();
        points.iterator();
    }
	
	/**
	 * 绘制保存的多个点
	 * @param canvas
	 * @param paint
	 * @param offsets
	 */
	public void drawPoints(Canvas canvas,Paint paint,float[] offsets){
		int point_size,i = 0;
		List<PointF> points = mPoints;
		// mPoints must hold at least one point, since get(0) throws on an empty list; seeding the
		// previous point with the first point means the first pass adds no curve.
		float mLastBeforeX = points.get(0).x;
		float mLastBeforeY = points.get(0).y;
		
		// Stored points of a shape that is not new are in page space: index 0 scales and index 2
		// shifts x, index 4 scales and index 5 shifts y.
		if (!isNew) {
			mLastBeforeX = mLastBeforeX * offsets[0]+ offsets[2];
			mLastBeforeY = mLastBeforeY * offsets[4]+ offsets[5];
		}
		
        Path mPath = new Path();
        mPath.reset();
        i = 0;
        //获取当前笔画点的个数
        point_size = points.size();
    	// 根据保存为列表的每个点（其实这个点是线的中点），依次绘制曲线
        for (PointF pf : points) {
        	float x = pf.x ;
        	float y = pf.y ;
        	
        	if (!isNew) {
        		x = x * offsets[0]+ offsets[2];
        		y = y * offsets[4]+ offsets[5];
			}

        	if (i == 0) {
        		mPath.moveTo(x, y);
    		}
        	// Each point that moved at least TOUCH_TOLERANCE adds a curve with the previous point
        	// as control and the midpoint as end, matching liberalMove. Example:
        	// (0,0),(10,0),(20,10) gives moveTo(0,0), quadTo to (5,0), quadTo to (15,5), then
        	// lineTo(20,10).
        	if (Math.abs(x - mLastBeforeX) >= TOUCH_TOLERANCE || 
        			Math.abs(y - mLastBeforeY) >= TOUCH_TOLERANCE) {
        		mPath.quadTo(mLastBeforeX, mLastBeforeY, (x + mLastBeforeX)/2, (y + mLastBeforeY)/2);
        	}
        	// Updated even for skipped points, so the next control point is always the latest
        	// point.
        	mLastBeforeX = x ;
        	mLastBeforeY = y ;
        	// The curves stop at midpoints, so the last point is joined by a straight line.
        	if (i == point_size - 1) {
        		mPath.lineTo(mLastBeforeX, mLastBeforeY);
        	}
        	i++;
		}
        canvas.drawPath(mPath, paint);
    }
	
	public void drawPoints(Canvas canvas,Paint paint,List<PointF> points,float mLineWidth){
		if (points == null) {
			points = mPoints;
		}

        Path mPath = new Path();
        mPath.reset();
        points.size();
        points.iterator();
    }

	public int getBorder() {
		return border;
	}

	public float getMaxX() {
		return maxX;
	}

	public float getMaxY() {
		return maxY;
	}

	public float getMinX() {
		return minX;
	}

	public float getMinY() {
		return minY;
	}

	public int getPointCount() {
		return mPoints.size();
	}

	public float getmOffsetX() {
		return mOffsetX;
	}

	public float getmOffsetY() {
		return mOffsetY;
	}

	public Path getmPath() {
		return mPath;
	}

	public List<PointF> getmPoints() {
		return mPoints;
	}


	/**
	 * Pairs with liberalStart(x, y, rate): each point is stored relative to the first touch (sX,
	 * sY) and divided by the rate, while the Path and the bounds stay in raw touch coordinates.
	 */
	public Rect liberalMove(float x,float y,float mCarryOutRate){
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		Rect rect = null;
		// A move below tolerance on both axes is ignored.
		if (dx < TOUCH_TOLERANCE && dy < TOUCH_TOLERANCE) {
			//移动的距离太小，不处理
			return rect;
		}
		rect = new Rect();
		// The dirty Rect starts around the previous curve end, then takes in the control point and
		// the new end, each padded by border. Example: previous end and mX,mY both (10,10), touch
		// (20,14): midpoint (15,12), Rect spans 7..18 in x and 7..15 in y.
		rect.set((int)mCurveEndX - border, (int)mCurveEndY -border, (int)mCurveEndX + border, (int)mCurveEndY + border);
		// 从上一次按下的地方和本次按下的地方的中点去画一条曲线
		float cX = (x + mX) /2;
		float cY =( y + mY) /2;
		mCurveEndX = cX;
		mCurveEndY = cY;
		
		mPath.quadTo(mX, mY, cX, cY);
		
		rect.union((int) mX - border, (int) mY - border, (int) mX + border, (int) mY + border);
		rect.union((int) cX - border, (int) cY - border, (int) cX + border, (int) cY + border);
		
		mX = x;
		mY = y;
		
		mPoints.add(new PointF((x - sX)/mCarryOutRate, (y - sY)/mCarryOutRate));
		
		
		//更新界限
		getMinMaxXY(x, y);
		return rect;
	}
	
	/**
	 * Same steps as the other overload, but points are stored relative to the given frame width
	 * and height over carryOutRate, matching the five-argument liberalStart and liberalUp.
	 */
	public Rect liberalMove(float x,float y,float carryOutRate,float mExceedLargestFrameWidth,float mExceedLargestFrameHeight){
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		Rect rect = null;
		if (dx < TOUCH_TOLERANCE && dy < TOUCH_TOLERANCE) {
			//移动的距离太小，不处理
			return rect;
		}
		rect = new Rect();
		rect.set((int)mCurveEndX - border, (int)mCurveEndY -border, (int)mCurveEndX + border, (int)mCurveEndY + border);
		// 从上一次按下的地方和本次按下的地方的中点去画一条曲线
		float cX = (mX + x) /2;
		float cY =( mY + y) /2;
		mCurveEndX = cX;
		mCurveEndY = cY;
		
		mPath.quadTo(mX, mY, cX, cY);
		
		rect.union((int) mX - border, (int) mY - border, (int) mX + border, (int) mY + border);
		rect.union((int) cX - border, (int) cY - border, (int) cX + border, (int) cY + border);
		
		mX = x;
		mY = y;
		
		//通过移动的点、偏移量和缩放的比例得到当前在全尺寸图片的位置。为以后的保存做准备。
		mPoints.add(new PointF((x - mExceedLargestFrameWidth)/carryOutRate, (y - mExceedLargestFrameHeight)/carryOutRate));
		
		
		//更新界限
		getMinMaxXY(x, y);
		return rect;
	}
	
	/**
	 * Overload with no dirty Rect; points are kept in raw touch coordinates.
	 */
	public void liberalMove(float x,float y){
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx < TOUCH_TOLERANCE && dy < TOUCH_TOLERANCE) {
			//移动的距离太小，不处理
			return;
		}
		// 从上一次按下的地方和本次按下的地方的中点去画一条曲线
		float cX = (mX + x) /2;
		float cY =( mY + y) /2;
		mCurveEndX = cX;
		mCurveEndY = cY;
		
		mPath.quadTo(mX, mY, cX, cY);
		
		mX = x;
		mY = y;
		mPoints.add(new PointF(x, y));
		
		//更新界限
		getMinMaxXY(x, y);
	}
	
	/**
	 * The first stored point is (0, 0), the origin for the relative points of liberalMove(x, y,
	 * rate); carryOutRate is not used here.
	 */
	public void liberalStart(float x,float y,float carryOutRate){
		// The min fields start at Float.MAX_VALUE so the getMinMaxXY call below lowers them to the
		// first touch.
		minX = Float.MAX_VALUE;
		minY = Float.MAX_VALUE;
		maxX = Float.MIN_VALUE;
		maxY = Float.MIN_VALUE;
		
		mPath.reset();
		mPath.moveTo(x, y);
		mPoints.clear();
		mPoints.add(new PointF(0, 0));
		mX = x;
		mY = y;
		sX = x;
		sY = y;
		//记录第一个点的位置
		getMinMaxXY(x, y);
		// The first dirty Rect of liberalMove is centred on the touch-down point.
		mCurveEndX = x;
		mCurveEndY = y;
	}
	public void liberalStart(float x,float y,float carryOutRate,float mExceedLargestFrameWidth,float mExceedLargestFrameHeight){
		minX = Float.MAX_VALUE;
		minY = Float.MAX_VALUE;
		maxX = Float.MIN_VALUE;
		maxY = Float.MIN_VALUE;
		
		mPath.reset();
		mPath.moveTo(x, y);
		mPoints.clear();
		mPoints.add(new PointF((x - mExceedLargestFrameWidth)/carryOutRate, (y - mExceedLargestFrameHeight)/carryOutRate));
		mX = x;
		mY = y;
		sX = x;
		sY = y;
		//记录第一个点的位置
		getMinMaxXY(x, y);
		mCurveEndX = x;
		mCurveEndY = y;
	}
	
	/**
	 * Clears the live Path, so later drawing relies on mPoints; the offset is the first touch
	 * mapped the same way as in the five-argument liberalStart.
	 */
	public void liberalUp(float mCarryOutRate,float mExceedLargestFrameWidth,float mExceedLargestFrameHeight){
		mPath.lineTo(mX, mY);
		mPath.reset();
		//设置偏移量，为当前手指第一个按下的位置
		mOffsetX = (sX - mExceedLargestFrameWidth)/mCarryOutRate;
		mOffsetY = (sY - mExceedLargestFrameHeight)/mCarryOutRate;
	}
	/**
	 * 该点是否在这个笔画上
	 */
	public boolean pointOnLiberalLine(float ex,float ey){
		boolean isChecked = false;
		// Each consecutive pair of points is tested as a segment, so fewer than two points never
		// match; within 10 units of any segment counts as a hit.
		for (int i = 0; i < mPoints.size() - 1; i++) {
			PointF mStartPointF = mPoints.get(i);
			PointF mEndPointF = mPoints.get(i + 1);
			// Only x is shifted by mPadding; the touch is compared with the stored points as they
			// are.
			if(pointToLine(mStartPointF.x, mStartPointF.y, mEndPointF.x, mEndPointF.y, ex - mPadding, ey) < 10){
				isChecked = true;
				break;
			}
		}
		return isChecked;
	}
	
	public void setBorder(int border) {
		this.border = border;
	}
	
	public void setmOffsetX(float mOffsetX) {
		this.mOffsetX = mOffsetX;
	}
	
	public void setmOffsetY(float mOffsetY) {
		this.mOffsetY = mOffsetY;
	}
	
	public void setmPath(Path mPath) {
		this.mPath = mPath;
	}
	
	/**
	 * The old list is cleared before it is replaced, so a list taken earlier from getmPoints ends
	 * up empty.
	 */
	public void setmPoints(List<PointF> mPoints) {
		if (this.mPoints != null) {
			this.mPoints.clear();
		}
		this.mPoints = mPoints;
	}
	
	@Override
	public String toString() {
		String str = "LiberalLine [mPoints = ";
		for (PointF p : mPoints) {
			str += "-->(x=" + p.x + ", y=" + p.y + ")";
		}
		str += "]";
		return str;
	}
	
	/**
	 * 更新自身所持有的点的位置
	 * @param x 移动的距离
	 */
	public void updatePoints(float x,float y){
		for (int i = 0; i < mPoints.size(); i++) {
			PointF mPointF = mPoints.get(i);
			mPointF.x += x;
			mPointF.y += y;
		}
	}

	@Override
	public void draw(Canvas canvas,float[] mOffsets) {
		float firstX =mPoints.get(0).x ;
		float firstY =mPoints.get(0).y ;
		float endX = mPoints.get(mPoints.size() - 1).x;
		float endY = mPoints.get(mPoints.size() - 1).y;
		
		if (!isNew) {
			firstX = firstX * mOffsets[0]+ mOffsets[2];
			endX = endX * mOffsets[0]+ mOffsets[2];
			firstY = firstY * mOffsets[4]+ mOffsets[5];
			endY = endY * mOffsets[4]+ mOffsets[5];
		}
		
		if (isChecked) {
			//渐变色，绘制选中效果。选中的线，颜色可以改变。
			Shader mShader = new LinearGradient(firstX, firstY +2, endX, endY +2, mColor, 0xFFFFFF00, Shader.TileMode.CLAMP);
			mPaint.setShader(mShader);
		}
		drawPoints(canvas, mPaint, mOffsets);
	}

	public Paint getmPaint() {
		return mPaint;
	}

	public void setmPaint(float mPenWidth, int StructObColor) {
		this.paintChooser(Paint.Style.STROKE, Paint.Cap.ROUND, mPenWidth, StructObColor);
	}
	
	@Override
	public boolean isSelected(float ex, float ey,float[] m) {
		boolean isSelected = false;
		if (!isNew) {
			ex = (ex - m[2])/m[0];
			ey = (ey - m[5])/m[4];
		}
		if (ex >= minX && ex <= maxX && ey >= minY && ey <= maxY) {
			isSelected = true;
			isChecked = true;
		}else{
			isSelected = false;
			isChecked = false;
		}
		return isSelected;
	}
	
	@Override
	public void store(FileWriter writer,float[] mRateOffsets) throws IOException {
			writer.append("<flag>" + getFlag() + "</flag>");
			writer.append("<liberal>");
			String str = "[";
			for (int i = 0; i < mPoints.size(); i++) {
				PointF mPointF = mPoints.get(i);
				if (isNew) {
					mPointF.x = (mPointF.x - mRateOffsets[2])/mRateOffsets[0];
					mPointF.y = (mPointF.y - mRateOffsets[5])/mRateOffsets[4];
				}
				str +=  mPointF.x + "," + mPointF.y;
				
				if (i != mPoints.size() - 1) {
					str += ",";
				}
			}
			str += "]";
			writer.append(str);
			if (isNew) {
				// The bounding box that isSelected tests moves to page space with the points.
				minX = (minX - mRateOffsets[2])/mRateOffsets[0];
				maxX = (maxX - mRateOffsets[2])/mRateOffsets[0];
				minY = (minY - mRateOffsets[5])/mRateOffsets[4];
				maxY = (maxY - mRateOffsets[5])/mRateOffsets[4];
			}
			// Cleared after conversion so that draw and isSelected apply the offsets from now on
			// and a later store does not convert again.
			isNew = false;
			writer.append("<size>" + mPenWidth + "</size>");
			writer.append("<color>" + getColor() + "</color>");
			writer.append("</liberal>\n");
	}
	
}
