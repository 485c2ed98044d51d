/*
 * Declares six callbacks for an implementer: add, select and delete all bookmarks, a note
 * attribute type/value pair, a View, and a Message.
 */
package com.cn.vellarex.ebook.listener;

import android.os.Message;
import android.view.View;

public interface ReaderViewActionListener {
	public void onAddBookmark(String markName);
	public void onBookmarkSel(String pageNo);
	public void onDeleteAllBookmarks();
	public void onNoteAttrChange(int noteAttrType,int noteAttrValue);
	public void onCategoryChange(View v);
	public void onNotifyMessage(Message msg);
}
