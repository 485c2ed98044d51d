/*
 * Builds a floating note menu by inflating the given layout into itself and choosing from the
 * layer type which buttons show. A single click listener, set through setBtnListener, is attached
 * to all five buttons, and the listener's layer is kept. Position is stored as four edges, sized
 * from the two static fields that every constructor overwrites.
 */
package com.cn.vellarex.ebook.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.entity.Shape;
import com.cn.vellarex.ebook.utils.DisplayUtil;

/**-----------------------------------------------------------------------------
 * 	@ClassName 		NoteMenuLayer.java
 *  @Description 	图层菜单
 -----------------------------------------------------------------------------*/
public class NoteMenuLayer extends LinearLayout {
	
	/**
	 * Note layers show colour, delete and size and hide text. Tag layers show colour, delete and
	 * edit and hide text and size. Any other value keeps the layout's own visibility.
	 */
	public static final int LAYER_TYPE_NOTE = 1;
	public static final int LAYER_TYPE_TAG = 2;
	private int mBottom;
	private NotePopViewContainer.NoteMenuBtnListener mBtnListener;
	private Shape mLayer;
	private int mLeft;
	private int mRight;
	private int mTop;

	private Button ibtnNoteColor;
	private Button ibtnNoteDel;
	private Button ibtnNoteEdit;
	private Button ibtnNoteSize;
	private Button ibtnNoteText;


	public NoteMenuLayer( Context context, int layout, int layerType ) {
		super(context);
		setWillNotDraw(false);
		View menu = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, this);
		ibtnNoteText = (Button) menu.findViewById(R.id.ibtn_text_note);
		ibtnNoteColor = (Button) menu.findViewById(R.id.ibtn_color_note);
		ibtnNoteSize = (Button) menu.findViewById(R.id.ibtn_size_note);
		ibtnNoteDel = (Button) menu.findViewById(R.id.ibtn_del_note);
		ibtnNoteEdit = (Button) menu.findViewById(R.id.ibtn_edit_note);
		// These sizes are static and shared by all instances, so the values computed by the latest
		// menu apply to every menu.
		NoteMenuLayer.normalWidth = DisplayUtil.dp2px(context, 175);
		NoteMenuLayer.normalHeight = DisplayUtil.dp2px(context, 62);
		// The starting bounds place the menu above and left of the origin with one pixel inside.
		// For example, a width of 350 gives left -349 and right 1.
		mLeft = 1 - normalWidth;
		mTop = 1 - normalHeight;
		mBottom = 1;
		mRight = 1;
		if(layerType == LAYER_TYPE_NOTE){
			ibtnNoteText.setVisibility(View.GONE);
			ibtnNoteColor.setVisibility(View.VISIBLE);
			ibtnNoteDel.setVisibility(View.VISIBLE);
			ibtnNoteSize.setVisibility(View.VISIBLE);
		}
		if(layerType == LAYER_TYPE_TAG){
			ibtnNoteText.setVisibility(View.GONE);
			ibtnNoteColor.setVisibility(View.VISIBLE);
			ibtnNoteDel.setVisibility(View.VISIBLE);
			ibtnNoteEdit.setVisibility(View.VISIBLE);
			ibtnNoteSize.setVisibility(View.GONE);
		}
		
	}



	public Button getIbtnNoteColor() {
		return this.ibtnNoteColor;
	}

	public Button getIbtnNoteDel() {
		return this.ibtnNoteDel;
	}

	public Button getIbtnNoteEdit() {
		return this.ibtnNoteEdit;
	}
	
	public Button getIbtnNoteSize() {
		return this.ibtnNoteSize;
	}

	public Button getIbtnNoteText() {
		return this.ibtnNoteText;
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	/**
	 * Clicks from all five buttons reach this one listener; call this after construction so the
	 * buttons respond.
	 */
	public void setBtnListener( NotePopViewContainer.NoteMenuBtnListener paramNoteMenuBtnListener) {
		mBtnListener = paramNoteMenuBtnListener;
		ibtnNoteText.setOnClickListener( mBtnListener);
		ibtnNoteColor.setOnClickListener(mBtnListener);
		ibtnNoteSize.setOnClickListener(mBtnListener);
		ibtnNoteDel.setOnClickListener(mBtnListener);
		ibtnNoteEdit.setOnClickListener(mBtnListener);
		mLayer = mBtnListener.getmLayer();
	}
	
	/**
	 * These setters only swap the stored reference; the inflated button and any listener already
	 * attached stay as they were.
	 */
	public void setIbtnNoteColor( Button paramButton) {
		ibtnNoteColor = paramButton;
	}
	
	public void setIbtnNoteDel( Button paramButton) {
		ibtnNoteDel = paramButton;
	}
	
	public void setIbtnNoteEdit( Button paramButton) {
			ibtnNoteEdit = paramButton;
	}
	
	public void setIbtnNoteSize( Button paramButton) {
		ibtnNoteSize = paramButton;
	}

	public void setIbtnNoteText( Button paramButton) {
		ibtnNoteText = paramButton;
	}

	/**
	 * Right and bottom follow from the shared static size, so a change to normalWidth or
	 * normalHeight affects every menu positioned afterwards.
	 */
	public void setPosition( int left, int top) {
		mLeft = left;
		mTop = top;
		mRight = mLeft + normalWidth;
		mBottom = mTop + normalHeight;
		invalidate();
	}

	public static int normalWidth = 175;
	public static int normalHeight = 62;
	
}
