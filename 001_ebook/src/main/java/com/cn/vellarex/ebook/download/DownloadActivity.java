/*
 * Shows the books table as two lists, unfinished downloads and finished ones, split on whether
 * flag equals 'downloaded', and lets the user pause, resume or delete a download. Commands go to
 * DownloadService as intents started on a new thread, or through the Application's despach
 * methods. Progress and refresh messages arrive in Myhandler, which onCreate hands to the
 * Application and onDestroy releases. downloading records which tab is shown, and both the row
 * click handler and Myhandler act only while it is true. cursoring and cursored back the adapters
 * and are replaced each time the lists refresh.
 */
package com.cn.vellarex.ebook.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.vellarex.ebook.Application;
import com.cn.vellarex.ebook.Global;
import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.SupperActivity;
import com.cn.vellarex.ebook.database.Database;
import com.cn.vellarex.ebook.file.FileUtil;
import com.cn.vellarex.ebook.service.DownloadService;

public class DownloadActivity extends SupperActivity {
	private Activity activity;
	private Myhandler handler;
	/**
	 * Starts true because onCreate shows the downloading tab first.
	 */
	private boolean downloading = true;
	private BaseAdapter mAdapter;
	private BaseAdapter mAdaptered;
	private ListView list;
	private Database db = null;
	private RadioButton downloadingbutton;
	private RadioButton downloadedbutton;
	private Cursor cursoring = null;
	private Cursor cursored = null;
	/**
	 * In SQL a null flag fails both comparisons, so a row with no flag appears in neither list.
	 */
	private final String downloadingsql = "select *from books where flag!='downloaded'";
	private final String downloadedsql = "select *from books where flag='downloaded'";
	
	private Application app = null;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(app!=null){
			app.destroyHandler();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);
		activity = this;
		handler = new Myhandler(Looper.myLooper(),this);
		db = new Database(this);
		// The handle must be open before init(), which runs both queries at once.
		db.open();
		init();
		
		app = (Application)getApplication();
		app.setHandler(handler,false);
		// A null url resolves to the String overload and starts the service with isnull true,
		// carrying no download request.
		startService(null, null, null);
		
