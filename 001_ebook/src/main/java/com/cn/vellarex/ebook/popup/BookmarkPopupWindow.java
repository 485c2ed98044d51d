/*
 * Bookmark popup opened below its anchor, with two panes: a bookmark list and an add-bookmark
 * form. initViews finds the widgets, applies night or day colours, binds the adapter and wires the
 * handlers. Those handlers switch panes, toggle edit mode and pass adds, clear-all and selections
 * to a ReaderViewActionListener. initViews reads mReadMode and the adapter only once, so call
 * setReadMode and setBookmarkAdapter before it runs; the handlers read the listener when tapped.
 */
package com.cn.vellarex.ebook.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.listener.ReaderViewActionListener;
import com.cn.vellarex.ebook.read.BookmarkAdapterEx;

public class BookmarkPopupWindow extends PopupWindowBar {

	private BookmarkAdapterEx bookmarkAdapter=null;
	private Context mContext;
	private Button addBookmarksButton;
	private Button editBookmarksButton;
	private ListView bookmarkslist;
	/**
	 * Kept in step with the adapter's isEditable. The add button's label also works as a mode flag
	 * for its own handler.
	 */
	private boolean isBookmarkEditable = false;
	private LinearLayout mLayoutBookmarkWinBack;	//书签背景视图
	private LinearLayout mLayoutAddBookmarkWinBack;	//添加书签背景视图
	private TextView mTvTitle;
	private TextView mTvAddTitle;
	
	private ReaderViewActionListener actionListener;
	/**
	 * A value of 1 selects night colours in initViews and any other value gives day colours.
	 */
	private int mReadMode = 0;

	public BookmarkPopupWindow(Context context, View item, View parent)
	{
		super(item, parent);
		mContext = context;
		
		setMode(QuickAction.MODE_BELOW);		
		setOffsetY(20);
	}
	

