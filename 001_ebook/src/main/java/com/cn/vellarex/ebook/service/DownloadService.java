/*
 * Runs a one-at-a-time book download queue as an Android service, driven by messages to a single
 * Handler. Start intents either post a command message directly or spawn a thread that polls until
 * the server is ready and then posts message 5. That message queues the book through start(). The
 * head of the books list is the book being fetched by the shared downloader, and each later entry
 * is marked "wait" in the database. Completion, pause, delete and failure messages dequeue the
 * book, update the books and fileinfo tables, start the next head, and release the wake lock once
 * the queue is empty.
 */
package com.cn.vellarex.ebook.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.widget.Toast;

import com.cn.vellarex.ebook.Application;
import com.cn.vellarex.ebook.Global;
import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.database.Database;
import com.cn.vellarex.ebook.entity.Book;
import com.cn.vellarex.ebook.entity.DownloadInfo;
import com.cn.vellarex.ebook.entity.Downloader;
import com.cn.vellarex.ebook.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class DownloadService extends Service
{
	private static final String DOWNLOADSERVICE = "com.cn.vellarex.ebook.service.DownloadService";
	private static String SD_PATH = "" + Environment.getExternalStorageDirectory();
	private Application app;
	private Database db = null;
	private PowerManager pm = null;
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * Book id whose readiness polling should stop; it is compared against each polling thread's
	 * bookid.
	 */
	private String CANCEL = "";
	private int n = 5;
	private String urlstr = "http://jjidc.jb51.net:81/server/mysql-5.0.zip";
	private Map<String, Notification> notifications = null;
	private Map<String, Downloader> downloaders = null;
	private Downloader loader = null;
	/**
	 * Download queue: index 0 is the active download, and the rest are waiting in arrival order.
	 */
	private ArrayList<Book> books = null;// 下载列表

	NotificationManager nm = null;
	Notification notification = null;
	/**
	 * The single active Downloader, replaced on every startDownload call and used by the handler
	 * to pause, reset or parse the current book.
	 */
	Downloader downloader = null;
	private Context context = this;

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (downloader != null)
		{
			downloader.pause();
		}
		if (mWakeLock != null)
		{
			mWakeLock.release();// 解锁
			mWakeLock = null;
		}
		nm.cancelAll();// 清除所有notification
		// 设置数据库正在下载和等待为pause
		String sql = "update books set flag=? where flag=? or flag=?";
		Database db = new Database(context);
		db.open();
		db.execSQL(sql, new String[] { "pause", "downloading", "wait" });
		// 清除BOOKs
		if (books != null && books.size() > 0)
		{
			books.clear();
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * The handler is built here, so its implicit Handler() super-constructor binds it to the
	 * looper of the thread creating the service.
	 */
	public DownloadService()
	{
		books = new ArrayList<Book>();
		mHandler = new Myhandler(Looper.myLooper(), this);
	}

	private Handler mHandler;

	/**
	 * The "isnull" extra defaults to true, so an intent without it is treated as a command: its
	 * "what", "obj" and "arg" extras (each -1 or null when absent) become a handler message.
	 */
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		try
		{
			nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);// 初始化NotificationManager
			app = (Application) getApplication();
			app.setHandler(mHandler, true);
			boolean isnull = intent.getBooleanExtra("isnull", true);
			if (isnull)
			{
				Message msg = Message.obtain();
				msg.what = intent.getIntExtra("what", -1);
				msg.obj = intent.getStringExtra("obj");
				msg.arg1 = intent.getIntExtra("arg", -1);
				mHandler.sendMessage(msg);
			}
			else
			{
				// Opens the field db that start() later writes through; start() depends on this
				// branch having run first.
				db = new Database(context);
				db.open();
				new Thread()
				{
					public void run()
					{
						// A looper is prepared so this thread can host handler-based work, and
						// Looper.loop at the end keeps the thread running after posting.
						Looper.prepare();
						try
						{
							String bookid = intent.getStringExtra("bookid");
							String url = intent.getStringExtra("url");
							String dir = intent.getStringExtra("dir");
							mHandler.sendEmptyMessage(4);
							long currtime = System.currentTimeMillis();
							boolean isSuccess = Utils.isReady(DownloadService.this, url);
							System.out.println("while");
							while (!isSuccess)
							{
								// CANCEL is set by the Global.DOWNLOADDELETE case when a book in state
								// "ready" is removed, which ends this polling loop.
								if (bookid.equals(CANCEL))// 如果取消下载
								{
									return;
								}
								// Gives up after 300000 ms (five minutes): with 20 s sleeps that
								// is roughly fifteen re-checks after the first, after which the
								// book is marked "error".
								if (System.currentTimeMillis() - currtime >= 300000)
								{
									// 设置为下载失败
									String sql = ("update books set flag=? where bookid=?");
									db.execSQL(sql, new String[] { "error", bookid });
									mHandler.sendEmptyMessage(3);// 服务器未就绪
									return;
								}
								Thread.currentThread().sleep(20000);// 20秒
								isSuccess = Utils.isReady(DownloadService.this, url);
							}
							// 创建图书目录
							File file = new File(Global.bookpaths + bookid);
							if (!file.exists())
							{
								file.mkdirs();// 父目录也创建
							}
							Message msg = Message.obtain();
							Bundle bundle = new Bundle();
							bundle.putString("bookid", bookid);
							bundle.putString("url", url);
							bundle.putString("dir", dir);
							msg.setData(bundle);
							msg.what = 5;
							mHandler.sendMessage(msg);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						Looper.loop();
					}
				}.start();
			}
		}
		catch (Exception e)
		{
			nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);// 初始化NotificationManager
			app = (Application) getApplication();
			app.setHandler(mHandler, true);
		}
	}

	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return super.onStartCommand(intent, flags, startId);
	}

	// 请求开始下载
	public void startDownload(final Book book)
	{
		new Thread()
		{
			public void run()
			{
				String pathurl = book.getUrl();// 下载的url地址
				Database db = new Database(context);
				db.open();
				String sql = "update books set flag=? where bookid=?";
				db.execSQL(sql, new String[] { "downloading", book.getBookid() });
				// 通知更新书籍列表(Global.UPDATE)
				app.despachMessage(Global.UPDATE, false);
				// 判断是否存在下载信息
				downloader = new Downloader(context, mHandler, pathurl, book.getDir());
				DownloadInfo loadInfo = downloader.getDownloadInfo();
				if (loadInfo == null)// 下载出错
				{
					Message msg = Message.obtain();
					Bundle data = new Bundle();
					data.putString("bookid", book.getBookid());
					data.putString("urlpath", pathurl);
					msg.setData(data);
					msg.what = 203;
					mHandler.sendMessage(msg);
				}
				else
				{
					// 已下载大小不小于文件大小则重置
					if (loadInfo.getFile_size() <= loadInfo.getComplete_size())
					{
						downloader.deleteURL(pathurl);
						downloader.reset();
					}
					downloader.download();
					notification = initNotification(loadInfo.getFile_name(), loadInfo.getFile_size(), loadInfo.getComplete_size());
					nm.notify(book.getBookid(), 0, notification);// 创建和显示通知栏
				}
			}
		}.start();
	}

	// 下载
	public void start(String bookid, String url, String dir)
	{
		String sql = "update books set flag=?,url=?,dir=? where bookid=?";
		db.execSQL(sql, new String[] { "wait", url, dir, bookid });// 正在等待
		Toast.makeText(context, "已加入下载队列", Toast.LENGTH_LONG).show();
		// Lock flags keep the screen fully on, wake the device when acquired and keep the screen
		// on briefly after release; the lock is held only while the queue has work.
		if (mWakeLock == null)// 上锁
		{
			pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "fullon");
			if (mWakeLock != null)
				mWakeLock.acquire();
		}
		Book book = new Book();
		book.setBookid(bookid);
		book.setUrl(url);
		book.setDir(dir);
		if (books == null)
		{
			books = new ArrayList<Book>();
		}
		books.add(book);// 添加到下载列表
		if (books.size() == 1)// 已开始下载
		{
			startDownload(book);
		}
		else
		{
			app.despachMessage(Global.UPDATE, false);// 更新书籍列表
		}
	}

	/**
	 * 初始化下载通知
	 */
	public Notification initNotification(String fileName, int fileSize, int length)
	{
		Intent intent = new Intent();
		ComponentName componentName = new ComponentName("com.cn.vellarex.ebook", "com.cn.vellarex.ebook.download.DownloadActivity");
		intent.setComponent(componentName); // 设定intent的指向
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Notification notification = new Notification(R.drawable.ic_launcher, "开始下载文件", System.currentTimeMillis());
		// FLAG_NO_CLEAR keeps the progress notification from being swiped away or cleared by the
		// user.
		notification.flags = Notification.FLAG_NO_CLEAR;

		PendingIntent contentintent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		notification.setLatestEventInfo(this, "下载中文件", fileName.substring(0, fileName.lastIndexOf(".tmp")), contentintent);
		return notification;
	}

	class Myhandler extends Handler
	{

		public Myhandler(Looper mainLooper, Context context)
		{
		}

		@Override
		public void handleMessage(Message msg)
		{
			Book book = null;
			Database db = new Database(context);
			db.open();
			String bid;
			String sql;
			Cursor c;
			switch (msg.what)
			{
				// Assumes the finished book is the queue head. A failed page parse deletes its
				// row, and in both cases the download record is cleared before the next head
				// starts.
				case Global.DOWNLOADED:// 表示下载一本书完成
					book = books.remove(0);// 移除books中第一个书籍
					String url = book.getUrl();// 下载的url地址
					boolean flag = downloader.parsePage(url);// 解析下载的页面
					if (flag)
					{
						Toast.makeText(context, "下载完成！", Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(context, "下载失败，请重新下载！", Toast.LENGTH_LONG).show();
						sql = "delete from books where bookid=?";
						String[] args =
						{ book.getBookid() };
						db.execSQL(sql, args);
					}
					downloader.deleteURL(url);
					downloader.reset();
					nm.cancel(book.getBookid(), 0);// 销毁通知栏
					// 更新BookList
					app.despachMessage(Global.UPDATEGLOBAL, false);
					if (books.size() > 0)
					{
						startDownload(books.get(0));
					}
					else if (mWakeLock != null)
					{
						mWakeLock.release();// 解锁
						mWakeLock = null;
					}
					break;
				case Global.DOWNLOADDELETE:// 移除书籍
					bid = (String) msg.obj;// 从下载列表移除已存在
					sql = "select * from books where bookid=?";
					c = db.rawQuery(sql, new String[] { bid });
					// Only a book with a database row is handled; an unknown id is ignored.
					if (c != null && c.getCount() >= 1)// addBook已经存在
					{
						c.moveToFirst();
						String status = c.getString(c.getColumnIndex("flag")).trim();
						// A downloading book stops its transfer, while a book still in readiness
						// polling is cancelled through CANCEL. Books in other states just have
						// their records removed.
						if (status.equals("downloading"))// 正在下载，则停止下载
						{
							downloader.pause();
						}
						else if (status.equals("ready"))// 未就绪则停止下载
						{
							CANCEL = bid;
						}
						Book book1 = new Book();
						book1.setBookid(bid);
						String tmp = c.getString(c.getColumnIndex("url"));
						book1.setUrl(tmp);
						book1.setDir(c.getString(c.getColumnIndex("dir")));
						books.remove(book1);// 移除下载列表
						sql = "delete from books where bookid=?";
						db.execSQL(sql, new String[] { bid });// 移除ebook
						// 删除fileinfo中的下载信息
						sql = "delete from fileinfo where url=?";
						db.execSQL(sql, new String[] { tmp });
						// 删除文件夹
						File f = new File(book1.getDir());
						// The boolean given to Utils.deleteDir depends on whether the book had
						// finished downloading.
						if (f.isDirectory())
						{
							if (status.equals("downloaded"))
							{
								Utils.deleteDir(f, true);
							}
							else
							{
								Utils.deleteDir(f, false);
							}
						}
						app.despachMessage(Global.UPDATE, false);// 更新书籍列表
						Toast.makeText(context, "已移除列表", Toast.LENGTH_LONG).show();
						nm.cancel(bid, 0);// 销毁通知栏
						// Only removing the active book frees the download slot.
						if (books.size() > 0 && status.equals("downloading"))
						{
							startDownload(books.get(0));
						}
						else if (books.size() == 0 && mWakeLock != null)
						{
							mWakeLock.release();// 解锁
							mWakeLock = null;
						}
					}
					break;
				case Global.DOWNLOADING:// add book
					bid = (String) msg.obj;
					sql = "select *from books where bookid=?";
					c = db.rawQuery(sql, new String[] { bid });
					if (c != null && c.getCount() >= 1)// addBook已经存在
					{
						c.moveToFirst();
						Book book1 = new Book();
						book1.setBookid(bid);
						book1.setUrl(c.getString(c.getColumnIndex("url")));
						book1.setDir(c.getString(c.getColumnIndex("dir")));
						books.add(book1);// 添加到下载列表
						Toast.makeText(context, "已加入下载列表", Toast.LENGTH_LONG).show();
						// Mirrors start(): the first book in an empty queue starts immediately,
						// and later ones are stored as "wait".
						if (books.size() == 1)// 已开始下载
						{
							startDownload(book1);
						}
						else
						{
							sql = "update books set flag=? where bookid=?";
							db.execSQL(sql, new String[] { "wait", bid });// 正在等待
						}
						app.despachMessage(Global.UPDATE, false);// 更新书籍列表
						if (mWakeLock == null)// 上锁
						{
							pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
							mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "fullon");
							if (mWakeLock != null)
								mWakeLock.acquire();
						}
					}
					break;
				// Pauses the active head, marks it "pause" and moves on to the next queued book.
				// It expects a non-empty queue; an empty one leaves book null and ends in the
				// catch block.
				case 202:// 移除下载队列,返回书籍列表
					try
					{
						downloader.pause();// 暂停下载
						if (books.size() > 0)
						{
							book = books.remove(0);// 移除下载列表，并设置下载状态为pause
						}
						sql = "update books set flag=? where bookid=?";
						db.execSQL(sql, new String[] { "pause", book.getBookid() });
						if (books.size() > 0)
						{
							startDownload(books.get(0));
						}
						else if (mWakeLock != null)
						{
							mWakeLock.release();// 解锁
							mWakeLock = null;
						}
						// 通知更新书籍列表
						app.despachMessage(Global.UPDATE, false);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
				// Stops everything: pauses the transfer, clears all notifications and the queue,
				// and marks every downloading or waiting row "pause".
				case 204:// 移除下载列表
					try
					{
						downloader.pause();// 暂停下载
						nm.cancelAll();// 清除所有notification
						sql = "update books set flag=? where flag=? or flag=?";
						db.execSQL(sql, new String[] { "pause", "downloading", "wait" });
						books.clear();
						if (mWakeLock != null)
						{
							mWakeLock.release();// 解锁
							mWakeLock = null;
						}
						// 通知更新书籍列表
						app.despachMessage(Global.UPDATE, false);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
				case Global.DOWNLOADPAUSE:// 移除等待或暂停下载
					bid = (String) msg.obj;// 从下载列表移除已存在
					// arg1 is stored in the book's totalpage column along with the "pause" flag.
					int progress = msg.arg1;// 总页数
					sql = "select *from books where bookid=?";
					Cursor c1 = db.rawQuery(sql, new String[] { bid });
					if (c1 != null && c1.getCount() >= 1)// addBook已经存在
					{
						c1.moveToFirst();
						boolean isdownloading = false;
						// Only pausing the active download frees the slot for the next book;
						// pausing a waiting book just removes it from the queue.
						if (c1.getString(c1.getColumnIndex("flag")).trim().equals("downloading"))
						{
							// A row can say "downloading" with no downloader in this service
							// instance; all such rows are reset to "pause" and the handler returns
							// early, skipping the rest of this method.
							if (downloader == null)// 未开始下载
							{
								sql = "update books set flag=? where flag=?";
								db.execSQL(sql, new String[] { "pause", "downloading" });
								return;
							}
							downloader.pause();
							isdownloading = true;
						}
						book = new Book();
						book.setBookid(bid);
						book.setUrl(c1.getString(c1.getColumnIndex("url")));
						book.setDir(c1.getString(c1.getColumnIndex("dir")));
						sql = "update books set flag=?,totalpage=? where bookid=?";
						db.execSQL(sql, new String[] { "pause", progress + "", bid });// 暂停下载
						books.remove(book);// 移除下载列表
						Toast.makeText(context, "已移除下载列表", Toast.LENGTH_LONG).show();
						nm.cancel(bid, 0);// 销毁通知栏
						if (isdownloading)
						{
							if (books.size() > 0)
							{
								startDownload(books.get(0));
							}
							else if (mWakeLock != null)
							{
								mWakeLock.release();// 解锁
								mWakeLock = null;
							}
						}
						app.despachMessage(Global.UPDATE, false);// 更新书籍列表
					}
					break;
				// Sent by the polling thread in onStart once the server reports ready; the bundle
				// carries the bookid, url and dir that start() queues.
				case 5:// 服务器准备就绪
					Toast.makeText(DownloadService.this, "服务器已就绪", Toast.LENGTH_SHORT).show();
					Bundle data = msg.getData();
					start((String) data.get("bookid"), (String) data.get("url"), (String) data.get("dir"));
					break;
				case 4:// 服务器正在准备
					Toast.makeText(DownloadService.this, "服务器正在准备", Toast.LENGTH_SHORT).show();
					break;
				case 3:// 服务器未就绪
					Toast.makeText(DownloadService.this, "服务器未就绪", Toast.LENGTH_SHORT).show();
					// Global.UPDATEGLOBAL is also sent after a finished download, so the book list is
					// refreshed for the failed book here too.
					app.despachMessage(Global.UPDATEGLOBAL, false);
					break;
				// Sent by startDownload when no download info could be obtained: the book's row
				// and its fileinfo record are both deleted.
				case 203:// 下载失败
					String bid1 = msg.getData().getString("bookid");
					String urlpath = msg.getData().getString("urlpath");
					sql = "delete from books where bookid=?";
					db.execSQL(sql, new String[] { bid1 });// 移除ebook
					// 删除fileinfo中的下载信息
					sql = "delete from fileinfo where url=?";
					db.execSQL(sql, new String[] { urlpath });
					Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show();
					// The failed book headed the queue; the next one, if any, starts in its place.
					book = new Book();
					book.setBookid(bid1);
					// The Book here carries only the bookid, so finding it in the queue depends on
					// how Book compares entries.
					if (books.remove(book) && books.size() > 0)
					{
						startDownload(books.get(0));
					}
					else if (books.size() == 0 && mWakeLock != null)
					{
						mWakeLock.release();// 解锁
						mWakeLock = null;
					}
					break;
			}
			super.handleMessage(msg);
		}

	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}

	public static Intent getIntent()
	{
		// The service is addressed by its action string, limited to the app's own package: an
		// Intent with only an action is implicit, and starting a service with one is refused.
		Intent intent = new Intent(DOWNLOADSERVICE);
		intent.setPackage("com.cn.vellarex.ebook");
		return intent;
	}
}
