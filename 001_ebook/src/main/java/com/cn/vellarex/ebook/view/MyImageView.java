/*
 * Shows one page bitmap through a display matrix (mBaseMatrix then mSuppMatrix) and, while
 * Global.isDraw is on, lets the user draw notes on it with the pen chosen in the static
 * mNoteStyle. On ACTION_DOWN the gesture records its start, ACTION_MOVE updates the end point and
 * repaints a live preview, and ACTION_UP does one of two things. A tap selects an existing shape
 * or opens the tag editor; a drag commits a shape to mStack through saveView2NoteLayer, or through
 * the link dialog for links. onDraw paints the preview from mSx..mEy and, on the page whose id
 * equals Global.selected, each stored shape mapped by the current image matrix. Zoom and pan
 * helpers change only mSuppMatrix, push the combined matrix with setImageMatrix and then call
 * center.
 */
package com.cn.vellarex.ebook.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cn.vellarex.ebook.Global;
import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.database.Database;
import com.cn.vellarex.ebook.entity.HighLT;
import com.cn.vellarex.ebook.entity.LiberalLine;
import com.cn.vellarex.ebook.entity.Line;
import com.cn.vellarex.ebook.entity.NoteLink;
import com.cn.vellarex.ebook.entity.Rectangle;
import com.cn.vellarex.ebook.entity.Shape;
import com.cn.vellarex.ebook.read.NoteLinkEditDialog;
import com.cn.vellarex.ebook.utils.NoteUtils;

import java.util.HashMap;
import java.util.Stack;

public class MyImageView  extends ImageView{
	public Context mContext;
	//上传图片
	public static int UPLOAD=65535;
	//类型样式：1为高亮笔，2为标签笔，3为直线笔，4为矩形笔，5为曲线笔, 6为批注笔,7为标签便签
	public static int mNoteStyle;
	/**
	 * Colour used by the paint and by every committed shape; the tag text gets it with the alpha
	 * byte forced to full.
	 */
	public int mColorStyle;
	public Paint mPaint;
	/**
	 * Committed shapes for this page in drawing order: undo pops the newest, setNull clears all,
	 * selected scans it for a hit and onDraw paints each.
	 */
	public Stack<Shape> mStack;
	//图片编号
	private int id=0;
	//计算缩放比率
	static final float SCALE_RATE = 2f;
	private boolean finish=false;
	/**
	 * Set when a guide gesture ends, and cleared on the next committed stroke's ACTION_UP.
	 */
	public boolean isExactModel=false;
	
	//记录手势起始坐标、终点坐标、上一坐标
	private float mSx, mSy, mEx, mEy, mLx, mLy;
	//曲线
	private LiberalLine mLiberalLine;
	//记录笔宽值
	private float mPenWidth;
	/**
	 * Fit ratio from arithScaleRate: the smaller of the screen/image width and height ratios, so
	 * the whole page fits on screen.
	 */
	private float scaleRate;   
		
	/**
	 * Static, so every instance's layout writes the same pair and all page views share the last
	 * laid-out size; setImageBitmap treats 0 as not yet laid out.
	 */
	private static int viewWidth = 0;
	private static int viewHeight = 0;
	
	private int imageWidth;
	private int imageHeight;
	
	/**
	 * Pen widths are multiplied by this and tag positions divided by it, mapping between view
	 * pixels and page coordinates.
	 */
	private float mZoomCurValue = 1;
	private float offsetx = 0.0f;
	private float offsety = 0.0f;
	
	/**
	 * Refilled from the image matrix on each onDraw and handed to shapes for drawing and
	 * hit-testing, so selection uses the matrix of the last drawn frame.
	 */
	private float[] values = new float[9];
	
	/**
	 * The display matrix is the base followed by the supplemental one; zoom and pan in this class
	 * change only mSuppMatrix.
	 */
	protected Matrix mBaseMatrix = new Matrix();
	protected Matrix mSuppMatrix = new Matrix();
	/**
	 * Shared result of getImageViewMatrix, rebuilt on every call.
	 */
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mMatrixValues = new float[9];
	protected Bitmap image=null;
 
	int mThisWidth = -1, mThisHeight = -1; 
	
	/**
	 * Posts the frames of the animated zoom and translate to the thread that created the view.
	 */
	protected Handler mHandler = new Handler();
	
