/*
 * Fills a list from a Cursor with "title" and "date" columns, reusing notepad_item row views. A
 * title that contains ".png" is shown as images from the paths found in it, and any other title is
 * shown as text.
 */
package com.cn.vellarex.ebook.read;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class RNotepadAdapter extends BaseAdapter{
	
	private Context context;
	private Cursor cursor;
	
	public RNotepadAdapter(Context context,Cursor cursor) {
		this.context=context;
		this.cursor=cursor;
	}

	@Override
	public int getCount() {
		// One row per cursor row.
		return cursor.getCount();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cursor is moved to the row first, because the column reads below use its current
		// position.
		cursor.moveToPosition(position);
		LinearLayout layout=(LinearLayout)convertView;
		if(layout==null){
			layout=(LinearLayout)LayoutInflater.from(context).inflate(R.layout.notepad_item,null);
		}
		
		TextView title=(TextView)layout.findViewById(R.id.notepad_title);
		// Clears text left over in a reused row, since the image branch appends to the view
		// instead of setting it.
		title.setText("");
		String tmp=cursor.getString(cursor.getColumnIndex("title"));
		if(tmp.contains(".png")){
			// Each path becomes a span whose text is the path itself, drawn as that image file; if
			// no path is found, the raw title is shown.
			ArrayList<String> paths=Utils.getPath(tmp);
			if(paths==null || paths.size()==0){
				title.setText(tmp);
			}else{
				for (String path : paths) {
					SpannableString ss = new SpannableString(path);
	                ImageSpan span = new ImageSpan(context, Uri.fromFile(new File(path)),ImageSpan.ALIGN_BOTTOM);
	                ss.setSpan(span, 0, ss.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	                title.append(ss);
				}
			}
		}else{
			title.setText(tmp);
		}
		
		TextView date=(TextView)layout.findViewById(R.id.notepad_date);
		date.setText(cursor.getString(cursor.getColumnIndex("date")));
		
		return layout;
	}

}
