/*
 * Backs an expandable list of books that have notes: each group row shows a book's title and note
 * count from a map, and each child row shows one page label plus the group's book id. The group
 * and child lists are indexed in step, so child.get(i) holds the pages of the book in
 * group.get(i). Rows are inflated only when the list passes no recycled view, and are refilled on
 * every call.
 */
package com.cn.vellarex.ebook.notepad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.vellarex.ebook.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ExpendNotesAdapter extends BaseExpandableListAdapter {
	LayoutInflater layoutInflater;
	/**
	 * Each map must carry the keys "bookname", "count" and "bookid"; a missing key leaves that
	 * text view empty.
	 */
	ArrayList<HashMap<String, String>> group;
	ArrayList<ArrayList<String>> child;
	Context contex;

	public ExpendNotesAdapter(Context context,
			ArrayList<HashMap<String, String>> group,
			ArrayList<ArrayList<String>> child) {
		this.contex = context;
		this.group = group;
		this.child = child;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getGroupCount() {
		return group.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return child.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Returns the position itself rather than the map, and every id below is 0, which is why
		// hasStableIds reports false.
		return groupPosition;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// The cast assumes both row layouts have a LinearLayout root.
		LinearLayout vg = (LinearLayout) convertView;
		if (vg == null) {
			vg = (LinearLayout) layoutInflater.inflate(R.layout.notes_item,
					null);
		}
		TextView title = (TextView) vg.findViewById(R.id.book_title);
		TextView count = (TextView) vg.findViewById(R.id.book_count);
		title.setText(group.get(groupPosition).get("bookname"));
		count.setText(group.get(groupPosition).get("count"));
		return vg;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		LinearLayout vg = (LinearLayout) convertView;
		if (vg == null) {
			vg = (LinearLayout) layoutInflater.inflate(R.layout.index_item,
					null);
		}
		TextView title = (TextView) vg.findViewById(R.id.index_text);
		title.setText(child.get(groupPosition).get(childPosition));
		// The book id is written into a child row so the click listener can read it back from the
		// tapped view without going through the adapter.
		TextView bookid = (TextView) vg.findViewById(R.id.book_id);
		bookid.setText(group.get(groupPosition).get("bookid"));
		return vg;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// True keeps child rows enabled, so taps reach the activity's child click listener.
		return true;
	}

}
