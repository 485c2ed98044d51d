/*
 * Displays one slide image inside the activity's ViewFlipper and turns touch gestures into page
 * turns or pinch-shrinking. A one-finger horizontal swipe that ends in ACTION_UP changes the
 * activity's mIndexHelpPic, gets a new view for that entry of Global.pptImages from
 * ShowPPTActivity.createImageView, swaps it into the flipper and drops the old view. A second
 * finger sets flag and stores the pinch midpoint in center. ACTION_MOVE then shrinks the frame
 * through setScale, and on release onReScale grows the frame back toward startWidth and animates
 * the jump. The Context must be a ShowPPTActivity, because both constructors cast it.
 */
package com.cn.vellarex.ebook.ppt;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.cn.vellarex.ebook.Global;
import com.cn.vellarex.ebook.R;

public class PPTImageView extends ImageView {

	/**
	 * Touch modes: DRAG after the first finger, ZOOM once two fingers are more than 10 px apart,
	 * and NONE after any finger lifts.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * OPENSCALE and OPENTRANS are bits of animSwicth, while SMALLER and BIGGER are step directions
	 * that setScale compares by equality, not as bits.
	 */
	static final int OPENSCALE = 1;
	static final int OPENTRANS = 1 << 1;
	static final int SMALLER = 1 << 1 | 1;
	static final int BIGGER = 1 << 2;

	private int mode = NONE;

	/**
	 * Finger spacing at the last accepted pinch step, which each ACTION_MOVE compares against.
	 */
	private float beforeLength;

	private float afterLength;

	private Bitmap bitmap;

	/**
	 * Fraction of the current width removed per pinch step: a tenth, split between the left and
	 * right edges by the pinch position.
	 */
	private float scale = 1f/10f;
	private float maxScale = 4f;
	private float minScale = 1f;

	private int screenW, screenH, bmWidth, bmHeight;

	/**
	 * Width at the first layout; onReScale keeps the width between startWidth*minScale and
	 * startWidth*maxScale.
	 */
	private int startWidth = 0;

	private float center[];

	private float lastTouchX, lastTouchY;

	private int stop_x, stop_y, start_x, start_y;

	private float piovtX = .5f;

	private float piovtY = .5f;

	private int animSwicth = OPENSCALE | OPENTRANS;

	private ViewFlipper flipper;
	private ShowPPTActivity activity;
	public PPTImageView(Context context) {
		super(context);
		activity=(ShowPPTActivity) context;
	}

	public PPTImageView(Context context,ViewFlipper flipper) {
		super(context);
		activity=(ShowPPTActivity) context;
		this.flipper=flipper;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		super.onLayout(changed, left, top, right, bottom);

		// Captured only once, so later setFrame calls don't move the reference width.
		if (startWidth == 0) {
			startWidth = right - left;
		}

		setRect();
		animSwicth = 0;
		animSwicth |= OPENSCALE | OPENTRANS;
	}

	long downTime;
	float downXValue;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mode = DRAG;
			lastTouchX = event.getX();
			lastTouchY = event.getY();
			downXValue=event.getX();
			downTime=event.getEventTime();
			hasMoved = false;
			stop_x = (int) event.getRawX();
			stop_y = (int) event.getRawY();
			start_x = (int) event.getX();
			start_y = stop_y - this.getTop();

