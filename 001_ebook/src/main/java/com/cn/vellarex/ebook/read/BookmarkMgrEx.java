/*
 * Opens the database before each call and works through Database.query and delete. Bookmarks come
 * back as immutable Bookmark pairs of text and page number.
 */
package com.cn.vellarex.ebook.read;

import android.database.Cursor;

import com.cn.vellarex.ebook.database.Database;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and deletes one book's rows of table mark (columns mark, name, page).
 */
public class BookmarkMgrEx {
	private Database db;

	public BookmarkMgrEx(ReadActivity activity, Database db) {
		this.db = db;
	}

	/**
	 * The book's bookmarks in the order they were added.
	 */
	public List<Bookmark> getBookmarks(String bookName) {
		List<Bookmark> list = new ArrayList<Bookmark>();
		db.open();
		Cursor c = db.query("mark", bookName);
		// A null cursor gives an empty list, and the cursor is closed once it has been read.
		if (c != null) {
			while (c.moveToNext()) {
				// Page numbers stay as the stored strings; nothing is parsed here.
				list.add(new Bookmark(c.getString(c.getColumnIndex("mark")), c.getString(c.getColumnIndex("page"))));
			}
			c.close();
		}
		return list;
	}

	public void deleteBookmark(String bookName, String pageNo) {
		db.open();
		db.delete(bookName, pageNo, "mark");
	}

	/**
	 * Fields are set once in the constructor. pageNo is the value BookmarkAdapterEx passes to
	 * deleteBookmark.
	 */
	public static class Bookmark {
		private String mark;
		private String pageNo;

		public Bookmark(String mark, String pageNo) {
			this.mark = mark;
			this.pageNo = pageNo;
		}

		public String getMark() {
			return mark;
		}

		public String getPageNo() {
			return pageNo;
		}
	}
}
