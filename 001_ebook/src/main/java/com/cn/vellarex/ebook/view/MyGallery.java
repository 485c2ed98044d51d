/*
 * Pages through book images held as MyImageView children. A zoomed page pans inside itself until
 * its edge meets the screen, and only then does the Gallery scroll. Pages change by quick
 * horizontal swipes in the touch listener, by taps in the outer tenths of the screen, or through
 * moveToNext and moveToPrivious, which slide the current page out over 300 ms while isAnimation
 * blocks further moves. onTouchEvent feeds the gesture detector first; its taps open text links,
 * run note links and send Handler messages 1 and 2. Global.isDraw switches off this gesture
 * handling.
 */
package com.cn.vellarex.ebook.view;

import java.util.Iterator;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.Toast;

import com.cn.vellarex.ebook.Global;
import com.cn.vellarex.ebook.entity.NoteLink;
import com.cn.vellarex.ebook.entity.Shape;
import com.cn.vellarex.ebook.entity.TextLink;

/**
 * 自定义Gallery
 */
public class MyGallery extends Gallery {
	/**
	 * Each handler reassigns this from getSelectedView before using it; the move methods read the
	 * selected view only when it is still null.
	 */
	private MyImageView imageView;
	private boolean isScale=false;
	private Context context;
	private Handler handler;
	private String book_path;
	/**
	 * Edge marker: -1 means none, 0 means the scroll hit the first page's edge, and 1 means it hit
	 * the last page's edge. onScroll sets it and the lift in the touch listener reads and clears it.
	 */
	private int denote =-1;
	private boolean isEdit=false,isDrag=false,isMove=false;
	private int indexs=-1;
	public int selectIndex=-1;
	private float preX,preY,endX,endY;
	private boolean isLineChecked=false;
	private boolean isAnimation=false;
	private GestureDetector gestureScanner;
	private TextLink tlink=null;
	public int selected=-1;
	private EditText edit=null;
	
	
	public MyGallery(Context context) {
		super(context);
		this.context=context;
	}
	