	private static final String TAG = "ImageViewTouchBase";
	/**
	 * Translation already applied by postTranslateDur, so each frame posts only the difference.
	 */
	float _dy=0.0f;
	public TagEditor mTagEditor;
	/**
	 * Guide mode: while true, ACTION_MOVE only repaints a 50-px box around the finger and onDraw
	 * skips previews and stored shapes.
	 */
	private boolean isExactTraceModel=false;//导引状态
	/**
	 * Becomes true once the finger leaves a 5-px box around the down point; until then the gesture
	 * counts as a tap.
	 */
	private boolean isMoved=false;
	private boolean isUped=true;
	private NotePopViewContainer mNotePopViewContainer;
	/**
	 * When false, onDraw shows only the image, with no preview and no stored shapes.
	 */
	private boolean mViewNote=true;
	/**
	 * Link under construction: built in showEditLinkDialog, then pushed to the stack and cleared
	 * by saveView2NoteLayer.
	 */
	private NoteLink mNoteLink;
	private NoteLinkEditDialog noteLinkEditDlg;
	private Handler mNoteHandler;
	
	/**
	 * Kept only to forward to the note popup and the link dialog.
	 */
	private HashMap<Integer,Integer> mPageInfo;
	private int mStartPage;
	
	/**
	 * Removes the most recently committed shape; a null or empty stack leaves everything as is.
	 */
	public void undo() {
			if (mStack!=null&&!mStack.empty()){
				mStack.pop();
				invalidate();
			}
	}
	
	public float getmPenWidth() {
		return mPenWidth;
	}

	/**
	 * The width is stored already multiplied by the zoom value, so mPenWidth is in view pixels;
	 * for example, pen 10 at zoom 1.5 gives 15.
	 */
	public void paintChooser(Paint.Style style,Paint.Cap cap, float penWidth) {
		mPaint.setColor(mColorStyle);
		mPaint.setAntiAlias(true);
		mPaint.setDither(false);
		mPaint.setStyle(style);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(cap);
		mPaint.setStrokeWidth(penWidth*mZoomCurValue);
		mPenWidth=penWidth*mZoomCurValue;
	}
	
	public void setPageInfo(HashMap<Integer, Integer> mPageInfo, int mStartPage) {
		this.mPageInfo = mPageInfo;
		this.mStartPage = mStartPage;
	}

	/**
	 * Builds the paint and the empty stack, which touch and draw both use, so it must run before
	 * either; the starting pen is a round-capped stroke 10 wide.
	 */
	private void initNew(Context context) {
		mContext=context;
		mPaint = new Paint();
		mPenWidth=10f;
		mColorStyle=-R.attr.sidebuffer;
		paintChooser(Paint.Style.STROKE,Paint.Cap.ROUND,10f);
		mStack = new Stack<Shape>();
	}
			
	private Context context2;
/**
 * The image size is stored before init so that arithScaleRate has it when setImageBitmap runs.
 */
public MyImageView(Context context, AttributeSet attrs,int width,int height) {
		super(context, attrs);
		context2=context;
		this.imageHeight=height;
		this.imageWidth=width;
		init();
	}
	
