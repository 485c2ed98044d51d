/*
 * Shows notebooks in a grid backed by the shared list arr. Its first entry is a fixed folder under
 * Global.bookpaths, and the rest come from the notebook table. onResume rebuilds arr through
 * initNotes, which may read the cursor on a worker thread and passes the rows to the main-thread
 * handler. Creating, adding and deleting notebooks change the table and arr together, then notify
 * the adapter. Tapping an entry opens ViewFlowActivity with its dir, hasLink and type.
 */
package com.cn.vellarex.ebook.notebook;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.cn.vellarex.ebook.Global;
import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.SupperActivity;
import com.cn.vellarex.ebook.database.Database;
import com.cn.vellarex.ebook.utils.Utils;
import com.cn.vellarex.ebook.view.MyList;
import com.cn.vellarex.ebook.view.MyMap;

import java.io.File;
import java.io.FileFilter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class NoteBookActivity extends SupperActivity{
	
    /**
     * Opened again on every initNotes call; createNotepad, addNoteBook and deleteNotebook use it,
     * so they depend on onResume having run first.
     */
    Database db;
	SimpleAdapter adapter;
    /**
     * Backs the adapter one-to-one: index 0 is the fixed folder, and later entries hold bookname,
     * img, dir and type, plus hasLink for database rows.
     */
    ArrayList<HashMap<String,Object>> arr=new ArrayList<HashMap<String,Object>>();
	/**
	 * What-code of the message that attaches the adapter once arr is filled.
	 */
	private static final int HASNOTES=0x1111;
	private GridView gridview;
	private AlertDialog dialog;
	
	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case HASNOTES:
					// Rows read by the worker thread join the list here, on the main thread.
					if(msg.obj!=null) {
						arr.addAll((ArrayList<HashMap<String,Object>>)msg.obj);
					}
					// The adapter is attached here rather than in initNotes, so the grid appears
					// only after the rows are added.
					gridview.setAdapter(adapter);
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();	
		// Reloading here rebuilds the grid from the database each time the activity comes back to
		// the front.
		initNotes();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		gridview=(GridView) findViewById(R.id.gridview);
		gridview.setOnItemClickListener(new ItemClickListener());
		gridview.setOnItemLongClickListener(new ItemLongClickListener(this));
	}
	
	private void initNotes() {
		// Cleared first so repeated onResume calls don't duplicate entries; the fixed folder
		// always lands at index 0, which the long-press listener refuses to delete.
		arr.clear();
		HashMap<String,Object> item=new HashMap<String,Object>();
    	item.put("bookname", "原笔记");
    	item.put("img", R.drawable.default_book_cover);
		String dir=Global.bookpaths+"原笔记";
		File file=new File(dir);
		// The fixed folder is created on demand so later opening it finds the directory.
		if(!file.exists()) {
			file.mkdirs();
		}
    	// type 1 marks the fixed entry and database rows use 0; ItemClickListener forwards the
    	// value as the "type" extra.
    	item.put("type",1);
    	item.put("dir", dir);
		arr.add(item);
    	db=new Database(this);
    	db.open();
    	String sql="select dir, title,img, bookname from notebook";
    	final Cursor c=db.rawQuery(sql, null);
    	// With rows, the cursor is read on a worker thread and the rows and adapter are posted
    	// back; otherwise it is built here. Both paths send HASNOTES.
    	if(c!=null&&c.getCount()>0) {
        	final ArrayList<HashMap<String,Object>> rows=new ArrayList<HashMap<String,Object>>();
        	new Thread() {
	    		public void run() {
		  			while(c.moveToNext()) {
		    			HashMap<String,Object> item=new HashMap<String,Object>();
		    			String dir=c.getString(0);
		    			// Rows with a null or empty dir are skipped, so arr can end up shorter
		    			// than the cursor's row count.
		    			if(dir!=null&&!dir.equals("")) {
		    		    	item.put("bookname", c.getString(1));
		    		    	String img=c.getString(2);
		    		    	// A missing cover falls back to the drawable id, so img holds either
		    		    	// an Integer resource or a String; SimpleAdapter accepts both for the
		    		    	// image view.
		    		    	if(img==null||img.equals("")) {
		    		    		item.put("img", R.drawable.default_book_cover);
		    		    	}else {
		    		    		item.put("img", img);
		    		    	}
		    		    	item.put("dir", dir);
		    		    	// The fourth selected column, bookname, is stored under hasLink and
		    		    	// later sent as the hasLink extra.
		    		    	item.put("hasLink", c.getString(3));
		    		    	item.put("type", 0);
		    		    	rows.add(item);
		    			}
		    		}
			    	adapter=new SimpleAdapter(NoteBookActivity.this,arr,
							R.layout.grid_item,new String[]{"img","bookname"},
							new int[]{R.id.ItemImage,R.id.ItemText});
			    	// The rows travel in the message and join arr on the main thread, so this
			    	// thread never touches arr.
			    	handler.obtainMessage(HASNOTES, rows).sendToTarget();
		    		if(c!=null) {
		    			c.close();
		    		}
	    		}
	    	}.start();
    	}else{
	    	adapter=new SimpleAdapter(NoteBookActivity.this,arr,
					R.layout.grid_item,new String[]{"img","bookname"},
					new int[]{R.id.ItemImage,R.id.ItemText});
	    	// With no rows, arr holds only the fixed entry, and the message still goes through the
	    	// handler so the adapter is attached in one place.
	    	handler.sendEmptyMessage(HASNOTES);
    	}
	}
	
	/**
	 * True only when dir is an existing directory holding at least one non-empty file ending in
	 * .npd.
	 */
	private boolean isExists(String dir) {
		File des=new File(dir);	
		FileFilter filter=new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.getName().endsWith(".npd")&&pathname.length()>0;
			}
		};
		if(des.exists()&&des.isDirectory()) {
			File[] names=des.listFiles(filter);
			if(names!=null&&names.length>0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Turns each non-empty .npd file with a numeric name into a one-based page label; for example,
	 * 4.npd and 0.npd give 第1页 and 第5页 after sorting. Non-integer names are skipped. An existing
	 * directory with none yields an empty list, and a missing one yields null.
	 */
	private ArrayList<String> countNotes(String dir){	
		File des=new File(dir);
		FileFilter filter=new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.getName().endsWith(".npd")&&pathname.length()>0;
			}
		};
		if(des.exists()&&des.isDirectory()) {
			ArrayList<String>datas=new ArrayList<String>();		
			ArrayList<Integer> counts=new ArrayList<Integer>();
			File[] names=des.listFiles(filter);
			for(File f:names) {
				String s=f.getName();
				String s1=s.substring(0,s.lastIndexOf(".npd"));
				int n;
				try{
					n=Integer.parseInt(s1);
					counts.add(n+1);
				}catch(NumberFormatException e) {
				}
			}
			if(counts.size()>0) {
				// The numbers are sorted as integers, not names, so 10 follows 9.
				Collections.sort(counts);
				for(int i:counts) {
					datas.add("第"+i+"页");
				}
				return datas;
			}else {
				return datas;
			}
		}
		return null;
	}
	
	public void padReturn(View view) {
		finish();
	}
	
	public void padAdd(View view){
		addNoteBook();
	}
	
	/**
	 * Asks for a title and, optionally, a downloaded book chosen from an autocomplete list.
	 * Confirming inserts a notebook row and appends it to arr unless that title already exists.
	 */
	private void createNotepad() {
		// Any earlier dialog is cancelled so only one stays open.
		if(dialog!=null){
			dialog.cancel();
		}
		dialog=null;
		View view=LayoutInflater.from(this).inflate(R.layout.create_notepad, null);
		final EditText title=(EditText)view.findViewById(R.id.title);
		final AutoCompleteTextView text=(AutoCompleteTextView)view.findViewById(R.id.padTEXT);
		String sql="select pageurl, bookname,dir from books where flag=?";
		// Only books flagged "downloaded" become suggestions, and pageurl is kept as each
		// suggestion's img.
		Cursor c=db.rawQuery(sql, new String[]{"downloaded"});
		final MyList<MyMap> data=new MyList<MyMap>();
		if(c!=null&&c.getCount()>0) {
			while(c.moveToNext()) {
				MyMap map=new MyMap();
				map.put("bookname", c.getString(c.getColumnIndex("bookname")));
				map.put("dir", c.getString(c.getColumnIndex("dir")));
				map.put("img", c.getString(c.getColumnIndex("pageurl")));
				data.add(map);
			}
		}
		final SimpleAdapter sadapter=new SimpleAdapter(this,data,
				android.R.layout.simple_dropdown_item_1line,
				new String[]{"bookname"},new int[]{android.R.id.text1});
		text.setAdapter(sadapter);
		text.append("");
		// Suggestions start after one typed character, and the button next to the field shows the
		// whole list.
		text.setThreshold(1);
		text.setDropDownVerticalOffset(5);
		ImageButton button=(ImageButton)view.findViewById(R.id.padBTN);
		button.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				text.showDropDown();
			}
		});
		dialog=new AlertDialog.Builder(this)
	  	.setPositiveButton("确定",  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				String temp=title.getText().toString().trim();
				if(temp!=null&&!temp.equals("")) {
	    			String title=temp;
					String dir;
					String img;
					String bookname=text.getText().toString().trim();
					// When the list reports the typed bookname as present, that book's dir and
					// cover are reused. Otherwise a folder named after the title is created under
					// Global.bookpaths with no cover.
					if(data.contains(bookname)) {
						dir=data.get(data.indexOf(bookname)).get("dir");
						img=data.get(data.indexOf(bookname)).get("img");
					}else {
						dir=Global.bookpaths+title;
						new File(dir).mkdirs();
						img="";
					}
					String sql="select *from notebook where title=?";
					Cursor c=null;
					try {
						c=db.rawQuery(sql, new String[]{new String(title.getBytes(),"utf-8")});
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// An existing row with the same title stops the insert and shows a toast
					// instead.
					if(c!=null&&c.getCount()>0) {
						Toast.makeText(NoteBookActivity.this, "已存在！", Toast.LENGTH_LONG).show();
					}else {					
						String sql1="insert into notebook(title,dir,img,bookname) values(?,?,?,?)";
		    			db.execSQL(sql1, new String[]{title,dir,img,bookname});
		    			HashMap<String,Object>map=new HashMap<String,Object>();
		    			map.put("bookname",title); 
			        	map.put("dir", dir);
			        	// An empty img gets the default cover drawable, matching the fallback in
			        	// initNotes.
			        	if(img.equals("")) {
			        		map.put("img", R.drawable.default_book_cover);   	
			        	}else {
			        		map.put("img", img);
			        	}
			        	map.put("type", 0);
		    			// The table and arr change together, so the grid matches the database
		    			// without a reload.
		    			arr.add(map);		    			
		    			adapter.notifyDataSetChanged();	    			
					}	 				
				}	
			}
		})
		.setNegativeButton("取消",null)
		.setCancelable(true)
		.create();
		dialog.setTitle("创建记事本");
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {		
			@Override
			public void onDismiss(DialogInterface arg0) {
			}
		});
		dialog.setView(view);
		dialog.show();
	}
	
	/**
	 * Creates a notebook titled with the current time from Utils.getCurrDate and makes its folder.
	 * It inserts the row, appends it to arr, then opens it in ViewFlowActivity with an empty
	 * hasLink and type 0.
	 */
	private void addNoteBook() {
		String title=Utils.getCurrDate(System.currentTimeMillis());
		String dir=Global.bookpaths+title;
		new File(dir).mkdirs();
    	String sql="insert into notebook(title,dir) values(?,?)";
		db.execSQL(sql, new String[]{title,dir});
		HashMap<String, Object> map=new HashMap<String,Object>();
		map.put("bookname",title);
		map.put("dir", dir);
		map.put("img",R.drawable.default_book_cover);
		map.put("type", 0);
		arr.add(map);   			
		adapter.notifyDataSetChanged();
        Intent intent=new Intent();
        intent.setClass(this, ViewFlowActivity.class);
        intent.putExtra("dir", dir);
        intent.putExtra("hasLink", "");
        intent.putExtra("type", 0);
        startActivity(intent);
	}
	
	/**
	 * Deletes every row with this dir and the arr entry at position, which must be that entry's
	 * grid index. The folder on disk is left in place.
	 */
	public void deleteNotebook(String dir,int position) {
		db.execSQL("delete from notebook where dir=?", new String[]{dir});
		arr.remove(position);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Opens ViewFlowActivity for the tapped entry; the fixed entry has no hasLink key, so its
	 * extra is null.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {
		
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				HashMap<String,Object>item=(HashMap<String,Object>)arg0.getItemAtPosition(arg2);
				if(item!=null) {
			    	String dir=(String)item.get("dir");
			    	String hasLink=(String)item.get("hasLink");
			    	Intent intent=new Intent();
			    	intent.setClass(NoteBookActivity.this, ViewFlowActivity.class);
			    	intent.putExtra("dir", dir);
			    	intent.putExtra("hasLink", hasLink);
			    	// Every entry stores type as an int, so the autoboxed Integer casts back
			    	// without failing.
			    	intent.putExtra("type", (Integer)item.get("type"));
			    	startActivity(intent);
				}
		}
	}
}
