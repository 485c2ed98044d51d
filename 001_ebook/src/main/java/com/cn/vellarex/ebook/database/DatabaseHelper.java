/*
 * Defines the schema of the app's single SQLite file and hands out one shared writable handle.
 * onCreate runs five create-if-not-exists statements, so running it again leaves existing tables
 * alone. onUpgrade applies a step chosen by the new version number, makes sure books has the
 * license and freekey columns, and then reruns onCreate to rebuild any table the step dropped.
 * open() and closeDB() manage the static handle that Database instances take references on.
 */
package com.cn.vellarex.ebook.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASENAME = "ebook.db";
	private static final int VERSION = 7;
	public static final String TABLENAME = "mark";
	public static final String NOTEPAD_TABLENAME="notepad";
	public static final String DOWNLOAD_TABLENAME = "fileinfo";
	private static final String sql = "create table if not exists mark " + 
			"(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"mark text not null , name text not null, page text not null)";
	private static final String NOTEPAD_SQL = "create table if not exists notepad " + 
			"(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"title text not null , content text not null, date text not null, path text not null)";
	public static final String DOWNLOAD_SQL = "CREATE TABLE IF NOT EXISTS "
			+ DOWNLOAD_TABLENAME
			+ " (id integer primary key autoincrement, thread_id integer, start_pos integer, end_pos integer, complete_size integer,url text,file_path text)";
	public static final String BOOKS_SQL = "CREATE TABLE IF NOT EXISTS "
			+ "books"
			+ " (id integer primary key autoincrement, bookname text not null, bookid text not null, url text not null, dir text not null,startpage text, totalpage text, pageurl text,flag text,license text,freekey text)";
	public static final String NOTEBOOK_SQL="CREATE TABLE IF NOT EXISTS "
			+ "notebook"
			+ " (_id integer primary key autoincrement,title text not null,img text,dir text not null,bookname text)";
	private Context context = null;
	public DatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.context = context;
	}
	private DatabaseHelper(Context context){
		super(context, DATABASENAME, null, VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(NOTEPAD_SQL);
		db.execSQL(sql);
		db.execSQL(DOWNLOAD_SQL);
		db.execSQL(BOOKS_SQL);
		db.execSQL(NOTEBOOK_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only newVersion picks the branch, never oldVersion, so one upgrade runs at most one
		// branch; the private constructor passes VERSION, 7, which matches none of them.
		if (newVersion==2) {
			System.out.println("newversion2");
			// 删除
			db.execSQL("DROP TABLE IF EXISTS " + "mark");
			db.execSQL("DROP TABLE IF EXISTS " + "notepad");
			db.execSQL("DROP TABLE IF EXISTS " + "fileinfo");
		} else if (newVersion==3) {
			System.out.println("newversion3");
			db.execSQL("DROP TABLE IF EXISTS " + "books");
		} 
		else if(newVersion==4){
			db.execSQL("alter table " + "books"
					+ " add column license text");
		}
		else if(newVersion==5){
			db.execSQL(NOTEBOOK_SQL);
		}
		else if(newVersion==6){
			db.execSQL(NOTEBOOK_SQL);
		}

		// These checks run whatever the target version is, so an existing books table ends up with
		// license and freekey. A missing books table is created first, with both.
		db.execSQL(BOOKS_SQL);
		if (!checkColumnExist(db, "books", "license")) {
			db.execSQL("alter table " + "books" + " add column license text");
		}
		if (!checkColumnExist(db, "books", "freekey")) {
			db.execSQL("alter table " + "books" + " add column freekey text");
		}

		// Recreates whatever a branch dropped; tables that still exist are skipped by their IF NOT
		// EXISTS clause.
		onCreate(db);
	}

	private static SQLiteDatabase dh = null;
	/**
	 * Throws what getWritableDatabase() throws, so the caller sees a database that can't be opened.
	 * The first handle is cached in dh and returned for every later context.
	 */
	public static SQLiteDatabase open(Context context){
		// The body either sets dh or throws, so it runs at most once per call; after that, every
		// caller gets the same handle until closeDB() clears it.
		while(dh==null){
			try{
				dh = new DatabaseHelper(context).getWritableDatabase();
			}catch(Exception e){
				throw e;
			}
		}
		return dh;
	}
	/**
	 * 检查字段是否存在
	 * 
	 * @param db
	 * @param tableName
	 * @param columnName
	 * @return
	 */
	private boolean checkColumnExist(SQLiteDatabase db, String tableName,
			String columnName) {
		boolean result = false;
		Cursor cursor = null;
		try {
			// LIMIT 0 reads no rows, but the cursor still lists the column names, so
			// getColumnIndex can find the column; any exception, such as a missing table, counts
			// as the column being absent.
			cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
			result = cursor != null && cursor.getColumnIndex(columnName) != -1;
		} catch (Exception e) {
			result = false;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}
	/**
	 * Clearing dh makes the next open() build a new helper and a new handle.
	 */
	public static void closeDB() {
		if(dh!=null){
			dh.close();
			dh=null;
		}
	}
}
