/*
 * Edits a text tag's content in an inflated EditText and commits it when a finger is lifted on
 * this view. Empty text just hides the editor and shows a message. Other text has its newlines
 * stored as "</br>" and either updates the tag given to setTarget or, with no target, pushes a new
 * TextLink at the setInitPosition point onto the note view's shape stack. setNoteView must be
 * called before a new tag can be created.
 */
package com.cn.vellarex.ebook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.entity.TextLink;

public class TagEditor extends LinearLayout{
	private boolean isNewAdd;
	private float mX,mY;
	private float mZoomCurValue;
	public EditText mTagText;
	public MyImageView mNoteView;
	public NotePopViewContainer mNotePopViewContainer;
	private Context mContext;
	private TextLink target;
	public TagEditor(Context context, AttributeSet attrs) {
		super(context, attrs);	
		this.mContext = context;
		isNewAdd = false;
		// The position stays -1,-1 until setInitPosition supplies one.
		mX = -1;
		mY = -1;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tagedt, this);
		mTagText = (EditText)findViewById(R.id.mTagText);		
	}
	
	private void hideSoftInput(){
		InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
	}
	
	public boolean isNewAdd() {
		return isNewAdd;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Every event is consumed so touches do not pass through; only ACTION_UP commits.
		switch (event.getAction()) 
		{
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				tagEditorAction();
				break;
		}
		return true;
	}
	
	public void setInitPosition(float mX,float mY,float value){
		this.mX = mX;
		this.mY = mY;
		this.mZoomCurValue = value;
	}
	public void setNewAdd(boolean isNewAdd) {
		this.isNewAdd = isNewAdd;
	}
	public void setNotePopViewContainer(NotePopViewContainer mNotePopViewContainer) {
		this.mNotePopViewContainer = mNotePopViewContainer;
	}
	public void setNoteView(MyImageView mNoteView) {
		this.mNoteView = mNoteView;
	}
	public void setTarget(TextLink mTarget) {
		this.target = mTarget;
	}
	
	public void tagEditorAction(){
		String mString = mTagText.getText().toString();
		// Empty text leaves target and isNewAdd as they were, so a later save still updates the
		// same tag.
		if("".equals(mString)){
			this.setVisibility(View.GONE);
        	hideSoftInput();
        	Toast.makeText(mContext, mContext.getResources().getString(R.string.tagedit_empty), 1000).show();
		}else{
			mString = mString.replaceAll("\n", "</br>");
			isNewAdd = false;
			hideSoftInput();
			mTagText.setText("");
        	this.setVisibility(View.GONE);
			// target is not cleared after saving, so setTarget(null) is needed before adding a new
			// tag.
			if(target == null)
			{
				TextLink mLayer =  new TextLink(mContext,mX, mY);
	    		mLayer.setText(mString);
	    		mLayer.setmPaint(10.0F, mNoteView.mColorStyle);
	    		mLayer.setFlag("unupload");
	    		mNoteView.mStack.push(mLayer);
			}else
			{
				// Compares with the trimmed stored text; e.g. stored "hi " and new "hi" count as
				// equal, so nothing is updated or flagged.
				if (!mString.equals(target.getText().toString().trim()))
				{
					target.setText(mString);
					target.setFlag("unupload");
				}
			}
		}
	}
}
