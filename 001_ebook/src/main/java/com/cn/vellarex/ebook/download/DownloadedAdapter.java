/*
 * Adapts a Cursor of downloaded books to list rows. The list length is the cursor's row count, and
 * each row shows the "bookname" column of the record at the same position. The adapter keeps the
 * cursor as given and never closes or requeries it, so its owner decides how long it lives.
 */
package com.cn.vellarex.ebook.download;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cn.vellarex.ebook.R;

/**
 * Rows of the downloaded tab, one list position per cursor row.
 */
public class DownloadedAdapter extends BaseAdapter{
	private Cursor cursor;
	private LayoutInflater inflater;
	public DownloadedAdapter(Context context,Cursor cursor){
		this.cursor = cursor;
		inflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		return cursor.getCount();
	}

	@Override
	public Object getItem(int index) {
		// The item is just the position, the same value the row's tags carry.
		return index;
	}

	@Override
	public long getItemId(int posi) {
		return posi;
	}

	@Override
	public View getView(int posi, View convertView, ViewGroup vg) {
		ViewGroup viewGroup = (ViewGroup)convertView;
		// The shared cursor is moved before the name is read, so each row reads its own record and
		// not the one last bound.
		cursor.moveToPosition(posi);
		if(viewGroup==null){
			viewGroup = (ViewGroup)inflater.inflate(R.layout.downloaded_item, null);
		}
		// DownloadActivity.show and delete read the position back from these tags.
		viewGroup.findViewById(R.downid.show).setTag(posi);
		viewGroup.findViewById(R.downid.options).setTag(posi);
		TextView bookname = (TextView)viewGroup.findViewById(R.downid.downloaded_bookname);
		bookname.setText(cursor.getString(cursor.getColumnIndex("bookname")));
		return viewGroup;
	}

}
