/*
 * Shows, for each downloaded book, how many pages carry notes, and opens the reader at a tapped
 * page. onCreate opens the database and finds the views, then initNotes queries downloaded books
 * and, on a background thread, scans each book's directory with countNotes to build the group and
 * child lists for ExpendNotesAdapter. The thread touches no views; it posts NOTNOTES or HASNOTES
 * to handler, which runs on the main thread and installs the adapter. A tap reads the book id and
 * page label back from the row, saves the page in shared preferences and starts ReadActivity.
 */
package com.cn.vellarex.ebook.notepad;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.SupperActivity;
import com.cn.vellarex.ebook.database.Database;
import com.cn.vellarex.ebook.read.ReadActivity;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class InformationNoteActivity extends SupperActivity {
	Database db;
	Cursor cursor;
	Activity activity;

	private ExpandableListView notes;
	private ExpendNotesAdapter exNotesAdapter;
	private TextView empty;

	/**
	 * Message codes sent from the scan thread to handler.
	 */
	private static final int NOTNOTES = 0xaaa5;
	private static final int HASNOTES = 0xaaa6;

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may change views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTNOTES:
				// The list stays hidden and the empty view visible, as initNotes left them before
				// the scan.
				empty.setText("没有任何笔记信息");
				break;
			case HASNOTES:
				empty.setVisibility(View.GONE);
				notes.setVisibility(View.VISIBLE);
				// The adapter is set only here, after the worker thread assigned exNotesAdapter
				// and then sent HASNOTES.
				notes.setAdapter(exNotesAdapter);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infonote);
		this.activity = this;
		init();
		initNotes();
	}

	private void init() {
		db = new Database(activity);
		db.open();
		notes = (ExpandableListView) findViewById(R.id.list_notes);
		notes.setOnChildClickListener(new NotesChildItemClick());

		empty = (TextView) findViewById(R.id.list_empty);
	}

	private void initNotes() {
		String sql = "select dir, bookname, bookid from books where flag=?";
		// Final so the worker thread can read it; only that thread moves the cursor after this
		// method returns.
		final Cursor c = db.rawQuery(sql, new String[] { "downloaded" });
		// With no downloaded books no thread starts, and the empty view keeps its layout text.
		if (c == null || c.getCount() <= 0) {
			notes.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
			return;
		}

		notes.setVisibility(View.GONE);
		empty.setVisibility(View.VISIBLE);
		empty.setText("正在检测笔记信息，请稍等........");
		new Thread() {
			@Override
			public void run() {
				ArrayList<HashMap<String, String>> arr = new ArrayList<HashMap<String, String>>();
				ArrayList<ArrayList<String>> child = new ArrayList<ArrayList<String>>();
				while (c.moveToNext()) {
					HashMap<String, String> item = new HashMap<String, String>();
					String dir = c.getString(0);
					if (dir != null && !dir.equals("")) {
						ArrayList<String> data = countNotes(dir);
						// countNotes gives null for a missing path or non-directory, and an empty
						// list when no file name parses, so only books with at least one note page
						// become a group; arr and child always grow together.
						if (data != null && data.size() >= 1) {
							// For three note pages this reads "共有笔记3页".
							item.put("count", "共有笔记" + data.size() + "页");
							item.put("bookname", c.getString(1));
							item.put("bookid", c.getString(2));
							arr.add(item);
							child.add(data);
						}
					}
				}
				// Both branches show the no-notes text; an adapter is built only when at least one
				// group exists.
				if (arr.size() != child.size()) {
					handler.sendEmptyMessage(NOTNOTES);
				} else if (arr.size() == 0) {
					handler.sendEmptyMessage(NOTNOTES);
				} else {
					exNotesAdapter = new ExpendNotesAdapter(activity, arr, child);
					handler.sendEmptyMessage(HASNOTES);
				}
			}
		}.start();
	}

	// Lists the 1-based page numbers of the non-empty ".npd" note files in dir
	private ArrayList<String> countNotes(String dir) {
		File des = new File(dir);
		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.getName().endsWith(".npd")
						&& pathname.length() > 0;
			}
		};
		// A missing path or a plain file gives null, which initNotes treats like a book without
		// notes.
		if (des.exists() == false || des.isDirectory() == false)
			return null;
		ArrayList<String> datas = new ArrayList<String>();
		ArrayList<Integer> counts = new ArrayList<Integer>();
		File names[] = des.listFiles(filter);
		for (File f : names) {
			String s = f.getName();
			// File names are the reader's 1-based page numbers (it keeps gallery position p in
			// "<p+1>.npd"), so "4.npd" becomes "第4页". Names that do not parse as integers are
			// skipped.
			String s1 = s.substring(0, s.lastIndexOf(".npd"));
			try {
				int n = Integer.parseInt(s1);
				counts.add(n);
			} catch (NumberFormatException e) {
			}
		}
		if (counts.size() > 0) {
			// Sorted as integers, so 10.npd follows 2.npd instead of preceding it as a string sort
			// would.
			Collections.sort(counts);
			for (int i : counts)
				datas.add("第" + i + "页");
		}
		return datas;
	}

	public void exit(View view) {
		finish();
	}

	class NotesChildItemClick implements ExpandableListView.OnChildClickListener {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			// Both texts come from the row views filled by getChildView.
			TextView bookid = (TextView) v.findViewById(R.id.book_id);
			TextView page = (TextView) v.findViewById(R.id.index_text);
			int index = 0;
			String content = page.getText().toString().trim();
			// Reverses the label built by countNotes: "第5页" (5.npd) gives 5, stored as the
			// reader's 0-based position 4. An unparsable label opens index 0.
			int start = content.indexOf("第");
			int end = content.indexOf("页");
			if (start != -1 && end != -1) {
				content = content.substring(start + 1, end);
				if (content.length() > 0) {
					try {
						index = Integer.parseInt(content);
						index = index > 1 ? index - 1 : 0;
					} catch (NumberFormatException e) {
					}
				}
			}
			parseBook(bookid.getText().toString(), index);
			return true;
		}

		private void parseBook(String bookid, int index) {
			final String sql = "select bookname,url,startpage,totalpage,freekey from books where bookid=?";
			Cursor c = db.rawQuery(sql, new String[] { bookid });
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				// The variable holds the url column, and that url is what ReadActivity receives as
				// "book_name".
				String bookname = c.getString(c.getColumnIndex("url"));
				// Only ".ifhb" urls open; every other outcome sends 6, which matches no case in
				// handler, so nothing is shown.
				if (bookname.endsWith(".ifhb")) {
					int startpage = 0, totalpage = 0;
					try {
						startpage = Integer.parseInt(c.getString(c
								.getColumnIndex("startpage")));
						totalpage = Integer.parseInt(c.getString(c
								.getColumnIndex("totalpage")));
					} catch (Exception e) {
						handler.sendEmptyMessage(6);
						return;
					}
					// The 0-based page is stored under the book id; commit writes synchronously,
					// so the value is saved before startActivity runs.
					PreferenceManager.getDefaultSharedPreferences(activity)
							.edit().putInt(bookid, index).commit();
					final Intent intent = new Intent(activity,
							ReadActivity.class);
					intent.putExtra("book_name", bookname);
					intent.putExtra("page", startpage);
					intent.putExtra("total", totalpage);
					intent.putExtra("book_id", bookid);
					intent.putExtra("freekey",
							c.getString(c.getColumnIndex("freekey")));
					startActivity(intent);
				} else {
					handler.sendEmptyMessage(6);
				}
			} else {
				handler.sendEmptyMessage(6);
			}
		}
	}

}