		mAdapter = new DownloadAdapter(this, cursoring);
		list = (ListView) findViewById(R.downid.listview);
		list.setAdapter(mAdapter);
		Global.isNow = true;
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if(downloading){
					// The clicked position indexes the same cursor the adapter draws from, so row
					// arg2 on screen is cursor row arg2.
					cursoring.moveToPosition(arg2);
					TextView message = (TextView) arg1
							.findViewById(R.downid.message);
					String flag = cursoring.getString(cursoring
							.getColumnIndex("flag"));
					// pause resumes with Global.DOWNLOADING and arg -1. ready, error and recorded with
					// dir "not" show toasts. recorded with dir "yes" forwards Global.RECORDED with
					// bookid and title. Any other flag sends Global.DOWNLOADPAUSE with the bar's
					// current progress.
					if (flag.equals("pause")) {
						Global.isNow = true;
						String id = cursoring.getString(cursoring.getColumnIndex("bookid"));
						startService(Global.DOWNLOADING, id, -1);
					} else if (flag.equals("ready")) {
						handler.sendEmptyMessage(1);
					} else if (flag.equals("error")) {
						handler.sendEmptyMessage(2);
					} else if(flag.equals("recorded")){
						String dir = cursoring.getString(cursoring.getColumnIndex("dir"));
						if(dir.equals("not")){
							handler.sendEmptyMessage(3);
						}else if(dir.equals("yes")){
							Message msg = Message.obtain();
							String id = cursoring.getString(cursoring.getColumnIndex("bookid"));
							String title = cursoring.getString(cursoring.getColumnIndex("bookname"));
							Bundle arg = new Bundle();
							arg.putString("bookid", id);
							arg.putString("title", title);
							msg.setData(arg);
							msg.what = Global.RECORDED;
							app.despachMainMessage(msg);
						}
					} else {
						String id = cursoring.getString(cursoring.getColumnIndex("bookid"));
						ProgressBar bar = (ProgressBar) arg1.findViewById(R.downid.progress);
						// The bar's current value goes with the pause command as its arg.
						int percent = bar.getProgress();
						startService(Global.DOWNLOADPAUSE, id, percent);
					}
				}

			}
		});
	}

	private void init() {
		// Callers give both tabs new adapters over the new cursors.
		if (cursoring != null)
			cursoring.close();
		if (cursored != null)
			cursored.close();
		cursoring = db.rawQuery(downloadingsql, null);
		cursored = db.rawQuery(downloadedsql, null);
		downloadingbutton = (RadioButton) findViewById(R.downid.downloading);
		downloadingbutton.setText("下载中("+cursoring.getCount()+")");
		downloadedbutton = (RadioButton) findViewById(R.downid.downloaded);
		downloadedbutton.setText("已下载("+cursored.getCount()+")");
	}

	/**
	 * The button's tag is the row position set in DownloadAdapter.getView, and it is read against
	 * whichever cursor backs the visible tab. The delete itself is left to whatever handles
	 * Global.DOWNLOADDELETE.
	 */
	public void delete(View view) {
		int posi = (Integer) view.getTag();
		Cursor delete_Cursor = null;
		if (downloading)
			delete_Cursor = cursoring;
		else
			delete_Cursor = cursored;
		delete_Cursor.moveToPosition(posi);
		String id = delete_Cursor.getString(delete_Cursor.getColumnIndex("bookid"));
		Message message = Message.obtain();
		message.obj = id;
		message.what = Global.DOWNLOADDELETE;
		app.despachMessage(message, true);
	}

	public void finished(View view) {
		finish();
	}
	/**
	 * Removes the finished book's row by bookid, requeries both lists and switches to the finished
	 * tab. Both adapters are rebuilt because init() closed the cursors the old ones held.
	 */
	public void show(View view){
		int posi = (Integer) view.getTag();
		cursored.moveToPosition(posi);
		String id = cursored.getString(cursored.getColumnIndex("bookid"));
		String sql = "delete from books where bookid=?";
		db.execSQL(sql, new String[]{id});
		init();
		mAdapter = new DownloadAdapter(this, cursoring);
		mAdaptered = new DownloadedAdapter(this,cursored);
		list.setAdapter(mAdaptered);
	}
	public void downloading(View view) {
		Global.isNow = true;
		downloading = true;
		// Adapters are built once and reused. They are rebuilt only on Global.UPDATE,
		// Global.UPDATEGLOBAL or show().
		if (mAdapter == null) {
			cursoring = db.rawQuery(downloadingsql, null);
			mAdapter = new DownloadAdapter(this, cursoring);
		}
		list.setAdapter(mAdapter);
	}

	/**
	 * The first visit builds the finished-tab adapter; later visits reuse it.
	 */
	public void downloaded(View view) {
		downloading = false;
		if (mAdaptered == null) {
			cursored = db.rawQuery(downloadedsql, null);
			mAdaptered = new DownloadedAdapter(this, cursored);
		}
		list.setAdapter(mAdaptered);
	}

	class Myhandler extends Handler {
		Context context;
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages that arrive while the finished tab is shown are dropped, refreshes
			// included.
			if (downloading) {
				switch (msg.what) {
				case Global.DOWNLOADUPDATE:
					Bundle b = msg.getData();
					String url = b.getString("url");
					int length = b.getInt("length");
					int size = b.getInt("size");
					int precent = b.getInt("precent");
					
					// 修改adapter中的View
					ViewGroup vg = (ViewGroup) list.findViewWithTag(url);
					if (vg != null) {
						TextView tv = (TextView) vg.findViewById(R.downid.message);
						// The text is the downloaded size, then the total length, then the
						// percent; for example, precent 50 ends it with "   50%".
						tv.setText(FileUtil.formetFileSize(size) + " | "
								+ FileUtil.formetFileSize(length) + "   "
								+ precent + "%");
						ProgressBar bar = (ProgressBar) vg
								.findViewById(R.downid.progress);
						bar.setProgress(precent);
					}
					
					break;
				case Global.UPDATE:
					
					// Once the old cursor is closed, the old adapter cannot be drawn, so the next
					// two lines replace it before the list redraws.
					cursoring.close();
					cursoring = db.rawQuery(downloadingsql, null);
					mAdapter = new DownloadAdapter(DownloadActivity.this, cursoring);
					list.setAdapter(mAdapter);
					downloadingbutton.setText("下载中("+cursoring.getCount()+")");
					break;
				case Global.UPDATEGLOBAL:
					
					// init() closes and reopens both cursors, so both adapters have to be rebuilt
					// over the new ones.
					init();
					if (downloading) {
						mAdapter = new DownloadAdapter(context, cursoring);
						mAdaptered = new DownloadedAdapter(context, cursored);
						list.setAdapter(mAdapter);
					} else {
						mAdaptered = new DownloadAdapter(context, cursored);
						list.setAdapter(mAdaptered);
					}
					break;
				// Cases 1 to 3 only show toasts and come from the row click handler.
				case 1:
					Toast.makeText(context, "请耐心等待服务器响应", Toast.LENGTH_LONG).show();
					break;
				case 2:
					Toast.makeText(context, "下载错误，删除后重新下载", Toast.LENGTH_LONG).show();
					break;
				case 3:
					Toast.makeText(context, "正在请求服务器，请稍等", Toast.LENGTH_LONG).show();
					break;
				}
			}
		}


		/**
		 * super() binds the handler to the looper of the thread that builds it, and onCreate
		 * builds it on the main thread.
		 */
		public Myhandler(Looper l,Context c) {
			super();
			context = c;
		}
	}

	/** 开始下载 */

	private void startService(final int what, final String obj,final int arg1) {
		new Thread() {
			public void run() {
				Intent intent = DownloadService.getIntent();
				intent.putExtra("isnull", true);
				intent.putExtra("what", what);
				intent.putExtra("obj", obj);
				intent.putExtra("arg", arg1);
				activity.startService(intent);
			}
		}.start();
	}

	/**
	 * A non-empty url starts a download of it into dir for bookid and then opens a
	 * DownloadActivity. A null or empty url only starts the service with isnull true.
	 */
	private void startService(final String urlstr, final String dir,final String bookid) {
		new Thread() {
			public void run() {
				Intent intent = DownloadService.getIntent();
				if (urlstr != null && !urlstr.equals("")) {
					intent.putExtra("isnull", false);
					intent.putExtra("url", urlstr);
					intent.putExtra("dir", dir);
					intent.putExtra("bookid", bookid);
					activity.startService(intent);
					Intent inte = new Intent();
					inte.setClass(activity, DownloadActivity.class);
					activity.startActivity(inte);
				} else {
					intent.putExtra("isnull", true);
					activity.startService(intent);
				}
			}
		}.start();
	}
}
