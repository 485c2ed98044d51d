/*
 * Supplies ViewFlow pages from the page-map list that ViewFlowActivity fills, reading it directly
 * so appended pages appear after notifyDataSetChanged. Type 0 inflates a text page with title,
 * page, link and line buttons. Type 1 inflates a handwriting page whose FingerView is sized and
 * wired to the ViewFlow. Page, link and line clicks go to openBook, which opens the page's
 * downloaded book in ReadActivity. If there is no such book, it sends message 1 through the
 * activity's handler so the activity can offer a book to link.
 */
package com.cn.vellarex.ebook.notebook;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cn.vellarex.ebook.Global;
import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.database.Database;
import com.cn.vellarex.ebook.read.ReadActivity;
import com.cn.vellarex.ebook.view.MyEditText;
import com.cn.vellarex.ebook.widget.FingerEditText;
import com.cn.vellarex.ebook.widget.FingerView;
import com.cn.vellarex.ebook.widget.ViewFlow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ViewFlowAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * The same list object the activity fills and edits, so no separate sync is needed.
	 */
	private ArrayList<HashMap<String, Object>> arrs;
	private Handler handler;
	private Activity activity;
	private int type;
	private ViewFlow vf;

	/**
	 * Holds the edit text of the last handwriting page built.
	 */
	private FingerEditText fingerEditText = null;

	public ViewFlowAdapter(Activity context,
			ArrayList<HashMap<String, Object>> arrs, final ViewFlow vf,
			Handler handler, int type) {
		mInflater = LayoutInflater.from(context);
		this.arrs = arrs;
		this.activity = context;
		this.type = type;
		this.vf = vf;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return arrs.size();
	}

	@Override
	public Object getItem(int position) {
		return arrs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView is reused, and every field and listener is reset on each call so
		// nothing from the earlier page shows through.
		if (type == 0) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layout_text, parent,
						false);
			}
			MyEditText tv = (MyEditText) convertView
					.findViewById(R.id.div_text);
			// Even and odd positions get alternating colours.
			if (position % 2 == 0) {
				tv.setColor(0xFFC0C0C0);
			} else {
				tv.setColor(0xFF9AC89A);
			}
			String content = arrs.get(position).get("content").toString();
			tv.setText(content);
			Button title = (Button) convertView.findViewById(R.id.div_title);
			Button link = (Button) convertView.findViewById(R.id.div_link);
			Button line = (Button) convertView.findViewById(R.id.div_line);
			Button page = (Button) convertView.findViewById(R.id.div_page);
			final String dir = arrs.get(position).get("dir").toString();
			// index is the page number taken from the file name, not the position. It is what
			// openBook receives as the page.
			final int index = (Integer) arrs.get(position).get("index");
			page.setOnClickListener(new MyOnClickListener(dir, index, position));
			// Every map the activity builds sets "link" and "line" as Booleans, which this
			// unboxing relies on.
			if ((Boolean) arrs.get(position).get("link")) {
				link.setVisibility(View.VISIBLE);
				link.setOnClickListener(new MyOnClickListener(dir, index,
						position));
			} else {
				link.setVisibility(View.GONE);
			}
			if ((Boolean) arrs.get(position).get("line")) {
				line.setVisibility(View.VISIBLE);
				line.setOnClickListener(new MyOnClickListener(dir, index,
						position));
			} else {
				line.setVisibility(View.GONE);
			}
			// The title counts from the position: position 0 shows page 1, whatever the stored
			// index is.
			title.setText("第" + (position + 1) + "页");

		} else if (type == 1) {
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.notebook_finger_layout, parent, false);
			}
			FingerView fv = (FingerView) convertView
					.findViewById(R.id.notebook_fingerView);
			// Caps the drawing area at 640 by 480, using the smaller screen size where it falls
			// below. For example, screenx 480 and screeny 800 give 480 by 480.
			int w = Math.min(640, Global.screenx);
			int h = Math.min(480, Global.screeny);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w,
					h, Gravity.BOTTOM | Gravity.RIGHT);
			params.rightMargin = 10;
			params.bottomMargin = 10;
			fv.setLayoutParams(params);
			fingerEditText = (FingerEditText) convertView
					.findViewById(R.id.notebook_fingerEditText);
			Button delete = (Button) convertView
					.findViewById(R.id.notebook_delete);
			fv.setViewFlower(vf, fingerEditText, delete);
		}

		return convertView;
	}

	public String getTitle(int position) {
		return "names[position]";
	}

	/**
	 * Looks up a downloaded book by dir and uses only its first row.
	 */
	private void openBook(String dir, int page, int position) {
		Database db = new Database(activity);
		db.open();
		String sql = "select bookname,bookid,url,startpage,totalpage,freekey from books where dir=? and flag=?";
		Cursor c = db.rawQuery(sql, new String[] { dir, "downloaded" });
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			String bookname = c.getString(c.getColumnIndex("url"));
			File f = new File(bookname);
			if (!f.exists()) {
				Toast.makeText(activity, "书籍不存在，请检查SD状态！", Toast.LENGTH_LONG)
						.show();
				return;
			}

			// Only .ifhb files are opened; other formats do nothing here.
			if (bookname.endsWith(".ifhb")) {
				String bookid = c.getString(c.getColumnIndex("bookid"));
				int startpage, totalpage;
				try {
					startpage = Integer.parseInt(c.getString(c
							.getColumnIndex("startpage")));
					totalpage = Integer.parseInt(c.getString(c
							.getColumnIndex("totalpage")));
				} catch (Exception e) {
					Toast.makeText(activity, "打开书籍失败！", Toast.LENGTH_LONG)
							.show();
					return;
				}
				// Saves page minus one under the book id before launching ReadActivity, so index 3
				// stores 2. A non-numeric startpage or totalpage aborts with a toast before this
				// point.
				PreferenceManager.getDefaultSharedPreferences(activity).edit()
						.putInt(bookid, page - 1).commit();
				Intent intent = new Intent(activity, ReadActivity.class);
				intent.putExtra("book_name", bookname);
				intent.putExtra("page", startpage);
				intent.putExtra("total", totalpage);
				intent.putExtra("book_id", bookid);
				intent.putExtra("freekey",
						c.getString(c.getColumnIndex("freekey")));

				activity.startActivity(intent);
			}
		} else {
			// With no downloaded book for the dir, the activity's showBooks takes over through
			// message 1.
			Toast.makeText(activity, "关联书籍", Toast.LENGTH_LONG).show();
			Message msg = handler.obtainMessage();
			msg.obj = dir;
			msg.what = 1;
			msg.arg1 = position;
			handler.sendMessage(msg);
		}

	}

	/**
	 * Captures the page's index and position at bind time. The index is passed as the page to
	 * open.
	 */
	class MyOnClickListener implements View.OnClickListener {
		private String dir;
		int index;
		int position;

		public MyOnClickListener(String dir, int index, int position) {
			this.dir = dir;
			this.index = index;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// The page's dir is read at click time: choosing a book for the page changes it.
			ViewFlowAdapter.this.openBook(arrs.get(position).get("dir").toString(), index, position);
		}
	}

	class MyOnLongClickListener implements View.OnLongClickListener {
		String dir;

		public MyOnLongClickListener(String dir) {
			this.dir = dir;
		}

		@Override
		public boolean onLongClick(View v) {
			Message msg = handler.obtainMessage();
			msg.obj = dir;
			msg.what = 1;
			handler.sendMessage(msg);
			return true;
		}
	}
}
