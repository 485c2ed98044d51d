/*
 * Popup opened below its anchor with an offset of 10, listing note line sizes from a
 * BookNoteLineSizeAdapter. initViews fills the view fields, binds the adapter and click handler,
 * then applies the night or day background. A tapped row index goes to the listener as attribute
 * code 2, and the popup closes. Set the adapter and read mode before initViews; the listener is
 * read on each tap.
 */
package com.cn.vellarex.ebook.popup;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.listener.ReaderViewActionListener;
import com.cn.vellarex.ebook.read.BookNoteLineSizeAdapter;

public class NoteLineSizePopupWindow extends PopupWindowBar {

	private BookNoteLineSizeAdapter mAdapter;
	private Context mContext;
	
	private RelativeLayout mLayoutNoteLineSizeWinBack;
	private ListView lvNoteLineSizeList;
	
	private ReaderViewActionListener actionListener;
	private int mReadMode = 0;
		
	public NoteLineSizePopupWindow(Context context, View item, View parent)
	{
		super(item, parent);
		mContext = context;
		
		setMode(QuickAction.MODE_BELOW);
		setOffsetY(10);
	}

	/**
	 * Only the background drawable depends on mode; the list keeps its own colours.
	 */
	private void adjustViews()
	{
		// 1 为黑夜模式
		if(mReadMode == 1){
			mLayoutNoteLineSizeWinBack.setBackgroundResource(R.drawable.epub_lum_back_nightmode);
		} else {
			mLayoutNoteLineSizeWinBack.setBackgroundResource(R.drawable.epub_lum_back);
		}
	} 
	
	private void injectViews()
	{
		mLayoutNoteLineSizeWinBack = (RelativeLayout)mPopubView.findViewById(R.id.win_back);
		lvNoteLineSizeList = (ListView)mPopubView.findViewById(R.id.note_line_size_list);
	}
	
	@Override
	public void initViews() 
	{
		super.initViews();	
		// Runs first because the adapter binding and adjustViews both use the fields it fills.
		injectViews();
		lvNoteLineSizeList.setAdapter(mAdapter);
		 
		lvNoteLineSizeList.setOnItemClickListener(new NoteLineSizeItemClickListener());

		adjustViews();
	}
	
	class NoteLineSizeItemClickListener implements AdapterView.OnItemClickListener{
		public NoteLineSizeItemClickListener() {
		}

		@Override
		public void onItemClick(AdapterView<?> av, View arg1, int index, long arg3) {
			// 2 表示调整线宽
			actionListener.onNoteAttrChange(2, index);
			dismiss();
		}
	}
	
	public void setNoteLineSizeAdapter(BookNoteLineSizeAdapter adapter)
	{
		mAdapter = adapter;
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