	public MyGallery(final Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context=context;
		// Only this constructor creates the gesture detector used by onTouchEvent and installs the
		// touch listener that turns swipes into page changes.
		gestureScanner = new GestureDetector(new MySimpleGesture()); 
		this.setOnTouchListener(new OnTouchListener() {
			float downXValue ;
			float downYValue;
			long downTime;
			int index=0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				View view = MyGallery.this.getSelectedView();
				if (view instanceof MyImageView) {
					imageView = (MyImageView) view;
					if(!Global.isDraw){ 
						// Remembers where, when and on which page the press began, for the swipe
						// test on lift.
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							downXValue=event.getX();
							downYValue=event.getY();
							downTime=event.getEventTime();
							index=getSelectedItemPosition();
						}
						if(event.getAction() == MotionEvent.ACTION_UP ){
							if(event.getPointerCount()==1){
								// An edge hit recorded by onScroll takes priority over the swipe
								// test: it shows the first-page or last-page notice and is then
								// cleared.
								if(denote==0){
									Toast.makeText(MyGallery.this.getContext(), "已经是第一张了", Toast.LENGTH_SHORT).show();
									denote=-1;
									return false;
								}else if(denote==1){
									Toast.makeText(MyGallery.this.getContext(), "已经是最后一张了", Toast.LENGTH_SHORT).show();
									denote=-1;
									return false;
								}
								float y=event.getY();
								float disyValue = Math.abs(downYValue-y);
								float x = event.getX();
								long currentTime=event.getEventTime();
								float disxValue = Math.abs(downXValue-x);
							// A swipe is a mostly horizontal move of over 10 pixels in under 320
							// ms. For example, a press at x 100 lifted at x 200 after 200 ms goes
							// to the previous page.
							if(disxValue>disyValue){
								long disTime=currentTime -downTime;
								if(downXValue<x&&disxValue>10&&disTime<320){
									if(index>0){
										if(!isAnimation){
											moveToPrivious(index);
										}
										return false;
									}
								}else if(downXValue>x&&disxValue>10&&disTime<320){
									if(index<getCount()-1){
										if(!isAnimation){
											moveToNext(index);
										}
										return false;
									}
								}
							}
							}
							// When no page change happened, the page is re-centred on both axes
							// after the lift.
							imageView.center(true, true);
						}
							
					}
				}
				return false;
			}
		});
	}
	
	public MyGallery(Context context, AttributeSet attributeSet, int i) {
		super(context, attributeSet, i);
		this.context=context;
		
	}
    
	public void setBookPaht(String path){
		this.book_path=path;
	}
    
	public void setIsEdit(boolean boo){
		isEdit=boo;
	}
	
	public void setHandler(Handler handler){
		this.handler=handler;
	}
	/**
	 * Pans the zoomed page by moving its image matrix, and passes movement to the Gallery only
	 * when the page fits the screen or its edge has come into view. Nothing moves while dragging
	 * or animating.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if(!Global.isDraw){
			if(isDrag || isAnimation){return false;}
				denote=-1;
				View view = getSelectedView();
				if (view instanceof MyImageView) {
					imageView = (MyImageView) view;
				} else {
					super.onScroll(e1, e2, distanceX, distanceY);
					return false;
				}
					float[] f = new float[9];
					Matrix amtrix = imageView.getImageMatrix();
					amtrix.getValues(f);
					// The displayed size is the image size times the current scale; the matrix
					// translation gives the page's top-left offset.
					float width=(imageView.getImageWidth()*imageView.getScale());
					float height=(imageView.getImageHeight()*imageView.getScale());
					if((int)width<Global.screenx&&(int)height<Global.screeny){
						super.onScroll(e1, e2, distanceX, distanceY);
						return false;
					}
					float left = f[Matrix.MTRANS_X];
					float right = left + width;
					float top = f[Matrix.MTRANS_Y];
					float bottom = top + height;
					Rect rect = new Rect();
					imageView.getGlobalVisibleRect(rect);
					// Only the larger axis of this step is kept, so each step pans in one
					// direction.
					if (Math.abs(distanceX) < Math.abs(distanceY)) {
						distanceX = 0;
					} else {
						distanceY = 0;
					}
					// 展示大图
					if (distanceX > 0) {
						// 已经是最后一张了
						if (getSelectedItemPosition() == this.getCount() - 1
								&& right <= rect.right) {
							// On the last page, once the image's right edge is at or inside the
							// visible rect, the scroll stops and the lift shows the last-page
							// notice.
							denote = 1;
							return false;
						}
							// A visible rect that starts right of zero means the Gallery has
							// already shifted the page, so the Gallery keeps scrolling.
							if(rect.left>0){
								super.onScroll(e1, e2, distanceX, 0);
							}else{
								// Example on a 720-pixel screen: an image 1440 wide with its right
								// edge at 725 pans by a step of 5 to 720, then to 715. Once right
								// is below 720, the Gallery scrolls by three times the step, 15.
								if (right < Global.screenx) {
									System.out.println(1);
									super.onScroll(e1, e2, 3*distanceX, 0);
								} else {
									imageView.postTranslate(-distanceX,0);
								}
							}
						
					}else if(distanceX<0){
						// On the first page, once the left edge is at or right of zero, the scroll
						// stops and the lift shows the first-page notice.
						if (getSelectedItemPosition() == 0 && left >= 0) {
							denote = 0;
							return false;
						}
						// Mirrors the rightward case: the Gallery scrolls while the page is
						// shifted or the image's left edge shows, and otherwise the image pans.
						if(rect.right<Global.screenx){
							super.onScroll(e1, e2, distanceX, 0);
						}else{
							if(left>0){
								super.onScroll(e1, e2, 3*distanceX, 0);
							}else{
								imageView.postTranslate(-distanceX,0);
							}
						}
					}
						// Vertical steps pan the image until its top or bottom edge comes on
						// screen; after that they go to the Gallery instead.
						if (distanceY > 0) {
							if(top>0){
								super.onScroll(e1, e2, 0, distanceY);
							}else{
								if(bottom < Global.screeny){
									super.onScroll(e1, e2, 0, distanceY);
								}else{
									imageView.postTranslate(0, -distanceY);
								}
							}
						} else if (distanceY < 0) {
							if(bottom < Global.screeny-1){
								super.onScroll(e1, e2, 0, distanceY);
							}else{
								if(top>0){
									super.onScroll(e1, e2, 0, distanceY);
								}else{
									imageView.postTranslate(0, -distanceY);
								}
							}
					}
			}
			
			return false;
	}
	
	/**
	 * Returning false without calling the Gallery means it never flings, so only the swipe test,
	 * taps and the move methods change pages.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
	
	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		return e2.getX() > e1.getX();
	}
	
	private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Link hit tests use the image matrix values so that taps map onto the scaled, panned
		 * page; the first TextLink or NoteLink hit in the stack ends the tap.
		 */
		public boolean onSingleTapUp(MotionEvent e) {
			if(Global.isDraw){
				return false;
			}
			View view = getSelectedView();
			if(view instanceof MyImageView){
				imageView = (MyImageView) view;
				getSelectedView().invalidate();
				float singleTapX=e.getX();
				float singleTapY=e.getY();
				int index=MyGallery.this.getSelectedItemPosition();
				
				Iterator iterator = imageView.mStack.iterator();
				Shape shape;
				while(iterator.hasNext()){
					shape = (Shape) iterator.next();
					if(shape instanceof TextLink){
						float arrayOfFloat[] = new float[9];
						imageView.getImageMatrix().getValues(arrayOfFloat);
						if (shape.isSelected(singleTapX, singleTapY,arrayOfFloat)&&imageView.mTagEditor!=null) {
								TextLink mLayer=(TextLink) shape;
								// Stored "</br>" (or the notepad's "&nbsp;") becomes a line break. The
								// editor opens read-only on this link.
								imageView.mTagEditor.mTagText.setText(mLayer.getText().replaceAll("</br>|&nbsp;", "\n"));
								imageView.mTagEditor.mTagText.setTextColor(mLayer.getColor());
								imageView.mTagEditor.mTagText.setEnabled(false);
								imageView.mTagEditor.setTarget(mLayer);
								imageView.mTagEditor.setVisibility(View.VISIBLE);
							return super.onSingleTapUp(e);
						} 
					}else if(shape instanceof NoteLink){
						float arrayOfFloat[] = new float[9];
						imageView.getImageMatrix().getValues(arrayOfFloat);
						if (shape.isSelected(singleTapX, singleTapY,
								arrayOfFloat)) {
							NoteLink link = (NoteLink) shape;
							link.action(handler);
							return super.onSingleTapUp(e);
						}
					}
				}
				// Tap zones lie below the top tenth. For example, on a 720 by 1280 screen, x 0 to
				// 72 goes back, x 648 to 720 goes forward, and x 72 to 648 sends message 1. Taps
				// with y under 128 do none of these.
				if (singleTapX >= 0 && singleTapX <= ((double) Global.screenx * 1)/10 && singleTapY >= (double)Global.screeny*1/10) {
					if(index!=0){
						moveToPrivious(index);
					}else{
						Toast.makeText(MyGallery.this.getContext(), "已经是第一张了", Toast.LENGTH_SHORT).show();
					}
				}else
				if (singleTapX >= ((double) Global.screenx * 9)/10 && singleTapX <= Global.screenx*1 && singleTapY >= (double)Global.screeny*1/10) {
					if(index<getCount()-1){
						moveToNext(index);
					}else{
						Toast.makeText(MyGallery.this.getContext(), "已经是最后一张了", Toast.LENGTH_SHORT).show();
					}
				}
				if (singleTapX >= ((double) Global.screenx * 1)/10 && singleTapX <= (((double) Global.screenx * 9)/10) && singleTapY >= (((double) Global.screeny * 1)/10)) {
					Message msg = Message.obtain();
					msg.what = 1;
					handler.sendMessage(msg);
				}
				return super.onSingleTapUp(e);
			}
			return false;
		}
		
		public boolean onDoubleTap(MotionEvent e) {
			if(Global.isDraw){
				return false;
			}else {
				// Uses raw screen x, unlike single taps. Double taps in the outer tenths are
				// consumed without zooming.
				float singleTapX=e.getRawX();
				if(singleTapX>=0&&singleTapX<=((double) Global.screenx * 1)/10||singleTapX>=((double) Global.screenx * 9)/10&&singleTapX<=Global.screenx*1){
					return true;
				}
				View view = getSelectedView();
				if(view instanceof MyImageView){
					imageView = (MyImageView) view;
					float lastScale = imageView.getScale();
					// Above the base scale in Global.scale the page zooms out, otherwise it zooms
					// in; message 2 then goes to the handler.
					if (lastScale > Global.scale) {
						isScale=true;
						imageView.zoomOutDouble();
					}else {
						isScale=true;
						imageView.zoomInDouble();
					}
					Message msg = Message.obtain();
					msg.what = 2;
					handler.sendMessage(msg);
				}
				return true;
			}
		
		}
	}
	/**
	 * On lift, a page taller than the screen slides back over 200 ms to close a gap at its top or
	 * bottom. For example, top 30 moves it up by 30.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureScanner.onTouchEvent(event);
		switch(event.getAction()) {
		case MotionEvent.ACTION_UP:
			View view = this.getSelectedView();
			if( view instanceof MyImageView ) {
				imageView = (MyImageView) view;
				float width = imageView.getImageWidth() * imageView.getScale();
				float height = imageView.getImageHeight() * imageView.getScale();
				if((int)height > Global.screeny){
					float[] f = new float[9];
					Matrix amtrix = imageView.getImageMatrix();
					amtrix.getValues(f);
					float top = f[Matrix.MTRANS_Y];
					float bottom = top + height;
					if(top>0){
						imageView.postTranslateDur(-top, 200);
					}if(bottom<Global.screeny){
						imageView.postTranslateDur(Global.screeny-bottom, 200);
					}
				}
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Does nothing while a slide runs. Otherwise it slides the current page left by the screen
	 * width over 300 ms and selects the next position; the listener sets isAnimation on start and
	 * clears it on end.
	 */
	public void moveToNext(int index){
		if(isAnimation){
			
		}else{
			if(imageView==null){
				imageView=(MyImageView) getSelectedView();
			}
			Animation Next = new TranslateAnimation(0, -Global.screenx,0, 0);
			Next.setDuration(300);
			Next.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					isAnimation=true;
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					isAnimation=false;
				}
			});
			imageView.setAnimation(Next);
			
			MyGallery.this.setSelection(index+1,true);
			
		}
	}
	
	/**
	 * Works like moveToNext in the other direction: the page slides right and index - 1 is
	 * selected.
	 */
	public void moveToPrivious(int index){
		if(isAnimation){
			
		}else{
			
			if(imageView==null){
				imageView=(MyImageView) getSelectedView();
			}
			Animation Privious = new TranslateAnimation(0,Global.screenx, 0, 0);
			Privious.setDuration(300);
			Privious.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					isAnimation=true;
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					isAnimation=false;
				}
			});
			imageView.setAnimation(Privious);
			MyGallery.this.setSelection(index-1,true);
		}
	}
	
	public void setEdit(TextLink tl,int selected){
		tlink=tl;
		this.selected=selected;
	}
}