	@Override
	public void initViews()
	{
		super.initViews();
		addBookmarksButton = (Button)mPopubView.findViewById(R.id.addbookmark);
    	editBookmarksButton = (Button)mPopubView.findViewById(R.id.editbookmark);
    	bookmarkslist = (ListView)mPopubView.findViewById(R.id.bookmarkslist);
    	
    	mLayoutBookmarkWinBack = (LinearLayout)mPopubView.findViewById(R.id.bookmark_win_back);
    	mLayoutAddBookmarkWinBack = (LinearLayout)mPopubView.findViewById(R.id.addbookmarksview);
    	
    	mTvTitle = (TextView)mPopubView.findViewById(R.id.bookmarkstitle);
    	mTvAddTitle = (TextView)mPopubView.findViewById(R.id.txtTitle);
    	
    	Button btnOk = (Button)mPopubView.findViewById(R.id.btnOk);
		Button btnCancel = (Button)mPopubView.findViewById(R.id.btnCancel);
    	
		// 1 为黑夜模式
		if(mReadMode == 1){
			mLayoutBookmarkWinBack.setBackgroundResource(R.drawable.epub_lum_back_nightmode);
			mLayoutAddBookmarkWinBack.setBackgroundResource(R.drawable.epub_lum_back_nightmode);
			bookmarkslist.setDivider(new ColorDrawable(mContext.getResources().getColor(R.color.divider_color_night)));
			bookmarkslist.setDividerHeight(1);	//黑色模式分割线
			int colorText = mContext.getResources().getColor(R.color.night_mode_text_color);		//黑夜模式
			mTvTitle.setTextColor(colorText);
			mTvAddTitle.setTextColor(colorText);
			editBookmarksButton.setTextColor(colorText);
			editBookmarksButton.setBackgroundResource(R.drawable.popup_btn_night);
			addBookmarksButton.setTextColor(colorText);
			addBookmarksButton.setBackgroundResource(R.drawable.popup_btn_night);
			btnOk.setTextColor(colorText);
			btnOk.setBackgroundResource(R.drawable.popup_btn_night);
			btnCancel.setTextColor(colorText);
			btnCancel.setBackgroundResource(R.drawable.popup_btn_night);
		} 
		else{		//黑夜模式和白天模式字体、背景颜色　替换
			mLayoutBookmarkWinBack.setBackgroundResource(R.drawable.epub_lum_back);
			mLayoutAddBookmarkWinBack.setBackgroundResource(R.drawable.epub_lum_back);
			int colorText = mContext.getResources().getColor(R.color.read_set_text_color);		//日常模式
			mTvTitle.setTextColor(colorText);
			mTvAddTitle.setTextColor(colorText);
			editBookmarksButton.setTextColor(colorText);
			editBookmarksButton.setBackgroundResource(R.drawable.popup_btn);
			addBookmarksButton.setTextColor(colorText);
			addBookmarksButton.setBackgroundResource(R.drawable.popup_btn);
			btnOk.setTextColor(colorText);
			btnOk.setBackgroundResource(R.drawable.popup_btn);
			btnCancel.setTextColor(colorText);
			btnCancel.setBackgroundResource(R.drawable.popup_btn);
		}
    	
    	
    	 
    	// Binds whatever adapter was set at this point; a later setBookmarkAdapter call does not
    	// rebind the list.
    	bookmarkslist.setAdapter(bookmarkAdapter);

        addBookmarksButton.setOnClickListener(new Button.OnClickListener()
    	{
    		public void onClick(View v) {   	    		
    			// The button's label decides the action. While it shows the add text, a tap hides
    			// the list pane and shows the add form. After edit mode relabels it as clear-all,
    			// the same tap asks the listener to delete every bookmark.
    			String strAdd = mContext.getResources().getString(R.string.bookmark_btn_add);
    			if(addBookmarksButton.getText().toString().equals(strAdd)) {
    		    	View bookmarksview = mPopubView.findViewById(R.id.bookmarksview);
    		    	View addbookmarksview = mPopubView.findViewById(R.id.addbookmarksview);   		    	
    		    	bookmarksview.setVisibility(View.GONE);
    		    	addbookmarksview.setVisibility(View.VISIBLE);
    			} else {
    				actionListener.onDeleteAllBookmarks();
    			}
    		}
        	
        }); 
        
        editBookmarksButton.setOnClickListener(new Button.OnClickListener()
    	{
    		public void onClick(View v) {
    			
    			// The soft keyboard is hidden on every tap, whichever branch follows.
    			InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    		    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    			
    			// With an empty list, edit mode cannot be entered. If the add button no longer
    			// shows its add label, both labels, the adapter and isBookmarkEditable are reset
    			// to normal mode.
    			if(bookmarkslist.getCount() == 0) {
    				String strAdd = mContext.getResources().getString(R.string.bookmark_btn_add);
	    			if(!addBookmarksButton.getText().toString().equals(strAdd)) {
		    			editBookmarksButton.setText(R.string.bookmark_btn_edit);
		    	    	addBookmarksButton.setText(R.string.bookmark_btn_add);
		    	    	bookmarkAdapter.isEditable = false;
		    	    	bookmarkAdapter.notifyDataSetChanged();
		    			isBookmarkEditable = false;
	    			}
    			} else {
	    			// With a non-empty list, each tap toggles edit mode. It swaps the labels, sets
	    			// the adapter's isEditable and calls notifyDataSetChanged so the rows redraw
	    			// in the new state.
	    			if(isBookmarkEditable == false) {
		    			editBookmarksButton.setText(R.string.bookmark_btn_edit_back);
		    	    	addBookmarksButton.setText(R.string.bookmark_btn_clearall);
		    	    	bookmarkAdapter.isEditable = true;
		    	    	bookmarkAdapter.notifyDataSetChanged();
		    			isBookmarkEditable = true;
	    			} else {
	    				
		    			editBookmarksButton.setText(R.string.bookmark_btn_edit);
		    	    	addBookmarksButton.setText(R.string.bookmark_btn_add);
		    	    	bookmarkAdapter.isEditable = false;
		    	    	bookmarkAdapter.notifyDataSetChanged();
		    			isBookmarkEditable = false;
	    			}
    			}
    		}
    	});
        
        bookmarkslist.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
    		public void onItemClick(AdapterView<?> parent, View view,int position,long id){
    			
    			// The position indexes mBookmarkList directly, so that list's order must match the
    			// rows shown. The page number goes to the listener and the popup closes.
    			String strPageNo = bookmarkAdapter.mBookmarkList.get(position).getPageNo();
    			actionListener.onBookmarkSel(strPageNo);
    			
    			dismiss();
    		}
    	});


		btnOk.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v) {
		    	 View bookmarksview = mPopubView.findViewById(R.id.bookmarksview);
		    	 View addbookmarksview = mPopubView.findViewById(R.id.addbookmarksview);
		    	 EditText edt = (EditText)mPopubView.findViewById(R.id.edtBookmarktitle); 
		    	 // The title is passed exactly as typed, even if empty. The field is then cleared
		    	 // and the list pane shown again.
		    	 actionListener.onAddBookmark(edt.getText().toString());
		    	 
		    	 edt.setText("");
		    	 bookmarksview.setVisibility(View.VISIBLE);
		    	 addbookmarksview.setVisibility(View.GONE);
		    	 
		    	 InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		    	 imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
		
		btnCancel.setOnClickListener(new Button.OnClickListener()
		{
			// Resets the form the same way as OK, without notifying the listener.
			public void onClick(View v) {
		    	 View bookmarksview = mPopubView.findViewById(R.id.bookmarksview);
		    	 View addbookmarksview = mPopubView.findViewById(R.id.addbookmarksview);
		    	 EditText edt = (EditText)mPopubView.findViewById(R.id.edtBookmarktitle); 
		    	 
		    	 edt.setText("");
		    	 bookmarksview.setVisibility(View.VISIBLE);
		    	 addbookmarksview.setVisibility(View.GONE);
		    	 
		    	 InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		    	 imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
	}

	/**
	 * The edit and row-tap handlers read this adapter's isEditable and mBookmarkList.
	 */
	public void setBookmarkAdapter(BookmarkAdapterEx adapter)
	{
		bookmarkAdapter = adapter;
	}

	public void setReadMode(int nReadMode)
	{
		mReadMode = nReadMode;
	}
	
	public void setReaderViewActionListener(ReaderViewActionListener actionListener)
	{
		this.actionListener = actionListener;
	}
	
	
}