	/**
	 * id identifies the page: onDraw shows stored shapes only when it equals Global.selected, and
	 * storeNote saves under id+1.
	 */
	public MyImageView(Context context,int width,int height,int id) {
		super(context);
		context2=context;
		this.imageHeight=height;
		this.imageWidth=width;
		this.id=id;
		init();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (Global.isDraw) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					// The tag pen acts only on a tap, so drags are ignored.
					if(mNoteStyle == NoteUtils.Tag){
						break;
					}
					// Repaints the union of the old and new 50-px boxes around the finger so that
					// the previous marker is erased.
					if(isExactTraceModel){				
						//导引笔判重
						Rect rect=new Rect((int)mSx- 50, (int)mSy - 50, (int)mEx + 50,(int)mEy + 50);					
					    mSx= (int) event.getX();
					    mSy=(int) event.getY();
					    mEx=mSx;
					    mEy=mSy;
						rect.union((int)mSx- 50, (int)mSy - 50, (int)mEx+50, (int)mEy+50);
						invalidate(rect);
						break;
					}
					mEx = (int) event.getX();
					mEy = (int) event.getY();
					// Drift under 5 px on both axes still counts as a tap; for example, from
					// (100,100) to (104,103) isMoved stays false and the event returns early,
					// skipping the mLx/mLy update.
					if (!isMoved){
						if (Math.abs(mSx - mEx) > 5 || Math.abs(mSy - mEy) > 5) {
							isMoved=true;
						}
					}
					if (!isMoved){
						return true;
					}
					// Line and highlighter share one preview, in which drawLine snaps the end so
					// the segment is horizontal or vertical.
					if (mNoteStyle == NoteUtils.Line || mNoteStyle == NoteUtils.HighLt) {
						drawLine();
					}else if (mNoteStyle == NoteUtils.LiberalLine) {
						drawLiberalLine();
					}else if(mNoteStyle == NoteUtils.Rect || mNoteStyle==NoteUtils.Link){
						drawRect();
					}
					break;
				case MotionEvent.ACTION_DOWN:
					// Style 7 is turned into the line pen when a new gesture starts.
					if (mNoteStyle == 7){
						mNoteStyle = NoteUtils.Line;
					}
					// Start, end and last point all begin at the touch, so the preview starts as a
					// zero-length shape.
					mSx = (int) event.getX();
					mSy = (int) event.getY();
					mEx = mSx;
					mEy = mSy;
					mLx=mSx;
					mLy=mSy;
					// A free curve starts its own point list at the down point.
					if (mNoteStyle == NoteUtils.LiberalLine) {
						mLiberalLine = new LiberalLine();
						mLiberalLine.liberalStart(mSx, mSy,1f,0,0);
					}
					isMoved=false;  
					isUped=false; 
					break;
				case MotionEvent.ACTION_UP:
					isUped=true;
					// Guide mode ends here: the flag moves to isExactModel and the last box is
					// repainted.
					if(isExactTraceModel){						
						isExactModel=true;
						isExactTraceModel=false;   
						invalidate(new Rect((int)mSx-50,(int)mSy-50,(int)mEx+50,(int)mEy+50));
						break;
					}
					//如果没有移动过，则为点击事件,判断是否选中
					if (!isMoved) {
						// A tap first tries to select an existing shape, which opens its popup;
						// only on a miss does the tag pen open the editor at the tap, divided by
						// the zoom value to get page coordinates.
						if(!selected(mSx,mSy)){
							//标签笔点击事件
							if (mNoteStyle == NoteUtils.Tag) {
								mTagEditor.setInitPosition(mEx/mZoomCurValue,mEy/mZoomCurValue,mZoomCurValue);
								mTagEditor.setNoteView(this);
								// A new tag, not the one last viewed or edited.
								mTagEditor.setTarget(null);
								// Shifting 255 into the top byte and OR-ing it in makes the text
								// colour fully opaque whatever alpha mColorStyle has.
								mTagEditor.mTagText.setTextColor(255 << 24 | mColorStyle);
								mTagEditor.setVisibility(View.VISIBLE);
								mTagEditor.setNewAdd(true);	
							}							
						}else{
							invalidate();
						}
						// Returning here skips the mLx/mLy update at the end.
						return true;
					}					
					if(mNoteStyle == NoteUtils.LiberalLine){
						// For a free curve, start and end become its bounding box, so the size
						// check and the redraw region below cover the whole stroke.
						mSx=mLiberalLine.getMinX();
						mSy=mLiberalLine.getMinY();
						mEx=mLiberalLine.getMaxX();
						mEy=mLiberalLine.getMaxY();
						mLiberalLine.liberalUp(mZoomCurValue,mSx,mSy);
					}
					if(isExactModel){
						isExactModel=false;
					}
					// A drag whose box is under 5 px on both axes commits nothing: the area is
					// repainted and the start collapses onto the end.
					if (Math.abs(mSx - mEx) < 5 && Math.abs(mSy - mEy) < 5) {
						invalidate((int)mSx-40,(int)mSy-40,(int)mEx+40,(int)mEy+40);						
						mSx=mEx;
						mSy=mEy;
						break;
					}
					if(mNoteStyle==NoteUtils.LiberalLine){
						// Since mSx was just set to the curve's minimum X, this shifts the stored
						// X offset by -offsetx.
						mLiberalLine.setmOffsetX(mLiberalLine.getmOffsetX()-(mSx+ offsetx-mLiberalLine.getMinX()));
					}
					// A link is saved only after the dialog confirms, so here the dialog opens and
					// the preview stays until it closes.
					if(mNoteStyle==NoteUtils.Link){
						showEditLinkDialog();
						break;
					}else{
						saveView2NoteLayer();									
						// The redraw area is the shape's box padded by the pen width; the end then
						// resets to the start so the live preview disappears.
						invalidate((int)(mSx-mPenWidth), (int)(mSy-mPenWidth), (int)(mEx+mPenWidth), (int)(mEy+mPenWidth));
						mEx=mSx;
						mEy=mSy;
					}
					break;
			}
			mLx = mEx;
			mLy=mEy;
			return true;
		}
		return false;
	}

	/**
	 * 判断是否选中
	 */
	private boolean selected(float x,float y){
		// The first hit in stack order wins, which is the oldest shape under the point; the popup
		// gets this view and the page info before it is shown.
		for(Shape shape:mStack){
			if(shape.isSelected(x,y,values)){
				mNotePopViewContainer.setmSelectedShape(shape);
				mNotePopViewContainer.setmMyImageView(this);
				mNotePopViewContainer.setPageInfo(mPageInfo, mStartPage);
				mNotePopViewContainer.showNoteMenuPopup((int)x,(int)y, true);
				return true;				
			}
		}
		return false;
	}

	public void setNotePopViewContainer(NotePopViewContainer notePopViewContainer) {
		mNotePopViewContainer=notePopViewContainer;
	}

	@Override
	protected void onDraw(Canvas canvas) {     
		super.onDraw(canvas);
		if(mViewNote){
			//获得矩阵
			getImageMatrix().getValues(values);
			if(!isExactTraceModel){
				if (mNoteStyle == NoteUtils.HighLt || mNoteStyle == NoteUtils.Line) {
					canvas.drawLine(mSx, mSy, mEx, mEy, mPaint);
				} else if (mNoteStyle == NoteUtils.LiberalLine) {
					if(mLiberalLine!=null){
						mLiberalLine.draw(canvas, mPaint);						
					}
				}else if(mNoteStyle == NoteUtils.Rect ){
					canvas.drawRect(mSx, mSy, mEx, mEy, mPaint);
				}else if(mNoteStyle == NoteUtils.Link){
					//画矩形边框
					mPaint.setStyle(Paint.Style.STROKE);
					mPaint.setStrokeWidth(2f);
					canvas.drawRect(mSx, mSy, mEx, mEy, mPaint);
					//画透明背景
					mPaint.setStyle(Paint.Style.FILL);
					mPaint.setColor(0x21000000);
					mPaint.setStrokeWidth(mPenWidth);
					canvas.drawRect(mSx, mSy, mEx, mEy, mPaint);
					mPaint.setColor(mColorStyle);
				}
				// Stored shapes are painted only on the currently selected page.
				if (id == Global.selected) {
					if(mStack!=null){
						for(Shape shape:mStack){
							shape.draw(canvas, values);
						}
					}
				}
			}
		}
	}

	/**
	 * Wraps the current gesture in a shape of the pen's type with the current width and colour,
	 * flags it "unupload" and pushes it. For a curve or a link the object built during the gesture
	 * is pushed and its field cleared, so the next gesture starts fresh. Styles not listed push
	 * nothing.
	 */
	private void saveView2NoteLayer(){
		if (mNoteStyle == NoteUtils.HighLt) {
			HighLT highlt= new HighLT(mSx, mSy, mEx, mEy);
			highlt.setmPaint(mPenWidth,mColorStyle);
			highlt.setFlag("unupload");
			mStack.push(highlt);
		}else if (mNoteStyle == NoteUtils.Line) {
			Line line=new Line(mSx, mSy, mEx, mEy); 
			line.setmPaint(mPenWidth,mColorStyle);
			line.setFlag("unupload");
			mStack.push(line);
		} else if (mNoteStyle == NoteUtils.LiberalLine) {
			mLiberalLine.setmPaint(mPenWidth,mColorStyle);
			mLiberalLine.setFlag("unupload");
			mStack.push(mLiberalLine);
			mLiberalLine=null;
		}else if(mNoteStyle == NoteUtils.Rect){
			Rectangle rect=new Rectangle(mSx, mSy, mEx, mEy); 
			rect.setmPaint(mPenWidth,mColorStyle);
			rect.setFlag("unupload");
			mStack.push(rect);
		}else if(mNoteStyle == NoteUtils.Link){
			mNoteLink.setmPoints(mSx, mSy, mEx, mEy);
			mNoteLink.setmPaint(mPenWidth,mColorStyle);
			mNoteLink.setFlag("unupload");
			mStack.push(mNoteLink);
			mNoteLink=null;
		}
	}
	
	private void showEditLinkDialog(){
		// This guard means that a second ACTION_UP while the dialog is showing creates no further
		// link.
		if(noteLinkEditDlg ==null||!noteLinkEditDlg.isShowing()){
			mNoteLink= new NoteLink(getContext());
			mNoteLink.setmNoteHandler(mNoteHandler);
			noteLinkEditDlg = new NoteLinkEditDialog(mContext,R.style.MyDialog);
			noteLinkEditDlg.setPageInfo(mPageInfo, mStartPage);
			mNoteLink.setmType(NoteLink.TYPE_SELF);
			// A new link starts at the first page: page 0 would be put in the page field, whose
			// watcher then deletes before the cursor at 0 and throws.
			mNoteLink.setmPageNum(mStartPage);
			noteLinkEditDlg.setNoteLink(mNoteLink);
			// OK saves only when setNoteLinkAttribute accepts the input; both branches then
			// collapse the preview and close the dialog.
			noteLinkEditDlg.setNoteLinkEditOkOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//判断链接标题或是链接地址是否为空或空名称
					if(noteLinkEditDlg.setNoteLinkAttribute()){
						saveView2NoteLayer();
						mEx=mSx;
						mEy=mSy;
						noteLinkEditDlg.dismiss();
					}else{
						mEx=mSx;
						mEy=mSy;
						noteLinkEditDlg.dismiss();
					}
				}
			});
			noteLinkEditDlg.setNoteLinkEditCancelOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mEx=mSx;
					mEy=mSy;
					noteLinkEditDlg.dismiss();	
				}
			});
			noteLinkEditDlg.setCanceledOnTouchOutside(true);
			// Cancelling, including by a touch outside, also collapses the preview; every
			// dismissal repaints.
			noteLinkEditDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					mEx=mSx;
					mEy=mSy;
				}
			});
			noteLinkEditDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					invalidate();
				}
			});
			noteLinkEditDlg.show();
		}
	}

	/** 
	* @Description: 判断直线是哪种直线
	* @param x1
	* @param y1
	* @param x2
	* @param y2
	* @return  0:水平直线 
 	*             1:垂直直线 
 	*             2:斜直线
	*/
	private int isLineHV(float x1,float y1,float x2,float y2){
		// Float division by zero gives infinity, so dx 0 with dy above 0 falls through to 1. For
		// example, dx 10 and dy 3 give 0.3 (horizontal), dx 3 and dy 10 give vertical, and dx
		// equal to dy gives 2. Both zero returns 0.
		float dx = Math.abs(x2-x1);
		float dy = Math.abs(y2-y1);
 
		//k=0；
		if(dy==0||dy/dx<1){
			return 0;
		}
		//k 不存在
		else if(dx==0||dy/dx>1){
			return 1;
		}else{
			return 2;
		}
	}
	
	//绘制直线
	private void drawLine(){
		// Moves under 2 px on both axes are ignored so that jitter does not trigger redraws.
		if(Math.abs(mSx - mEx) < 2 && Math.abs(mSy - mEy) < 2){
			return;
		}
		Rect localRect=new Rect();//invalidate所需矩形		
		switch (isLineHV(mSx, mSy, mEx, mEy)) {
		case 0:
			//水平
			mEy = mSy;
			break;
		case 1:
			//结束点的X与开始相同,成垂直
			mEx = mSx;
			break;
		case 2:
			//斜线同样按垂直处理
			mEx = mSx;
			break;

		default:
			break;
		}
		//正常显示当前的线条
		localRect.set((int)(Math.min(mSx, mEx)-mPaint.getStrokeWidth()),
					(int)(Math.min(mSy, mEy)-mPaint.getStrokeWidth()),
					(int)(Math.max(mSx, mEx)+mPaint.getStrokeWidth()),
					(int)(Math.max(mSy, mEy)+mPaint.getStrokeWidth()));
		// Invalidates the new segment's box and then the box back to the previous end (mLx/mLy) so
		// the old line is erased; a full invalidate follows.
		invalidate(localRect);
		localRect.set((int)(Math.min(mSx, mLx)-mPaint.getStrokeWidth()),
					  (int)(Math.min(mSy, mLy)-mPaint.getStrokeWidth()),
					  (int)(Math.max(mSx, mLx)+mPaint.getStrokeWidth()),
					  (int)(Math.max(mSy, mLy)+mPaint.getStrokeWidth()));
		invalidate(localRect);
		invalidate();
	}
	
	//绘制自由线
	private void drawLiberalLine(){
		// The border is the pen width so that the region liberalMove returns covers the stroke
		// thickness; a null region means there is nothing to redraw.
		Rect localRect=null;				
		mLiberalLine.setBorder((int)mPenWidth);
		if ((localRect = mLiberalLine.liberalMove(
				mEx, mEy,1f,0,0)) != null) {
			invalidate(localRect);
		}
	}
	
	//绘制矩形
	private void drawRect(){
		//Prepare rect for invalidate
		Rect localRect=new Rect();
		// The union of the old and new rectangles, padded by the stroke width, is repainted so
		// that shrinking the drag erases the old edges.
		localRect.set((int)(Math.min(mSx, mEx)-mPaint.getStrokeWidth()),
				(int)(Math.min(mSy, mEy)-mPaint.getStrokeWidth()),
				(int)(Math.max(mSx, mEx)+mPaint.getStrokeWidth()),
				(int)(Math.max(mSy, mEy)+mPaint.getStrokeWidth()));
		localRect.union((int)(Math.min(mSx, mLx)-mPaint.getStrokeWidth()),
						(int)(Math.min(mSy, mLy)-mPaint.getStrokeWidth()),
						(int)(Math.max(mSx, mLx)+mPaint.getStrokeWidth()),
						(int)(Math.max(mSy, mLy)+mPaint.getStrokeWidth()));
		invalidate(localRect);
	}
	
	//设置笔迹类型
	public void setNoteStyle(int ot) {
		mNoteStyle=ot;
	}

	/**
	 * Returns true when the width is unchanged. The highlighter first forces stroke 20, but a
	 * changed width then overrides it: a highlighter set to 8 at zoom 1 ends with stroke 8.
	 */
	public boolean setmPenWidth(float penWidth) {
		boolean same = true;
		if(mNoteStyle == NoteUtils.HighLt){
			mPaint.setStrokeWidth(20);
		}
		if (mPenWidth != penWidth) {
			mPenWidth = penWidth;
			mPaint.setStrokeWidth(mPenWidth*mZoomCurValue);
			same = false;
		}
		return same;
	}
	
	public void setTagEditor(TagEditor tagEditor) {
		mTagEditor=tagEditor;
	}

	public void setFinish(boolean iffinish) {
		finish=iffinish;
	}

	//将当前图片的笔迹删除
	public void setNull() {
		mStack.clear();
	}
	
	public int getIds() {
		return id;
	}

	/**
	 * Notes are saved under id+1, while uploadNote passes id as is.
	 */
	public void storeNote(Context context,String mImageName){
		NoteUtils.saveNotes(context, this, mImageName, id+1,true);
	}
	
	public void uploadNote(Handler handler,Database db,String mImageName){
		NoteUtils.upload(handler, db, mImageName, id);
	}
	
	private Matrix getCoordinate(){
		//获得矩阵
		Matrix m=this.getImageMatrix();
		//获取图片大小
		Rect rect=this.getDrawable().getBounds();
	    //获得变化
	    float values[]=new float[9];
	    m.getValues(values);
	    return m;
	}
	
	/**
	 * Example: a 1080x1920 screen and a 1500x2000 image give 0.72 and 0.96, so 0.72 is used. An
	 * image size of zero gives infinity.
	 */
	private void arithScaleRate(){
		float w=(float)Global.screenx/(float)imageWidth;
		float h=(float)Global.screeny/(float)imageHeight;
		scaleRate=Math.min(w, h);
	}
	
	public float getScaleRate(){
		return scaleRate;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Tracks the first back press so that onKeyUp can treat its release as a back gesture.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			event.startTracking();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}       
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back while zoomed past 1 resets the zoom instead of going back; otherwise it is handled
		// normally.
		if (keyCode == KeyEvent.KEYCODE_BACK  && event.isTracking() && !event.isCanceled() && getScale() > 1.0f) {

			zoomTo(1.0f);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		// Kept because center and the zoom helpers do nothing without a bitmap.
		image=bitmap;
		arithScaleRate();
		// Zooms about the screen center to the fit ratio. Once a page view has been laid out,
		// center() centers it in the view; before that, layoutToCenter pads the leftover space.
		zoomTo(scaleRate, Global.screenx/2F, Global.screeny/2F);
		if(viewWidth==0)
			layoutToCenter();
	}

	
	/**
	 * Maps the bitmap bounds through the display matrix and shifts them: a side smaller than the
	 * view is centred, and a larger side has its edge gap closed. Horizontally, those gap cases
	 * also add half of the overflow past the screen width. Example: height 800 in a 1000 view with
	 * top 50 gives deltaY = 100 - 50 = 50.
	 */
	public void center(boolean horizontal, boolean vertical) {
        
        if (image == null) {
            return;
        }
        
        Matrix m = getImageViewMatrix();
        float deltaX = 0, deltaY = 0;
        RectF rect = new RectF(0, 0, image.getWidth(), image.getHeight());
        m.mapRect(rect);
        float height = rect.height();
        float width = rect.width();
        if (vertical) {
            if (height < viewHeight) {
                deltaY = (viewHeight - height) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < viewHeight) {
                deltaY = getHeight() - rect.bottom;
            }
        }
        if (horizontal) {
            if (width < viewWidth) {
                deltaX = (viewWidth - width) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -(rect.left + (width-Global.screenx)*1f/2);
            } else if (rect.right < viewWidth) {
                deltaX = viewWidth - rect.right + (width-Global.screenx)*1f/2;
            }
        }
        postTranslate(deltaX, deltaY);
        setImageMatrix(getImageViewMatrix());
    }

	@Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);

        // These are static fields, so the last instance laid out sets them for all.
        viewWidth = r - l;
        viewHeight = b - t;
    }
	
	private void init() {
		// Matrix scale type, so the matrices set here decide where the image is drawn.
		setScaleType(ScaleType.MATRIX);
		initNew(context2);
	}
	 
    /**
     * Pads only the axes with space left over. Example: an image 1000 wide at scale 0.72 is 720
     * wide, so a 1080 screen leaves 360 and it shifts by 180. An axis that overflows is not moved.
     */
    public void layoutToCenter() {
    	float w=imageWidth*getScale();
    	float h=imageHeight*getScale();
    	float wd=Global.screenx-w;
    	float hd=Global.screeny-h;
    	float wDistance=0,hDistance=0;
    	if(wd>0){
    		wDistance=wd/2;
    	}
    	if(hd>0){
    		hDistance=hd/2;
    	}
    	postTranslate(wDistance,hDistance);
    	setImageMatrix(getImageViewMatrix());
    }
    
    /**
     * Reads one entry, such as Matrix.MSCALE_X, through the shared scratch array.
     */
    protected float getValue(Matrix matrix, int whichValue) {
        matrix.getValues(mMatrixValues);
        return mMatrixValues[whichValue];
    }
    
    protected float getScale(Matrix matrix) {
        return getValue(matrix, Matrix.MSCALE_X);
    }
    
    /**
     * The zoom is read from the supplemental matrix's X scale only, so scaling in the base matrix
     * is not counted.
     */
    protected float getScale() {
        return getScale(mSuppMatrix);
    }
    
	/**
	 * Returns the shared mDisplayMatrix, so a caller that keeps it sees later rebuilds.
	 */
	protected Matrix getImageViewMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        return mDisplayMatrix;
    }
	
    protected float maxZoom() {
        if (image == null) {
            return 1F;
        }
        
        float fw = (float) image.getWidth() / (float)mThisWidth;
        float fh = (float) image.getHeight() / (float)mThisHeight;
        return Math.max(fw, fh) * 4;
    }
	
	/** 
	*  Zooms to the specified scale, making centerX and centerY the center of the image.
	*/
	protected void zoomTo(float scale, float centerX, float centerY) {
	    
		// Scales by the ratio to the current zoom so that the target is absolute; for example,
		// current 2 and target 3 posts 1.5. The image is then re-centred.
		float oldScale = getScale();
		float deltaScale = scale / oldScale; 
	    
		mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
		center(true, true);
	}
	
	/**
	* Zooms in to the specified scale in the specified amount of time, making centerX and centerY the center of the image.
	*/
	public void zoomTo(float scale, float centerX, float centerY, final float durationMs) {
		// Never zooms out, because a target at or below the current scale becomes the current
		// scale. Global.scale gets the target at once, and each frame re-posts itself until the
		// duration ends, moving linearly from the old scale.
		float oldScale = getScale();
		if(!(scale > oldScale)){
			scale = oldScale;
		}
		
		Global.scale = scale;
	    
	    final float incrementPerMs = (scale - getScale()) / durationMs;
	    final float oldScale1 = oldScale;
	    final long startTime = System.currentTimeMillis();
	    
	    mHandler.post(new Runnable() {
	        public void run() {
	            long now = System.currentTimeMillis();
	            float currentMs = Math.min(durationMs, now - startTime);
	            float target = oldScale1 + (incrementPerMs * currentMs);
	            zoomTo(target, centerX, centerY);
	            
	            if (currentMs < durationMs) {
	                mHandler.post(this);
	            }
	        }
	    });
	}
	
	/**
	* Zooms to the specified scale, making the center of the image the center of the view.
	*/
	protected void zoomTo(float scale) {
	    
		// The pivot is the view centre.
		float width = getWidth();
		float height = getHeight();
	    
		zoomTo(scale, width/2F, height/2F);
	}
	
	/**
	 * Pans so that the point comes to the view centre, then zooms about that centre.
	 */
	public void zoomToPoint(float scale, float pointX, float pointY) {
		float width = getWidth();
		float height = getHeight();
	    
		panBy(width/2F - pointX, height/2F - pointY);
		zoomTo(scale, width/2F, height/2F);
	}
	
	/**
	* Zooms in by 2x, making the center of the image the center of the view.
	*/
	protected void zoomIn() {
		zoomIn(SCALE_RATE);
	}
	
	/**
	* Zooms out by 2x, making the center of the image the center of the view.
	*/
	protected void zoomOut() {
		zoomOut(SCALE_RATE);
	}
	
	/**
	* Zooms in by the specified scale, making the center of the image the center of the view.
	*/
	protected void zoomIn(float rate) {
	    
		// Multiplies the current zoom, unlike zoomTo, which sets an absolute target.
		if (image == null) {
			return;
		}
	    
		float width = getWidth();
		float height = getHeight();
	    
		mSuppMatrix.postScale(rate, rate, width/2F, height/2F);
		setImageMatrix(getImageViewMatrix());
		center(true, true);
	};
	
	/**
	* Zooms out by the specified scale, making the center of the image the center of the view.
	*/
	protected void zoomOut(float rate) {
	    
		if (image == null) {
			return;
		}
	    
		float width = getWidth();
		float height = getHeight();
	    
		// The zoom-out is tried on a copy first; if it would drop below scale 1, the supplemental
		// matrix is reset to plain scale 1 instead, which also drops any pan.
		Matrix tmp = new Matrix(mSuppMatrix);
		tmp.postScale(1F/rate, 1F/rate, width/2F, height/2F);
		if (getScale(tmp) < 1F) {
			mSuppMatrix.setScale(1F, 1F, width/2F, height/2F);
		} else {
			mSuppMatrix.postScale(1F/rate, 1F/rate, width/2F, height/2F); 
		}
		setImageMatrix(getImageViewMatrix());
		center(true, true);
	};
	
	/**
	 * The X factor is 0.8 and the Y factor is 0.8 times the current Y/X scale ratio, read from the
	 * full image matrix; with equal scales both axes shrink by 0.8, for example 1.0 to 0.8.
	 */
	public void zoomOutDouble(){
		if (image == null){
			return;
		}
		//缩小为长宽上的1*0.8
		float[] values = new float[9]; 
		Matrix matrix = this.getImageMatrix(); 
		matrix.getValues(values); 
		
		float height = this.getImageHeight()*values[Matrix.MSCALE_Y]; 
		float width = this.getImageWidth()*values[Matrix.MSCALE_X];
		float width2 = this.getWidth();
		float height2 = this.getHeight();
		float widthScale = width/(imageWidth*1.25f);
		float heightScale = height/(imageHeight*1.25f);
		heightScale*=0.8f/widthScale;
		mSuppMatrix.postScale(0.8f, heightScale, width2/2F, height2/2F);
		setImageMatrix(getImageViewMatrix());
		center(true, true);
	};
	
	/**
	 * The X factor is 1.25 and the Y factor is 1.25 times the current Y/X scale ratio; with equal
	 * scales both axes grow by 1.25, for example 0.8 to 1.0.
	 */
	public void zoomInDouble(){
		if (image == null){
			return;
		}
		//放大为长宽上的1.25*1.25
		float[] values = new float[9]; 
		Matrix matrix = this.getImageMatrix(); 
		matrix.getValues(values); 
		
		float height = this.getImageHeight()*values[Matrix.MSCALE_Y]; 
		float width = this.getImageWidth()*values[Matrix.MSCALE_X];
		float width2 = this.getWidth();
		float height2 = this.getHeight();
		float widthScale = width*1.25f/imageWidth;
		float heightScale = height*1.25f/imageHeight;
		heightScale*=1.25f/widthScale;
		mSuppMatrix.postScale(1.25f, heightScale, width2/2F, height2/2F);
		setImageMatrix(getImageViewMatrix());
		center(true, true);
	};
	
	/**
	 * Every pan goes into the supplemental matrix and is applied straight away.
	 */
	public void postTranslate(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
	}
	
	/**
	* 在指定的时间内，起始位置移动到目标位置
	* @param dy目标位置
	* @param duration时间
	*/
    protected void postTranslateDur(float dy, float durationMs) {
    	
    	// Each frame moves by the progress minus _dy, so the total equals dy even when frames
    	// arrive late. Example: dy 300 over 300 ms with a frame at 120 ms moves to 120 in all,
    	// less what was already applied.
    	_dy = 0;
    	final float incrementPerMs = dy/ durationMs;
	    final long startTime = System.currentTimeMillis();
	    
	    mHandler.post(new Runnable() {
	        public void run() {
	            long now = System.currentTimeMillis();
	            float currentMs = Math.min( durationMs, now - startTime );
	            postTranslate(0,incrementPerMs * currentMs-_dy);
	            _dy = incrementPerMs * currentMs;
	            
	            if (currentMs < durationMs) {
	                mHandler.post( this );
	            }			
	        }
	    });
	}
		
	/**
	 * Same as postTranslate; the second setImageMatrix sets the same matrix again.
	 */
	protected void panBy(float dx, float dy) {
        postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

	/**
	 * Repaints at once so that showing or hiding notes takes effect.
	 */
	public void setmViewNote(boolean mViewNote) {
		this.mViewNote = mViewNote;
		invalidate();
	}


}
