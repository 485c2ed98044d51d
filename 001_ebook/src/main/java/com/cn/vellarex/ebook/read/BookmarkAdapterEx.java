/*
 * Shows the list that BookmarkMgrEx loads once in the constructor, and keeps it in step by hand.
 * clean, addMark and the delete button change mBookmarkList and call notifyDataSetChanged. The
 * database side is done by the caller, or by the manager on delete. Text color follows mReadMode,
 * so a setReadMode call shows only after a refresh.
 */
package com.cn.vellarex.ebook.read;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.vellarex.ebook.R;

import java.util.List;

/**
 * The book's bookmarks, one row each. While isEditable is set every row shows a delete button.
 */
public class BookmarkAdapterEx extends BaseAdapter {
	/**
	 * A public flag read on each bind. After changing it, call notifyDataSetChanged to show or
	 * hide the buttons.
	 */
	public boolean isEditable = false;
	public List<BookmarkMgrEx.Bookmark> mBookmarkList;
	private ReadActivity activity;
	private int layout;
	private String bookName;
	private BookmarkMgrEx bookmarkMgr;
	private int mReadMode = 0;

	public BookmarkAdapterEx(ReadActivity activity, int layout, String bookName, BookmarkMgrEx bookmarkMgr) {
		this.activity = activity;
		this.layout = layout;
		this.bookName = bookName;
		this.bookmarkMgr = bookmarkMgr;
		mBookmarkList = bookmarkMgr.getBookmarks(bookName);
	}

	public void setReadMode(int nReadMode) {
		mReadMode = nReadMode;
	}

	/**
	 * Empties the list after the rows were deleted from the database.
	 */
	public void clean() {
		mBookmarkList.clear();
		notifyDataSetChanged();
	}

	/**
	 * Shows a bookmark that was just inserted into the database.
	 */
	public void addMark(String mark, String name, String page) {
		// The new row goes last, matching the insertion order the manager reads.
		mBookmarkList.add(new BookmarkMgrEx.Bookmark(mark, page));
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mBookmarkList.size();
	}

	@Override
	public Object getItem(int position) {
		return mBookmarkList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(layout, null);
		}
		TextView title = (TextView) convertView.findViewById(R.id.textTitle);
		TextView page = (TextView) convertView.findViewById(R.id.textRemark);
		ImageView delete = (ImageView) convertView.findViewById(R.id.imageDelete);

		// 1 为黑夜模式
		int textColor = activity.getResources().getColor(mReadMode == 1 ? R.color.night_mode_text_color : R.color.read_set_text_color);
		title.setTextColor(textColor);
		page.setTextColor(textColor);

		BookmarkMgrEx.Bookmark bookmark = mBookmarkList.get(position);
		title.setText(bookmark.getMark());
		page.setText(activity.getString(R.string.page_index, bookmark.getPageNo()));

		delete.setVisibility(isEditable ? View.VISIBLE : View.GONE);
		// A new listener is set on each bind, so a recycled row deletes the bookmark at its
		// current position.
		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The database row goes first, keyed by book name and page number, and then the
				// list entry is removed by index.
				bookmarkMgr.deleteBookmark(bookName, mBookmarkList.get(position).getPageNo());
				mBookmarkList.remove(position);
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
}
