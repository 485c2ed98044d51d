/*
 * Keeps per-thread download progress in a fileinfo table, with rows keyed by thread id and url.
 * All instances share one static SQLiteDatabase handle, which each method opens lazily through
 * open(). saveInfos writes the first rows, updateFileInfo rewrites complete_size as threads
 * advance, getInfos reads rows back to resume, and deleteURL drops them. closeDB closes the handle
 * and clears it, so the next call opens it again.
 */
package com.cn.vellarex.ebook.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cn.vellarex.ebook.database.DatabaseHelper;
import com.cn.vellarex.ebook.entity.SingDownloadInfo;

import java.util.ArrayList;
import java.util.List;

public class DownloadUtils {
	private DatabaseHelper dbHelper;
	private Context context;
	/**
	 * Static, so every DownloadUtils instance and every thread using one works on the same handle.
	 */
	private static SQLiteDatabase db;

	public DownloadUtils(Context context) {
		this.context = context;
	}
	
	/**
	 * Takes a reference to the shared handle, which closeDB() releases. Every query method
	 * calls this first.
	 */
	private synchronized void open() {
    	// Loops until a handle is obtained, and a failure is rethrown, which ends the loop.
    	while (db == null) {
			try {
				db = DatabaseHelper.open(context);
				db.acquireReference();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
    	}
	}
	
	/**
	 * Returns true when no row exists for the url, meaning the download has no saved progress.
	 */
	public boolean hasNoInfo(String urlstr) {
		int count = 0;
		String sql = "select count(*) from fileinfo where url=?";
		open();
		Cursor cursor = db.rawQuery(sql, new String[] { urlstr });
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
		}
		return (count == 0);   //count==0，返回true，如果存在一条信息则返回false
	}

	public void saveInfos(List<SingDownloadInfo> infos) {
		open();
		for (SingDownloadInfo info : infos) {
			String sql = "insert into fileinfo(thread_id, start_pos, end_pos, complete_size, url, file_path) values (?,?,?,?,?,?)";
			Object[] bindArgs = { info.getThread_id(), info.getStart_pos(),
					info.getEnd_pos(), info.getComplete_size(), info.getUrl(),
					info.getFile_path() };
			db.execSQL(sql, bindArgs);
		}
	}

	/**
	 * Returns null rather than an empty list when the url has no rows, so callers must check for
	 * null.
	 */
	public List<SingDownloadInfo> getInfos(String urlstr) {
		open();
		String sql = "select thread_id,start_pos,end_pos,complete_size,url,file_path from fileinfo where url=?";
		Cursor cursor = db.rawQuery(sql, new String[] { urlstr });
		if(cursor != null && cursor.getCount() > 0) {
			List<SingDownloadInfo> list = new ArrayList<SingDownloadInfo>();
			while (cursor.moveToNext()) {
				SingDownloadInfo info = new SingDownloadInfo(
						cursor.getInt(0), cursor.getInt(1), cursor.getInt(2),
						cursor.getInt(3), cursor.getString(4), cursor
								.getString(5));
				list.add(info);
			}
			cursor.close();
			return list;
		}
		else {
			return null;
		}
		
	}
	
	/**
	 * Gives one row per distinct url and file_path pair, and the cursor is handed back open for
	 * the caller to close.
	 */
	public Cursor getInfos() {
		open();
		String sql = "select url,file_path from fileinfo group by url,file_path";
		return db.rawQuery(sql, null);
				
	}

	
	/**
	 * pos is the byte count done within that thread's own range, not an offset in the file.
	 */
	public void updateFileInfo(int threadId, int pos, String url) {
		open();
		String sql = "update fileinfo set complete_size=? where thread_id=? and url=?";
		Object[] bindArgs = { pos, threadId, url };
		db.execSQL(sql, bindArgs);
	}
	
	public void closeDB() {
		if (db != null) {
			db.close();
		}
		// Clearing the field lets open() create a fresh handle on the next call.
		db = null;
	}
	
	/**
	 * Removes every thread's row for the url in one call.
	 */
	public void deleteURL(String url) {
		open();
		db.delete("fileinfo", "url=?", new String[]{url});
	}
	
	public String queryPath(String url) {
		open();
		String sql = "select *from fileinfo where url=?";
		Cursor cursor = db.rawQuery(sql, new String[]{(url)});
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			// Reads file_path from the first matching row only.
			return cursor.getString(cursor.getColumnIndex("file_path"));
		} else {
			return null;
		}
		
	}
}