			if (event.getPointerCount() == 2) {
				beforeLength = spacing(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			hasMoved = moved(event);
			// A step needs a spacing change of more than 5 px, so jitter is ignored. beforeLength
			// is reset after any such change, growing or shrinking, so spreading the fingers moves
			// the baseline without scaling.
			if (mode == ZOOM && spacing(event) > 10f) {
				afterLength = spacing(event);
				float gapLenght = afterLength - beforeLength;
				if (gapLenght == 0) {
					break;
				} else if (Math.abs(gapLenght) > 5f) {
					// only shrinking is applied while pinching
					if (!(gapLenght > 0)) {
						setScale(scale, SMALLER);
					}
					beforeLength = afterLength;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			mode = NONE;
			// Without a second finger the gesture counts as a swipe only if it covers more than
			// 100 px horizontally within 820 ms. Example: down at x=300 and up at x=150 after 400
			// ms moves to the next slide.
			if (!flag) {
				float currentX=event.getX();
				long currentTime=event.getEventTime();
				float difference=Math.abs(downXValue-currentX);
				long time=currentTime-downTime;
				if (downXValue<currentX&&difference>100&&time<820) { // 当前事件的x值小于点击X的值
					activity.mIndexHelpPic--;
					// Clamps at the first slide; the break leaves the whole switch, so the
					// forward-swipe check below is skipped.
					if(activity.mIndexHelpPic<0){
						Toast.makeText(activity, "已经是第一页了", Toast.LENGTH_SHORT).show();
						activity.mIndexHelpPic=0;
						break;
					}
					
					flipper.setInAnimation(AnimationUtils.loadAnimation(activity,
							R.anim.push_right_in));
					flipper.setOutAnimation(AnimationUtils.loadAnimation(activity,
							R.anim.push_right_out));
					// Adds the new slide, animates to it, then removes index 0 so the flipper goes
					// back to holding a single view.
					flipper.addView(activity.createImageView(Global.pptImages.get(activity.mIndexHelpPic)),
							new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
									ViewGroup.LayoutParams.FILL_PARENT));
					flipper.showNext();
					flipper.removeViewAt(0);
				} 
				if (downXValue>currentX&&difference>100&&time<820) { // 当前事件的x值大于点击X的值
					activity.mIndexHelpPic++;
					if(activity.mIndexHelpPic>=Global.pptImages.size()){
						Toast.makeText(activity, "已经是最后一页了", Toast.LENGTH_SHORT).show();
						activity.mIndexHelpPic=Global.pptImages.size()-1;
						break;
					}
					
					flipper.setInAnimation(AnimationUtils.loadAnimation(activity,
							R.anim.push_left_in));
					flipper.setOutAnimation(AnimationUtils.loadAnimation(
							activity, R.anim.push_left_out));
					flipper.addView(activity.createImageView(Global.pptImages.get(activity.mIndexHelpPic)),
							new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
									ViewGroup.LayoutParams.FILL_PARENT));
					flipper.showNext();
					flipper.removeViewAt(0);
				}
			}
			else{
				// A pinch took place, so the marker is cleared and onReScale pulls the size back
				// into its limits.
				flag = false;
				setRect();
				onReScale();
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			flag = true;
			center = centerPoint(event);
			// The pivot is a fraction of the view, used by onReScale's animation: a midpoint at
			// x=100 in a 400 px view gives 0.25.
			piovtX = center[0] / getWidth();
			piovtY = center[1] / getHeight();

			// center then becomes that fraction times scale: 0.25*0.1=0.025. A step moves the left
			// edge 0.025*400=10 px and the right edge (0.1-0.025)*400=30 px, 40 px in all, toward
			// the pinch point.
			center[0] = center[0] / getWidth() * scale; // scale相对于整个情况的0.1的单位
			center[1] = center[1] / getHeight() * scale; // scale相对于整个情况的0.1的单位

			// Only fingers more than 10 px apart start a zoom, which keeps tiny baselines out.
			if (spacing(event) > 10f) {
				mode = ZOOM;
				beforeLength = spacing(event);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		}
		
		return true;
	}

	private boolean hasMoved = false;

	/**
	 * Sticky: once a move exceeds 10 px on either axis from the down point, the result stays true
	 * until the next ACTION_DOWN resets hasMoved.
	 */
	private boolean moved(MotionEvent event) {
		if (hasMoved || Math.abs(event.getX() - lastTouchX) > 10
				|| Math.abs(event.getY() - lastTouchY) > 10)// 滑动距离过长
			return true;
		return false;
	}

	private void setRect() {
		float horSScale = (float) getWidth() / bmWidth;
		float verSScale = (float) getHeight() / bmHeight;
		float actualScale = Math.min(horSScale, verSScale);
		int actW = (int) (bmWidth * actualScale) + 1;
		int actH = (int) (bmHeight * actualScale) + 1;
		int actL = getLeft();
		int actT = getTop();
		
		int outerL = actL + actW;
		int outerT = actT + actH;
	}

	boolean flag = false;

	/**
	 * Returns true when the frame had to be pushed back into range and a rescale was started.
	 * Returns false when center is unset (no pinch yet) or when no correction was needed. The
	 * local flag shadows the field, which this method doesn't change.
	 */
	public boolean onReScale() {
		boolean flag = false;
		// BIGGER
		float horSScale, verSScale;
		horSScale = verSScale = 1;
		if (center == null)
			return flag;
		int w = getWidth(), h = getHeight();
		// A width above the upper limit is undone with the same inward step that setScale uses;
		// w/getWidth() then records how much larger the old frame was.
		if (getWidth() > startWidth * maxScale) {
			while (getWidth() > startWidth * maxScale) {
				int nl = getLeft() + (int) (center[0] * getWidth());
				int nt = getTop() + (int) (center[1] * getHeight());
				int nr = getRight() - (int) ((scale - center[0]) * getWidth());
				int nb = getBottom()
						- (int) ((scale - center[1]) * getHeight());
				setFrame(nl, nt, nr, nb);
			}
			horSScale = (float) w / getWidth();
			verSScale = (float) h / getHeight();
		}

		// SMALLER
		if (getWidth() < startWidth * minScale) {
			// Grows by the outward step until the width reaches startWidth*minScale. Math.max(1,
			// ...) moves the right edge at least 1 px per pass, so the loop advances even when the
			// computed steps truncate to 0.
			while (getWidth() < startWidth * minScale) {
				int nl = getLeft() - (int) (center[0] * getWidth());
				int nt = getTop() - (int) (center[1] * getHeight());
				int nr = getRight() + Math.max(1, (int) ((scale - center[0]) * getWidth()));
				int nb = getBottom()
						+ (int) ((scale - center[1]) * getHeight());
				
				setFrame(nl, nt, nr, nb);
			}

			// The ratio is below 1, e.g. 360/400=0.9, so the animation starts at the old visual
			// size and eases to the restored frame.
			horSScale = (float) w / getWidth();
			verSScale = (float) h / getHeight();
		}

		if (horSScale == 1 && verSScale == 1) {
			return flag;
		}

		if ((animSwicth & OPENSCALE) == 0) {
			setRect();
			flag = true;
		} else {
			flag = true;
			// A 300 ms accelerating scale around the pinch pivot, running from the old size ratio
			// back to 1.
			ScaleAnimation animation = new ScaleAnimation(horSScale, 1,
					verSScale, 1, Animation.RELATIVE_TO_SELF, piovtX,
					Animation.RELATIVE_TO_SELF, piovtY);
			animation.setDuration(300);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation arg0) {
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					setRect();
				}
			});
			this.startAnimation(animation);
		}
		return flag;
	}

	/**
	 * Moves all four edges inward (SMALLER) or outward (BIGGER) by the fractions in center and
	 * scale; any other flag leaves every edge at 0. center must already be set by
	 * ACTION_POINTER_DOWN.
	 */
	private void setScale(float temp, int flag) {
		int nl = 0, nt = 0, nr = 0, nb = 0;

		if (flag == BIGGER) {
			nl = getLeft() - (int) (center[0] * getWidth());
			nt = getTop() - (int) (center[1] * getHeight());
			nr = getRight() + (int) ((scale - center[0]) * getWidth());
			nb = getBottom() + (int) ((scale - center[1]) * getHeight());
		} else if (flag == SMALLER) {
			nl = getLeft() + (int) (center[0] * getWidth());
			nt = getTop() + (int) (center[1] * getHeight());
			nr = getRight() - (int) ((scale - center[0]) * getWidth());
			nb = getBottom() - (int) ((scale - center[1]) * getHeight());
		}

		setFrame(nl, nt, nr, nb);
	}

	/**
	 * Euclidean distance between pointer 0 and pointer 1, so the event needs at least two
	 * pointers.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Midpoint of the first two pointers, in view coordinates.
	 */
	private float[] centerPoint(MotionEvent event) {
		float point[] = new float[2];
		float touchX1 = event.getX(0);
		float touchX2 = event.getX(1);

		float touchY1 = event.getY(0);
		float touchY2 = event.getY(1);

		point[0] = (touchX1 + touchX2) / 2;
		point[1] = (touchY1 + touchY2) / 2;

		return point;

	}

	private void setPosition(int l, int t, int r, int b) {
		layout(l, t, r, b);
		scale = 0;
	}
}
