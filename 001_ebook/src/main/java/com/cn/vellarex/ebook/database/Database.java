/*
 * Routes bookmark and notepad records into SQLite by table name. insert, update, delete and the
 * three-argument query each check whether tableName is the mark table or the notepad table, then
 * build that table's column set or where clause. The other queries and execSQL pass their SQL
 * straight to the handle. With any other table name, the table-specific writes do nothing and the
 * three-argument query returns null.
 */
package com.cn.vellarex.ebook.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Thin wrapper over the shared handle from DatabaseHelper.open(). Every method except open() and
 * close() needs open() to have been called first, because db stays null until then. Each instance
 * holds its own reference to the handle, so close() releases only that one.
 */
public class Database {
	private Context context = null;
	public Database(Context context){
		this.context = context;
	}
	private SQLiteDatabase db = null;
	public void open(){
		if(db==null){
			db = DatabaseHelper.open(context);
			db.acquireReference();
		}
	}
	public void close(){
		if(db!=null){
			db.close();
			db = null;
		}
	}
	/**
	 * arr must hold three entries for mark (mark, name, page) or four for notepad (title, content,
	 * date, path). Every entry is trimmed except path, which is stored as given, and a null entry
	 * that gets trimmed throws.
	 */
	public void insert(String[] arr,String tableName){
		if(tableName.equals(DatabaseHelper.TABLENAME)){
			ContentValues values = new ContentValues();
			values.put("mark", arr[0].trim());
			values.put("name", arr[1].trim());
			values.put("page", arr[2].trim());
			db.insert(tableName, null, values);
		}else if(tableName.equals(DatabaseHelper.NOTEPAD_TABLENAME)){
			ContentValues values = new ContentValues();
			values.put("title", arr[0].trim());
			values.put("content", arr[1].trim());
			values.put("date", arr[2].trim());
			values.put("path", arr[3]);
			db.insert(tableName, null, values);
		}
	}
	/**
	 * For mark, the row to change is matched on the old page and name passed separately, so arr
	 * may carry new values for both. For notepad, the page argument is used as the path to match.
	 */
	public void update(String[] arr,String name,String page,String tableName){
		if(tableName.equals(DatabaseHelper.TABLENAME)){
			ContentValues values = new ContentValues();
			values.put("mark", arr[0].trim());
			values.put("name", arr[1].trim());
			values.put("page", arr[2].trim());
			db.update(DatabaseHelper.TABLENAME,values,"page=? and name=?",new String[]{page,name});
		}else if(tableName.equals(DatabaseHelper.NOTEPAD_TABLENAME)){
			ContentValues values = new ContentValues();
			values.put("title", arr[0].trim());
			values.put("content", arr[1].trim());
			values.put("date", arr[2].trim());
			values.put("path", arr[3]);
			db.update(DatabaseHelper.NOTEPAD_TABLENAME,values,"path=?",new String[]{page});
		}
		
	}
	/**
	 * id is matched against page in the mark table and against path in the notepad table; name is
	 * used only for mark.
	 */
	public void delete(String name,String id,String tableName){
		if(tableName.equals(DatabaseHelper.TABLENAME)){
			db.delete(DatabaseHelper.TABLENAME, "page=? and name=?", new String[]{id,name});
		}else if(tableName.equals(DatabaseHelper.NOTEPAD_TABLENAME)){
			db.delete(DatabaseHelper.NOTEPAD_TABLENAME, "path=?", new String[]{id});
		}
	}
	/**
	 * Returns null when tableName is neither table, so callers must check before reading.
	 */
	public Cursor query(String name,String id,String tableName){
		Cursor cursor = null;
		if(tableName.equals(DatabaseHelper.TABLENAME)){
			cursor = db.query(tableName, null, "page=? and name=?", new String[]{id,name}, null, null, null);
		}else if(tableName.equals(DatabaseHelper.NOTEPAD_TABLENAME)){
			cursor = db.query(tableName, null,"path=?", new String[]{id}, null, null, null);
		}
		return cursor;
	}
	public Cursor query(String tableName){
		return db.query(tableName, null, null, null, null, null, null);
	}
	public Cursor query(String tableName,String name){
		return db.query(tableName, null, "name=?", new String[]{name}, null, null, null);
	}
	public Cursor rawQuery(String sql,String[] parase){
		return db.rawQuery(sql, parase);
	}
	/**
	 * A null arg runs the statement with no bound values.
	 */
	public void execSQL(String sql,String[] arg){
		if(arg==null){
			db.execSQL(sql);
		}else{
			db.execSQL(sql, arg);
		}
	}
}
