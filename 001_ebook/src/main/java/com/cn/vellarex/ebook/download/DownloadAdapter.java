/*
 * Draws one row for each cursor row in the downloading list, reading bookname, flag, totalpage and
 * url from it. getView moves the shared cursor to each position it draws, so the cursor's position
 * follows whichever row was drawn last.
 */
package com.cn.vellarex.ebook.download;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cn.vellarex.ebook.R;

public class DownloadAdapter extends BaseAdapter{
	private Context context;
	private Cursor cursor;
	private LayoutInflater inflater;
	public DownloadAdapter(Context context,Cursor cursor){
		this.context = context;
		this.cursor = cursor;
		inflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		return cursor.getCount();
	}

	@Override
	public Object getItem(int index) {
		// Items are only positions; callers read the data from the cursor themselves.
		return index;
	}

	@Override
	public long getItemId(int posi) {
		return posi;
	}

	@Override
	public View getView(int posi, View convertView, ViewGroup vg) {
		
		ViewGroup viewGroup = (ViewGroup)convertView;
		// A reused convertView still holds another row's values, so every field below is set on
		// each call.
		cursor.moveToPosition(posi);
		if(viewGroup==null){
			viewGroup = (ViewGroup)inflater.inflate(R.layout.download_item, null);
		}
		// DownloadActivity.delete reads the delete button's tag as the row position, and Myhandler
		// finds a row for progress updates by its url tag.
		viewGroup.findViewById(R.downid.delete).setTag(posi);
		viewGroup.setTag(cursor.getString(cursor.getColumnIndex("url")));
		//Message区域
		TextView text = (TextView)viewGroup.findViewById(R.downid.message);
		String message = cursor.getString(cursor.getColumnIndex("flag"));
		String size = cursor.getString(cursor.getColumnIndex("totalpage"));
		// totalpage is parsed into the bar's progress; "37" gives 37, while a null or non-numeric
		// value stays 0.
		int sizei = 0;
		try{
			sizei = Integer.parseInt(size);
		}catch(Exception e){
			
		}
		
		ProgressBar bar = (ProgressBar)viewGroup.findViewById(R.downid.progress);
		bar.setProgress(sizei);
		text.setText(message);
		TextView bookname = (TextView)viewGroup.findViewById(R.downid.bookname);
		bookname.setText(cursor.getString(cursor.getColumnIndex("bookname")));
		ImageView iv = (ImageView)viewGroup.findViewById(R.id.downloadsybol);
		// Only the flag "downloading" gets the downloading icon; every other flag, pause, ready
		// and error among them, shows the pause icon.
		if(message.equals("downloading"))
			iv.setImageResource(R.drawable.downloading);
		else
			iv.setImageResource(R.drawable.downloadpause);
		return viewGroup;
	}
	

}
