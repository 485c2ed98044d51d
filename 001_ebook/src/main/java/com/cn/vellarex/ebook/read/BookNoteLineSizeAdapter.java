/*
 * Lists selectable line widths. Each item is a map whose "lineSize" Integer is shown as a coloured
 * sample bar of that minimum height, plus the value in pixels. Rows are recycled through a tag
 * holder, and the layout is inflated only when convertView is null.
 */
package com.cn.vellarex.ebook.read;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.vellarex.ebook.R;

import java.util.List;
import java.util.Map;

public class BookNoteLineSizeAdapter extends BaseAdapter {
    private LayoutInflater m_listContainer;
    private Context m_context;
    private List<Map<String, Object>> m_listItems;
	 
    public BookNoteLineSizeAdapter(Context context, List<Map<String, Object>> listItems) {
        this.m_context = context;            
        this.m_listItems = listItems;
        this.m_listContainer = LayoutInflater.from(context);
    }
    
	@Override
	public int getCount() {
		return m_listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return m_listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View converView, ViewGroup paramViewGroup) {
		ListItemView  listItemView = null;
        if (converView == null) {
        	listItemView = new ListItemView(); 
        	converView = m_listContainer.inflate(R.layout.book_note_line_size_list_item, null);  
            listItemView.ivLine = (ImageView) converView.findViewById(R.id.note_iv_line_size);
            listItemView.tvSize = (TextView) converView.findViewById(R.id.note_tv_line_size);
            converView.setTag(listItemView);
        } else {
        	listItemView = (ListItemView)converView.getTag();            
        }
       
        Map<String, Object> map = m_listItems.get(position);
        // The key must hold an Integer, and a missing value fails on unboxing. Example: 3 gives a
        // bar at least 3 px tall and the text "3 px".
        int lineSize = (Integer)map.get("lineSize");
        // Colour, height and text are set on every bind because a recycled row may have shown
        // another width.
        listItemView.ivLine.setBackgroundColor(m_context.getResources().getColor(R.color.saddle_brown));
        listItemView.ivLine.setMinimumHeight(lineSize);
        listItemView.tvSize.setText(String.valueOf(lineSize) + " px");
        
        return converView;
	}
	
	public final class ListItemView{
		public ImageView ivLine;	// 线宽示意
		public TextView tvSize;
	}

}
