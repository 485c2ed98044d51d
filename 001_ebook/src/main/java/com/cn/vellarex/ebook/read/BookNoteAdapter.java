/*
 * Backs a list of annotated pages, one row per HashMap in listItems. Each map may carry "pageNum"
 * as a String, a "bitmap" thumbnail, and lists under "lines", "liberalLs", "highLts", "notes" and
 * "links". getView turns these into a page label, an optional thumbnail and a summary of how many
 * annotations of each kind the page has.
 */
package com.cn.vellarex.ebook.read;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.vellarex.ebook.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookNoteAdapter extends BaseAdapter {
	private int mReadMode = 1;	// 读取模式
    private LayoutInflater m_listContainer;					// 视图容器     
    private Context m_context;
    private List<HashMap<String, Object>> m_listItems;		// 批注列表
    /**
     * These five lists are reassigned from the current row's map on every getView call, so they
     * only describe the row being built.
     */
    private List<Map<String, Object>> m_listLines;			// 画线点集合
    private List<Map<String, Object>> m_listLiberalLs;		// 自由线点集合
    private List<Map<String, Object>> m_listHighLts;		// 高亮线点集合
    private List<Map<String, Object>> m_listNotes;			// 注释点集合
    private List<Map<String, Object>> m_listLinks;			// 超链接点集合
	 
    public BookNoteAdapter(Context context, List<HashMap<String, Object>> listItems) {		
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
        // A holder is taken from a recycled row, but a fresh row is inflated on every call and the
        // holder's views are rebound to it. The recycled view itself is never returned.
        if (converView == null) {
        	listItemView = new ListItemView();            
        } else {
        	listItemView = (ListItemView)converView.getTag();            
        }
       
        View view = m_listContainer.inflate(R.layout.book_note_list_item, null);  
        listItemView.ivPostilThumbnail = (ImageView) view.findViewById(R.id.note_iv_thumbnail);
        listItemView.tvPageNum = (TextView) view.findViewById(R.id.note_iv_pageNum);
        listItemView.tvNoteTypes = (TextView) view.findViewById(R.id.note_iv_noteTypes);
        view.setTag(listItemView);
        
        // Colour and background are applied on each call because the row is always newly inflated.
        int textColor = m_context.getResources().getColor(R.color.read_set_text_color);
        listItemView.tvPageNum.setTextColor(textColor);	
        listItemView.tvNoteTypes.setTextColor(textColor);	
        listItemView.ivPostilThumbnail.setBackgroundResource(R.drawable.book_widget_cover_bg);
       
        // pageNum must be stored as a String; when it is absent the page label keeps the layout's
        // text.
        String pageNum = (String) m_listItems.get(position).get("pageNum");
        if (pageNum != null) {
        	listItemView.tvPageNum.setText("正文页第" + pageNum + "页：");
		}
        
        Map<String, Object> map = m_listItems.get(position);
        m_listLines = (List<Map<String, Object>>) map.get("lines");
        m_listLiberalLs = (List<Map<String, Object>>) map.get("liberalLs");
        m_listHighLts = (List<Map<String, Object>>) map.get("highLts");
        m_listNotes = (List<Map<String, Object>>) map.get("notes");
        m_listLinks = (List<Map<String, Object>>) map.get("links");
        
        Bitmap bmpThumb = (Bitmap)map.get("bitmap");
        // Rows without a thumbnail hide the ImageView with GONE so it takes no space.
        if (bmpThumb != null) {
        	listItemView.ivPostilThumbnail.setVisibility(View.VISIBLE);
			listItemView.ivPostilThumbnail.setImageBitmap(bmpThumb);			
		} else {
			listItemView.ivPostilThumbnail.setVisibility(View.GONE);
		}
        
        // Kinds with a null or empty list are left out, and the rest are appended in the order
        // lines, free lines, highlights, links, notes. Example: 2 lines and 1 note give the line
        // label with (2) followed by the note label with (1); a page with none of these shows
        // empty text.
        String strTypesTitle = "";
        if (m_listLines != null && m_listLines.size() > 0) {
        	String strLine = String.format("直线（%d）  ", new Object[]{m_listLines.size()});
        	strTypesTitle += strLine;
        }
        if (m_listLiberalLs != null && m_listLiberalLs.size() > 0) {
        	String strLiberalLs = String.format("自由线（%d）  ", new Object[]{m_listLiberalLs.size()});
        	strTypesTitle += strLiberalLs;
        }
        if (m_listHighLts != null && m_listHighLts.size() > 0) {
        	String strHighLts = String.format("高亮线（%d）  ", new Object[]{m_listHighLts.size()});
        	strTypesTitle += strHighLts;
        }
        if (m_listLinks != null && m_listLinks.size() > 0) {
        	String strLinks = String.format("超链接（%d）", new Object[]{m_listLinks.size()});
        	strTypesTitle += strLinks;
        }
        if (m_listNotes != null && m_listNotes.size() > 0) {
        	String strNotes = String.format("批注（%d）", new Object[]{m_listNotes.size()});
        	strTypesTitle += strNotes;
        }
        listItemView.tvNoteTypes.setText(strTypesTitle);
        
        return view;
	}
	
	/**
	 * Holds a row's three child views and is stored as that row's tag.
	 */
	public final class ListItemView{
		public ImageView ivPostilThumbnail;	// 批注的图形
		public TextView tvPageNum;			// 所处正文页码
		public TextView tvNoteTypes;		// 所有批注的类型
	}
	
	public void setReadMode(int mReadMode) {
		this.mReadMode = mReadMode;
	}

}
