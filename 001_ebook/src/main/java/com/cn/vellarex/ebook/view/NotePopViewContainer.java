/*
 * Shows an editing menu for one selected note shape drawn over a page image, and holds a zoomed
 * image view. A caller sets the selected shape and calls showNoteMenuPopup, which picks one of
 * four cached menu layers (TextLink tag or other shape, with room above the touch point or not),
 * places it and attaches a NoteMenuBtnListener bound to that shape. The menu buttons lead to the
 * tag editor or the link dialog, a color popup, a line-width popup, or removal from the
 * MyImageView's shape stack. A touch on the container itself unchecks the shape, removes the menu
 * and hides the container. setmMyImageView must be called before deleting or editing tags.
 */
package com.cn.vellarex.ebook.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.cn.vellarex.ebook.Global;
import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.entity.NoteLink;
import com.cn.vellarex.ebook.entity.Shape;
import com.cn.vellarex.ebook.entity.TextLink;
import com.cn.vellarex.ebook.read.BookNoteLineSizeAdapter;
import com.cn.vellarex.ebook.read.NoteLinkEditDialog;
import com.cn.vellarex.ebook.utils.DisplayUtil;
import com.cn.vellarex.ebook.utils.NoteUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotePopViewContainer extends RelativeLayout {
	public NotePopViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		// Field initializers run before this body, so these fields still hold their dp defaults
		// here and are overwritten with pixels; for example toolBarTopHeight 65 dp becomes 130 px
		// at density 2.
		imgOffsetY = DisplayUtil.dp2px(context, imgOffsetY);
		toolBarHeight = DisplayUtil.dp2px(context, toolBarHeight);
		colorPopupHeight = DisplayUtil.dp2px(context, colorPopupHeight);
		colorPopupWidth = DisplayUtil.dp2px(context, colorPopupWidth);
		lineSizePopupWidth = DisplayUtil.dp2px(context, lineSizePopupWidth);
		lineSizePopupHeight = DisplayUtil.dp2px(context, lineSizePopupHeight);
		toolBarTopHeight = DisplayUtil.dp2px(context, toolBarTopHeight);
		zoomedImg = new DynamicImageView(mContext);
		// Starts at 1x1 px and is the only child added at construction, so any menu layer added
		// later is drawn above it.
		LayoutParams zoomImgParams = new LayoutParams(1,1);
		zoomedImg.setLayoutParams(zoomImgParams);
		zoomedImg.setBackgroundResource(R.drawable.note_zone_bitmap_bg);
		zoomedImg.setPadding(2, 2, 2, 2);
		addView(zoomedImg);
		
		// Built once and reused: the A layout is chosen when there is room above the touch point
		// and B when there is not, while N layers serve ordinary note shapes and T layers serve
		// TextLink tags. None is a child until showNoteMenuPopup adds it.
		mNoteMenuLayerAN = new NoteMenuLayer(mContext, R.layout.book_note_menu_popup_a, NoteMenuLayer.LAYER_TYPE_NOTE);
		mNoteMenuLayerBN = new NoteMenuLayer(mContext, R.layout.book_note_menu_popup_b, NoteMenuLayer.LAYER_TYPE_NOTE);
		
		mNoteMenuLayerAT = new NoteMenuLayer(mContext, R.layout.book_note_menu_popup_a, NoteMenuLayer.LAYER_TYPE_TAG);
		mNoteMenuLayerBT = new NoteMenuLayer(mContext, R.layout.book_note_menu_popup_b, NoteMenuLayer.LAYER_TYPE_TAG);
		// setNoteMenuLayerParams casts and resizes the existing params, so each layer needs
		// RelativeLayout params before it is first shown.
		mNoteMenuLayerAN.setLayoutParams(new LayoutParams(1,1));
		mNoteMenuLayerBN.setLayoutParams(new LayoutParams(1,1));
		mNoteMenuLayerAT.setLayoutParams(new LayoutParams(1,1));
		mNoteMenuLayerBT.setLayoutParams(new LayoutParams(1,1));
	}
	public Shape getmSelectedShape() {
		return mSelectedShape;
	}
	/**
	 * Clearing the selection unchecks the old shape; passing a new shape neither unchecks the old
	 * one nor checks the new one.
	 */
	public void setmSelectedShape(Shape mSelectedShape) {
		if(mSelectedShape == null && this.mSelectedShape != null)
			this.mSelectedShape.setChecked(false);
		this.mSelectedShape = mSelectedShape;
	}
	/**
	 * Removes the shape from the image's shape stack. The selection is cleared only when that
	 * stack exists, but the menu is always torn down and the container hidden.
	 */
	private void deleteNote(Shape layer)
	{
		if (myImageView.mStack != null)
		{
			myImageView.mStack.remove(layer);	
			mSelectedShape = null;
		}
		hideNoteMenuLayer();
		this.setVisibility(View.GONE);
	}
	/**
	 * Centers the menu on x and clamps it to the screen; e.g. with a normalWidth of 300 px and
	 * screenx 1080, x 100 gives -50 and becomes 0, and x 1000 gives 850 and becomes 780.
	 */
	private int getNoteMenuLayerOffsetX(int x,int y)
	{
		int offsetX = (x - NoteMenuLayer.normalWidth/2);
		if(offsetX < 0)
			offsetX = 0;
		if(offsetX + NoteMenuLayer.normalWidth  > Global.screenx)
			offsetX = Global.screenx - NoteMenuLayer.normalWidth;
		return offsetX;
	}
	// Place the menu above the touch point unless it would reach into the top toolbar
	private int getNoteMenuLayerOffsetY(int x,int y)
	{
		// Example: with normalHeight 120 and toolBarTopHeight 130, y 400 gives 280; y 200 stays
		// 200, so the menu opens at the touch point.
		if(y - NoteMenuLayer.normalHeight > toolBarTopHeight)
			y = y - NoteMenuLayer.normalHeight;
		return y;
	}
	/**
	 * Applies the same room-above test as getNoteMenuLayerOffsetY, so the A layout goes with a
	 * menu placed above the point. Tags always get 175x62 dp; other shapes are sized and
	 * configured by setNoteMenu.
	 */
	private NoteMenuLayer getNoteMenuLayerShow(int x, int y)
	{
		NoteMenuLayer mNoteMenuLayerShow = null;
		if(mSelectedShape instanceof TextLink)
		{
			if(y - NoteMenuLayer.normalHeight < toolBarTopHeight)
			{
				setNoteMenuLayerParams(mNoteMenuLayerBT, 175, 62);
				mNoteMenuLayerShow = mNoteMenuLayerBT;
				
			}else
			{
				setNoteMenuLayerParams(mNoteMenuLayerAT, 175, 62);
				mNoteMenuLayerShow = mNoteMenuLayerAT;
			}
		}else
		{
			if(y - NoteMenuLayer.normalHeight < toolBarTopHeight)
			{
				setNoteMenu(mSelectedShape, mNoteMenuLayerBN);
				mNoteMenuLayerShow = mNoteMenuLayerBN;
			}else
			{
				setNoteMenu(mSelectedShape, mNoteMenuLayerAN);
				mNoteMenuLayerShow = mNoteMenuLayerAN;
			}
		}
		return mNoteMenuLayerShow;
	}
	/**
	 * Dismisses whichever popups are showing and detaches the current layer; the layer objects
	 * stay cached for the next showNoteMenuPopup.
	 */
	public void hideNoteMenuLayer()
	{
		if(mNoteColorPopupWindow != null && mNoteColorPopupWindow.isShowing())
		{
			mNoteColorPopupWindow.dismiss();
		}
		if(mNoteLineSizePopupWindow != null && mNoteLineSizePopupWindow.isShowing())
		{
			mNoteLineSizePopupWindow.dismiss();
		}
		if (mNoteMenuLayerShow != null)
			removeView(mNoteMenuLayerShow);
		mNoteMenuLayerShow = null;
	}
	/**
	 * Resets every swatch to its plain color before the tapped one gets its selected-border
	 * drawable.
	 */
	private void setColorDefaultBg()
	{
		ibtnBlk.setBackgroundColor(Color.BLACK);
		ibtnRed.setBackgroundColor(Color.RED);
		ibtnYel.setBackgroundColor(Color.YELLOW);
		ibtnGrn.setBackgroundColor(Color.GREEN);
		ibtnBlu.setBackgroundColor(Color.BLUE);
	}
	/**
	 * A link shows the edit button. Highlights and rectangles hide edit and size and use the
	 * narrower 120 dp width. All other styles show the size button.
	 */
	private void setNoteMenu(Shape layer, NoteMenuLayer layerShow)
	{
		if(layer.getmStyle() == NoteUtils.Link)
		{
			setNoteMenuLayerParams(layerShow, 175, 62);
			layerShow.getIbtnNoteEdit().setVisibility(View.VISIBLE);
			layerShow.getIbtnNoteSize().setVisibility(View.GONE);
		}else if(layer.getmStyle() == NoteUtils.HighLt || layer.getmStyle() == NoteUtils.Rect)
		{			
			setNoteMenuLayerParams(layerShow, 120, 62);
			layerShow.getIbtnNoteEdit().setVisibility(View.GONE);
			layerShow.getIbtnNoteSize().setVisibility(View.GONE);
		}else
		{
			setNoteMenuLayerParams(layerShow, 175, 62);
			layerShow.getIbtnNoteEdit().setVisibility(View.GONE);
			layerShow.getIbtnNoteSize().setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Changes the layer's existing params object in place, in pixels, so the margins set later in
	 * showNoteMenuPopup end up on the same object.
	 */
	private void setNoteMenuLayerParams(NoteMenuLayer layer, int layerWidth, int layerHeight)
	{
		LayoutParams layoutParams = (LayoutParams) layer.getLayoutParams();
		layoutParams.width = DisplayUtil.dp2px(mContext, layerWidth);
		layoutParams.height =  DisplayUtil.dp2px(mContext, layerHeight);
		layer.setLayoutParams(layoutParams);
	}
	/**
	 * A new dialog is created only when none is showing, so repeated taps do not stack dialogs.
	 * Only OK applies the dialog's values and marks the link "unupload"; Cancel and outside touch
	 * leave the link as it was.
	 */
	private void showEditLinkDialog(final NoteLink noteLink)
	{
		if(noteLinkEditDlg == null || !noteLinkEditDlg.isShowing())
		{
			noteLinkEditDlg = new NoteLinkEditDialog(mContext,R.style.MyDialog);
			// Passes on whatever setPageInfo stored last.
			noteLinkEditDlg.setPageInfo(mPageInfo, mStartPage);
			noteLinkEditDlg.setNoteLink(noteLink);
			noteLinkEditDlg.setNoteLinkEditOkOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					noteLinkEditDlg.setNoteLinkAttribute();	
					noteLink.setFlag("unupload");
					noteLinkEditDlg.dismiss();
				}
			});
			noteLinkEditDlg.setNoteLinkEditCancelOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					noteLinkEditDlg.dismiss();
				}
			});
			noteLinkEditDlg.setCanceledOnTouchOutside(true);
			noteLinkEditDlg.show();
		}
	}
	/**
	 * Works as a toggle: a tap while the popup is open only dismisses it. Otherwise a new panel is
	 * inflated on each open and the swatch fields are rebound to its views.
	 */
	private void showNoteColorPopup(Shape shape, View parent)
	{
		// The shown menu supplies the anchor position, so nothing opens without it.
		if(shape != null && mNoteMenuLayerShow != null){
			if(mNoteColorPopupWindow != null && mNoteColorPopupWindow.isShowing())
			{
				mNoteColorPopupWindow.dismiss();
			}else
			{
				View view = LayoutInflater.from(mContext).inflate(R.layout.note_color_dlg, null);
				ibtnRed = (ImageButton) view.findViewById(R.id.mNoteColorDlgToRed);
				ibtnRed.setBackgroundColor(Color.RED);
				ibtnYel = (ImageButton) view.findViewById(R.id.mNoteColorDlgToYel);
				ibtnBlu = (ImageButton) view.findViewById(R.id.mNoteColorDlgToBlu);
				ibtnGrn = (ImageButton) view.findViewById(R.id.mNoteColorDlgToGrn);
				ibtnBlk = (ImageButton) view.findViewById(R.id.mNoteColorDlgToBlk);
				NoteColorBtnListener lsnr = new NoteColorBtnListener(shape);
				ibtnBlk.setOnClickListener(lsnr);
				ibtnRed.setOnClickListener(lsnr);
				ibtnBlu.setOnClickListener(lsnr);
				ibtnGrn.setOnClickListener(lsnr);
				ibtnYel.setOnClickListener(lsnr);
				mLayoutNoteColorWinBack = (LinearLayout) view.findViewById(R.id.note_color_win_back);
				// Read mode 1 selects the night background; any other value uses the normal one.
				if (mReadMode == 1)
				{
					mLayoutNoteColorWinBack.setBackgroundResource(R.drawable.epub_lum_back_nightmode);		    
				}else
				{
					mLayoutNoteColorWinBack.setBackgroundResource(R.drawable.epub_lum_back);
				}
				mNoteColorPopupWindow = new PopupWindow(view,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);		
				ColorDrawable d = new ColorDrawable(686869);
				mNoteColorPopupWindow.setBackgroundDrawable(d);
				mNoteColorPopupWindow.setFocusable(true);
				// Anchors at the menu's top-left corner, then pulls the popup back inside this
				// view; e.g. with width 1080 and a 680 px popup, a menu at left 600 gives x 400.
				int x = mNoteMenuLayerShow.getLeft();
				int y = mNoteMenuLayerShow.getTop();
				if(x + colorPopupWidth > this.getWidth())
					x = this.getWidth() - colorPopupWidth;
				if(y + colorPopupHeight > this.getHeight())
					y = this.getHeight() - colorPopupHeight;				
				mNoteColorPopupWindow.showAtLocation(this,Gravity.NO_GRAVITY,x,y);
			}
		}
	}
	/**
	 * Same toggle and placement as the color popup, except that a shown menu is checked only when
	 * opening.
	 */
	private void showNoteLineSizePopup(Shape shape, View parent)
	{
		if(shape != null ){
			if(mNoteLineSizePopupWindow != null && mNoteLineSizePopupWindow.isShowing())
			{
				mNoteLineSizePopupWindow.dismiss();
			}else if (mNoteMenuLayerShow != null){
				
				View view = LayoutInflater.from(mContext).inflate(R.layout.note_line_size_dlg, null);
				lvNoteLineSizeList = (ListView) view.findViewById(R.id.note_line_size_list);
				mLayoutNoteLineSizeWinBack = (RelativeLayout) view.findViewById(R.id.win_back);
				if (mReadMode == 1)
				{
					mLayoutNoteLineSizeWinBack.setBackgroundResource(R.drawable.epub_lum_back_nightmode);		    
				}else
				{
					mLayoutNoteLineSizeWinBack.setBackgroundResource(R.drawable.epub_lum_back);
				}
				// Rebuilt from lineSizes on each open; NoteLineSizeItemClickListener reads the
				// "lineSize" value back by row position.
				lineSizeList = new ArrayList<Map<String,Object>>();
				for(int i = 0; i < lineSizes.length; i++)
				{
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("lineSize", lineSizes[i]);
					lineSizeList.add(map);
				}
				BookNoteLineSizeAdapter adapter = new BookNoteLineSizeAdapter(mContext, lineSizeList);
				lvNoteLineSizeList.setAdapter(adapter);
				lvNoteLineSizeList.setOnItemClickListener(new NoteLineSizeItemClickListener(shape));
				mNoteLineSizePopupWindow = new PopupWindow(view,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				ColorDrawable d = new ColorDrawable(686869);
				mNoteLineSizePopupWindow.setBackgroundDrawable(d);
				mNoteLineSizePopupWindow.setFocusable(true);
				int x = mNoteMenuLayerShow.getLeft();
				int y = mNoteMenuLayerShow.getTop();
				if(x + lineSizePopupWidth > this.getWidth())
					x = this.getWidth() - lineSizePopupWidth;
				if(y + lineSizePopupHeight > this.getHeight())
					y = this.getHeight() - lineSizePopupHeight;
				mNoteLineSizePopupWindow.showAtLocation(this,Gravity.NO_GRAVITY,x,y);
			}
		}
	}
	/**
	 * Keeps the shape captured when the popup opened, so a later selection change does not
	 * retarget it.
	 */
	class NoteColorBtnListener implements OnClickListener{
		Shape mLayer = null;
		public NoteColorBtnListener(Shape layer){
			this.mLayer = layer;
		}
		@Override
		public void onClick(View v) {			
			setColorDefaultBg();
			switch(v.getId())
	    	{
		    	case R.id.mNoteColorDlgToRed:
		    		ibtnRed.setBackgroundResource(R.drawable.stocke_red_bg_xml);
		    		mLayer.setColor(-R.attr.sidebuffer);
		    		break;
		    	case R.id.mNoteColorDlgToYel:
		    		ibtnYel.setBackgroundResource(R.drawable.stocke_yel_bg_xml);
		    		// These swatches use ARGB colors with alpha 0x80, about half opacity.
		    		mLayer.setColor(0x80ffff00);
		    		break;
		    	case R.id.mNoteColorDlgToGrn:
		    		ibtnGrn.setBackgroundResource(R.drawable.stocke_grn_bg_xml);
		    		mLayer.setColor(0x8035ff43);
		    		break;
		    	case R.id.mNoteColorDlgToBlu:
		    		ibtnBlu.setBackgroundResource(R.drawable.stocke_blue_bg_xml);
		    		mLayer.setColor(0x800000ff);
		    		break;
		    	case R.id.mNoteColorDlgToBlk:
		    		ibtnBlk.setBackgroundResource(R.drawable.stocke_blk_bg_xml);
		    		mLayer.setColor(0x80000000);
		    		break;
	    	}
			// Dismisses and redraws only while the popup is still showing.
			if(mNoteColorPopupWindow != null && mNoteColorPopupWindow.isShowing())
			{
				mNoteColorPopupWindow.dismiss();
				invalidate();
			}
		}
    }
	
	class NoteLineSizeItemClickListener implements AdapterView.OnItemClickListener{

		Shape mLayer = null;
	
		public NoteLineSizeItemClickListener(Shape shape)
		{
			this.mLayer = shape;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Row positions follow the order of lineSizes, so tapping row 1 sets a pen width of 5.
			mLayer.setmPenWidth((Integer) lineSizeList.get(position).get("lineSize"));
			mNoteLineSizePopupWindow.dismiss();
			invalidate();
		}
		
	}
	/**
	 * Dispatches by view id, so each menu layout must use these button ids.
	 */
	class NoteMenuBtnListener implements OnClickListener{
		private Shape mLayer = null;
		public NoteMenuBtnListener(Shape shape){
			this.mLayer = shape;
		}
		public Shape getmLayer() {
			return mLayer;
		}
		public void setmLayer(Shape mLayer) {
			this.mLayer = mLayer;
		}
		@Override
		public void onClick(View v) {		
			switch(v.getId()){
				case R.id.ibtn_edit_note:
					// Tags open the tag editor. Other shapes reach this case only from menus where
					// setNoteMenu showed the edit button, which it does for Link style.
					if(mLayer instanceof TextLink)
					{
						TextLink textLink = (TextLink)mLayer;
						showTagEditor(textLink);
					}else
					{
						showEditLinkDialog((NoteLink) mLayer);
					}
					break;
				case R.id.ibtn_color_note:
					showNoteColorPopup(mLayer, v);
					break;
				case R.id.ibtn_size_note:
					showNoteLineSizePopup(mLayer, v);
					break;
				case R.id.ibtn_del_note:
					deleteNote(mLayer);
					break;
			}
		}
	}	

	public void hideZoomedImg(){
		zoomedImg.setVisibility(View.GONE);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Expects a selected shape. Consumes every touch, so nothing beneath the open container
		// receives it.
		mSelectedShape.setChecked(false);
		hideNoteMenuLayer();
		this.setVisibility(View.GONE);
		return true;
	}
	public void setPageInfo(HashMap<Integer, Integer> pageInfo, int startPage)
	{
		this.mPageInfo = pageInfo;
		this.mStartPage = startPage;
	}

	public void setReadMode(int mode) {
		mReadMode = mode;
	}
	
	public void showNoteMenuPopup(int left, int top, boolean isNewNote)
	{
		if (mSelectedShape == null) return;
		setVisibility(View.VISIBLE);
		
		// A new listener per call binds the menu buttons to the shape selected now.
		menuBtnListener = new NoteMenuBtnListener(mSelectedShape);
		if (mNoteMenuLayerShow != null)
		{
			// A cached layer may be attached already, and addView throws on a view that has a
			// parent, so the current one is removed first.
			this.removeView(mNoteMenuLayerShow);
		}
		mNoteMenuLayerShow = getNoteMenuLayerShow(left, top);
		mNoteMenuLayerShow.setBtnListener(menuBtnListener);
		int x = getNoteMenuLayerOffsetX(left, top);
		int y = getNoteMenuLayerOffsetY(left, top);
		// These are the params resized in setNoteMenuLayerParams; the margins place the layer
		// inside this RelativeLayout.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mNoteMenuLayerShow.getLayoutParams();
		params.leftMargin = x;
		params.topMargin = y;
		
		
		this.addView(mNoteMenuLayerShow, params);
	}
	
	public void setmMyImageView(MyImageView myImageView) {
		this.myImageView = myImageView;
	}
	
	public void showTagEditor(TextLink mLayer)
	{
		if(myImageView.mTagEditor != null){
			// Stored text uses "</br>" (the notepad "&nbsp;") for line breaks, and TagEditor converts
			// them back to "</br>" on save. Does nothing if the image has no tag editor.
			myImageView.mTagEditor.mTagText.setText(mLayer.getText().replaceAll("</br>|&nbsp;", "\n"));
			// setTarget makes the editor's next save update this tag instead of creating a new
			// one.
			myImageView.mTagEditor.mTagText.setTextColor(mLayer.getColor());
			myImageView.mTagEditor.mTagText.setEnabled(true);
			myImageView.mTagEditor.setTarget(mLayer);
			myImageView.mTagEditor.setVisibility(View.VISIBLE);	
		}
	}
	
	private Shape mSelectedShape;
	private List<Map<String, Object>> lineSizeList;
	private LinearLayout mLayoutNoteColorWinBack;
	private RelativeLayout mLayoutNoteLineSizeWinBack;
	private ImageButton ibtnBlk;
	private ImageButton ibtnRed;
	private ImageButton ibtnYel;
	private ImageButton ibtnGrn;
	private ImageButton ibtnBlu;
	private ListView lvNoteLineSizeList;
	private int colorPopupHeight = 80;
	private int colorPopupWidth = 340;
	private int imgOffsetY = 20;
	private int lineSizePopupHeight = 220;
	private int lineSizePopupWidth = 280;
	private PopupWindow mNoteColorPopupWindow;
	private PopupWindow mNoteLineSizePopupWindow;
	private int[] lineSizes = {2,5,10};
	private int mReadMode = 0;
	private NoteMenuLayer mNoteMenuLayerShow;
	private NoteMenuBtnListener menuBtnListener;
	private NoteLinkEditDialog noteLinkEditDlg;
	private int toolBarHeight = 30;
	private int toolBarTopHeight = 65;
	private Context mContext;
	private DynamicImageView zoomedImg;
	private NoteMenuLayer mNoteMenuLayerAN;
	private NoteMenuLayer mNoteMenuLayerBN;
	private NoteMenuLayer mNoteMenuLayerAT;
	private NoteMenuLayer mNoteMenuLayerBT;
	private HashMap<Integer, Integer> mPageInfo;
	private int mStartPage;
	private MyImageView myImageView;
}
