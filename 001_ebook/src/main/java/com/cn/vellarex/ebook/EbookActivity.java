/*
 * Runs the e-book shelf screen. A WebView shows either a bundled shelf page from the assets or
 * remote pages from the configured domain, and a JavaScript bridge named notes lets those pages
 * open, delete, register and download books and notes. Startup opens the local books database,
 * fills it from the book folder on a worker thread when it is empty, logs in on another thread and
 * schedules periodic timers. Worker threads post numbered messages to the single handler, which
 * shows toasts, swaps the loading image for the shelf and reloads pages. The static activity
 * reference and the Global fields are state shared across all these paths.
 */
package com.cn.vellarex.ebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.vellarex.ebook.database.Database;
import com.cn.vellarex.ebook.download.DownloadActivity;
import com.cn.vellarex.ebook.entity.Downloader;
import com.cn.vellarex.ebook.entity.Freekey;
import com.cn.vellarex.ebook.entity.License;
import com.cn.vellarex.ebook.entity.UpdataInfo;
import com.cn.vellarex.ebook.file.BrowserfilesActivity;
import com.cn.vellarex.ebook.file.FileDialog;
import com.cn.vellarex.ebook.file.FileUtil;
import com.cn.vellarex.ebook.file.SelectionMode;
import com.cn.vellarex.ebook.hotspot.MainActivity;
import com.cn.vellarex.ebook.notebook.NoteBookActivity;
import com.cn.vellarex.ebook.parse.ParseData;
import com.cn.vellarex.ebook.read.ReadActivity;
import com.cn.vellarex.ebook.recorder.Recorder;
import com.cn.vellarex.ebook.service.DownloadService;
import com.cn.vellarex.ebook.service.MessageService;
import com.cn.vellarex.ebook.setting.SettingActivity;
import com.cn.vellarex.ebook.utils.DeviceUuidFactory;
import com.cn.vellarex.ebook.utils.DownloadUtils;
import com.cn.vellarex.ebook.utils.MyToast;
import com.cn.vellarex.ebook.utils.NoteUtils;
import com.cn.vellarex.ebook.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

/**
 * Implements OnClickListener so the title bar buttons registered in init all come through onClick
 * and are told apart by view id.
 */
public class EbookActivity extends Activity implements View.OnClickListener{
	private static final float TARGET_HEAP_UTILIZATION = 0.75f;
    private static final int CWJ_HEAP_SIZE = 20 * 1024 * 1024;
    private ImageView imageView;
	private static boolean CANCEL = false;
	/**
	 * Static login flag. Handler case 1 sets it on the first success. onCreate clears it, and so
	 * does NetworkReceiver when no network is active. The login thread checks it to decide whether
	 * to show the progress dialog.
	 */
	public static boolean isLogin=false;
	private static final int UPDATA_CLIENT = 0xeeee;
	private static final int DOWN_ERROR  = 0x9999;
	private UpdataInfo info;
	/**
	 * Static pointer to the latest instance, assigned in onCreate before init and before any
	 * worker thread starts. Inner classes, threads and dialogs use it as their Context and to
	 * reach root and handler.
	 */
	public static EbookActivity activity=null;
	/**
	 * Resolved once when the class loads. WebView downloads and the resource browser both use its
	 * Ebook subfolder.
	 */
	private static final String SD_PATH=Environment.getExternalStorageDirectory()+"";
	private NetworkReceiver mNetwordInfo;
	private SelectPicPopupWindow menuWindow;
	/**
	 * Message codes for the handler. They are distinct from the literal codes 0 to 10, 201 and 888
	 * that the handler also switches on.
	 */
	private static final int NOTNEWS=43680;
	private static final int HASNEWS=43681;
	private static final int DOWNLOAD_START=43682;
	private static final int DOWNLOAD_SUCCESS=43683;
	private static final int DOWNLOAD_ERROR=43684;
	private static final int WEBKITDOWNLOAD=43685;
	private static final int RECORDER=43686;
	private static final int NOTIFY=43687;//通知
	private LinearLayout root;
	/**
	 * innerHTML holds the menu markup that MessageTask fetches and getHead hands to pages.
	 * innerhtml, which differs only in case, holds the latest notebook HTML pushed by saveHtml and
	 * written out by UpdateTask.
	 */
	private String innerHTML="";
	private String innerhtml="";
	/**
	 * Created on the first saveHtml call and never replaced, so later calls only swap the text
	 * that the next timer run writes.
	 */
	private Timer updateFile=null;
	private UpdateTask updateTask=null;
	/**
	 * Null until a page starts a recording or the user picks a saved recording in createdialog.
	 */
	private Recorder recorder=null;
	private int COUNT=6;
	/**
	 * Installs a layout inflater factory that intercepts the platform's internal icon menu item
	 * view and gives it the app's button background. The background is set from a posted runnable,
	 * so the call runs on a later loop pass after inflation has finished. Returning null for every
	 * other tag leaves those views to the default inflation.
	 */
	private void setBackground(){
		getLayoutInflater().setFactory(new LayoutInflater.Factory() {
			@Override
			public View onCreateView(String name, Context context, AttributeSet attrs) {
				if(name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")){
					try{
						final View v = getLayoutInflater().createView(name, null, attrs);
						new Handler().post(new Runnable(){
							public void run() {
								v.setBackgroundResource(R.drawable.home_btn_bg_n);
							}
						});
						return v;
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				return null;
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.screenhome, menu);
		setBackground();
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.setting:
				startActivity(new Intent(activity,SettingActivity.class));
				break;
			case R.id.local:
				Intent intent=new Intent();
				intent.putExtra("path", Global.SDPATH);
				intent.putExtra("flag", "local");
				intent.setClass(activity, BrowserfilesActivity.class);
				// Request code 221 brings the chosen file path back to onActivityResult, which
				// parses the file into the books table on a worker thread.
				startActivityForResult(intent, 221);
				break;
			case R.id.optimize:
				OptimizeImage();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	private Database db=null;
	private String htmlName="";
	/**
	 * Recompresses the cover image of every downloaded book to 120 by 160 on a worker thread.
	 * Message 9 hides the shelf behind the loading image first, and message 8 shows the shelf
	 * again and reloads it afterwards.
	 */
	private void OptimizeImage() {
		new Thread(){
			public void run() {
				// Prepares a looper for this worker thread. The loop at the end keeps the thread
				// alive after the work is done, and the early return for an empty result skips
				// that loop.
				Looper.prepare();
				try{
					handler.sendEmptyMessage(9);
					String sql="select pageurl from books where flag=?";
					Cursor c=db.rawQuery(sql, new String[]{"downloaded"});
					// With no downloaded books, the shelf is restored at once and nothing is
					// compressed.
					if(c==null||c.getCount()==0){
						handler.sendEmptyMessage(8);
						return;
					}
					while(c.moveToNext()){
						// Column 0 is pageurl, the cover path that prepaperData stores for each
						// book.
						Utils.compress(c.getString(0),120,160);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				handler.sendEmptyMessage(8);
				Looper.loop();
			};
		}.start();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Global.screenx=getWindowManager().getDefaultDisplay().getWidth();
		Global.screeny=getWindowManager().getDefaultDisplay().getHeight()-Utils.getStausBarHeight(activity);
		System.out.println("w="+Global.screenx+"h="+Global.screeny);
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Back only drives the WebView while it exists and homeid is visible (visibility 0 is
	 * View.VISIBLE). On the shelf page itself, Back closes the activity. On other pages it walks
	 * the WebView history, and it closes the activity when there is no history left. Any other
	 * state falls through to the default Back handling.
	 */
	public void onBackPressed() {
		if(web!=null&&homeid.getVisibility()==0) {
			if(web.getUrl().contains(htmlName)) {
				finish();
			}else if(web.canGoBack()){
				// this.intent is the reader's result intent that onActivityResult saved under
				// request 220. Back from the task page therefore reopens that reader as a
				// single-top activity instead of going back in history.
				if(web.getUrl().equalsIgnoreCase(Global.taskUrl)&&this.intent!=null) {
					this.intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					this.startActivityForResult(this.intent, 220);
				}else{
					web.goBack();
				}
			}else {
				finish();
			}
		}else{
			super.onBackPressed();
		}
	};
	@Override
	protected void onDestroy() {
		// Empties the endurl preference that onPageFinished writes. It then stops both timers by
		// cancelling their scheduled tasks and dropping the references.
		CANCEL = true;
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("endurl", "").commit();
		if(barTimer!=null){
			if(getBarLink!=null)
				getBarLink.cancel();
			getBarLink=null;
			barTimer=null;
		}
		if(msgTimer!=null){
			if(msgTimerTask!=null)
				msgTimerTask.cancel();
			msgTimerTask=null;
			msgTimer=null;
		}
		Global.taskUrl="";
		// Pairs with the registerReceiver call in onCreate. Android throws when a receiver is
		// unregistered that was never registered.
		unregisterReceiver(mNetwordInfo);
		if(recorder!=null){
			recorder.onDestroy();
		}
	    super.onDestroy();
	    System.gc();
	}
	private void download(){
		DownloadUtils utils=new DownloadUtils(activity);
		Cursor cursor=utils.getInfos();
		if(cursor==null||cursor.getCount()<=0)
			return;
		while(cursor.moveToNext()){
			@SuppressWarnings("unused")
			String urlstr=cursor.getString(cursor.getColumnIndex("url"));
			@SuppressWarnings("unused")
			String dir=cursor.getString(cursor.getColumnIndex("file_path"));
			@SuppressWarnings("unused")
			String file=dir.substring(0,dir.lastIndexOf("/"));
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db=new Database(this);
		db.open();
		// Picks the bundled shelf page by screen width. For example, a 480-pixel-wide display gets
		// shelf1.html and an 800-pixel one gets shelf.html. htmlName is later matched against the
		// WebView URL to tell whether the shelf is showing.
		DisplayMetrics dm= new DisplayMetrics();    
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		System.out.println(dm.widthPixels+"="+dm.heightPixels);
		if (dm.widthPixels < 700)     
		{    
			htmlName="shelf1.html";
		}else{    
			htmlName="shelf.html";
		}
		setContentView(R.layout.shelf);
		getProp();
		isLogin=false;
		// Must be set before init, which hands activity to Utils, and before the worker threads
		// below start reading it.
		activity=this;
		if(!Utils.hasShortcut(activity))
			Utils.addShortcut(activity);
		homeid=(LinearLayout) findViewById(R.id.homeid);
		readydata=(ImageView) findViewById(R.id.readydata);
		root=(LinearLayout) findViewById(R.id.root);
		// Copies the bundled ParseData.jar into the book path only when it is not there yet.
		makeDir();
		barTimer=new Timer(true);
		if(barTimer!=null){
			if(getBarLink!=null)
				getBarLink.cancel();
			getBarLink=new MyBarLink();
			// MyBarLink runs every 1,800,000 ms, which is 30 minutes, and its first run also waits
			// that long.
			barTimer.scheduleAtFixedRate(getBarLink, 1800000, 1800000);
		}
		// init reads the stored credentials and wires the buttons before the WebView is
		// configured. prepaperData and the login thread then run in the background and report back
		// only through handler.
		init();
		initWebView();
		prepaperData();
		new Thread(thread).start();
		Global.isStart=true;
		Global.taskUrl="";
		mNetwordInfo= new NetworkReceiver();
		IntentFilter filter = new IntentFilter();
		// CONNECTIVITY_CHANGE broadcasts drive NetworkReceiver, which clears the session when no
		// network is active.
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mNetwordInfo, filter);
		((Application)getApplication()).setMainHandler(handler);
		
		System.out.println("barheight="+getStatubarHeight());
	}
	private void getProp() {
		try {
			Class<?> classType = Class.forName("com.android.server.wm.WindowManagerService");
			Method[]method=classType.getDeclaredMethods();
			for( int i=0; i<method.length; i++ ){
                Log.i("test", method[i].getName() );
		    }
			Field[] fs=classType.getFields();
			for( Field field:fs ){
		    }
			Method[] methods = classType.getMethods();
			for( Method m:methods){
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike makeDir, this always replaces ParseData.jar with the copy from the assets. It returns
	 * true only when the whole copy finished, and any exception makes it return false. downLoadApk
	 * turns a false result into message 888.
	 */
	private boolean createFile() {
		boolean flag = false;
		try {
			File file = new File(Global.bookpaths + "ParseData.jar");
			if (file.exists()) {
				file.delete();
			}
			File filePath=new File(Global.bookpaths);
			if(!filePath.exists())
				filePath.mkdirs();
			file.createNewFile();
			InputStream is = getAssets().open("ParseData.jar");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.close();
			bis.close();
			is.close();
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	/**
	 * An existing jar is left as it is, so a changed asset only reaches disk through createFile.
	 */
	private void makeDir() {
		try {
			File file = new File(Global.bookpaths + "ParseData.jar");
			if (!file.exists()) {
				File filePath=new File(Global.bookpaths);
				if(!filePath.exists())
					filePath.mkdirs();
				file.createNewFile();
				InputStream is = getAssets().open("ParseData.jar");
				FileOutputStream fos = new FileOutputStream(file);
				BufferedInputStream bis = new BufferedInputStream(is);
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				fos.close();
				bis.close();
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private ImageView readydata = null;
	/**
	 * Loads the saved user, database, password and domain from the default shared preferences into
	 * Global, and a missing key becomes an empty string. It then sets the screen size and wires
	 * the title bar buttons.
	 */
	private void init(){
		Global.user=PreferenceManager.getDefaultSharedPreferences(this).getString("user", "");
		Global.database=PreferenceManager.getDefaultSharedPreferences(this).getString("database", "");
		Global.passwd=PreferenceManager.getDefaultSharedPreferences(this).getString("passwd", "");
		Global.dimain=PreferenceManager.getDefaultSharedPreferences(this).getString("dimain", "");
		Global.screenx=getWindowManager().getDefaultDisplay().getWidth();
		Global.screeny=getWindowManager().getDefaultDisplay().getHeight()-Utils.getStausBarHeight(activity);
		shelf_home=(Button) findViewById(R.id.shelf_home);
		shelf_home.setOnClickListener(this);
		shelf_news=(TextView) findViewById(R.id.shelf_news);
		findViewById(R.id.shelf_task).setOnClickListener(this);
		findViewById(R.id.shelf_search).setOnClickListener(this);
		findViewById(R.id.shelf_setting).setOnClickListener(this);
		shelf_input=(EditText) findViewById(R.id.shelf_input);
		titlebar=(LinearLayout) findViewById(R.id.titlebar);
		refresh=(Button) findViewById(R.id.shelf_refresh);
		refresh.setOnClickListener(this);
	}
	
	/**
	 * clearCache(true) drops cached pages on every start. Pages that declare no charset are
	 * decoded as gb2312. JavaScript is enabled because the shelf pages call the JsToJava bridge
	 * under the name notes. The touch listener returns false, so the WebView still handles every
	 * touch itself.
	 */
	private void initWebView(){
		web=(WebView) findViewById(R.id.web);
		WebSettings settings=web.getSettings();
		web.clearCache(true);
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.setDefaultTextEncodingName("gb2312");
		web.setWebViewClient(new MyWebViewClient());
		web.setWebChromeClient(new MyWebChromeClient());
		web.setDownloadListener(new MyWebViewDownLoadListener());
		web.addJavascriptInterface(new JsToJava(), "notes");
		web.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
	}
	
	private ArrayList<String> dirs;
	private LinearLayout homeid = null;
	private MessageService mMessageService;
	private Button shelf_home;
	private TextView shelf_news;
	private EditText shelf_input;
	private Button refresh;
	private Intent intent=null;
	private WebView web;
	private ListView shelf_list;
	private LinearLayout titlebar;
	private ArrayAdapter<CharSequence> task_adapter;
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * Request codes for onActivityResult. FILE_SELECTED has the same value as the handler code
	 * UPDATA_CLIENT, but one is only compared with request codes and the other only with message
	 * codes.
	 */
	private final static int FILE_SELECTED=0xeeee; 
	private final static int PHOTO_SELECTED=0xeeed; 
	/**
	 * Set when a camera intent is built, to the timestamped jpg path that the camera is asked to
	 * write.
	 */
	private String mCameraFilePath;
	private ProgressDialog mDialog;
	private Button sdHandler;
	
	/**
	 * Used by the photo button in the upload popup. Its result arrives in onActivityResult as
	 * PHOTO_SELECTED with the picked content Uri.
	 */
	private Intent createImageOpenableIntent(){
	   	Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		return i;
	}
	/**
	 * Opens FileDialog at the external storage root in open mode, with directory selection off.
	 * The chosen path comes back in the RESULT_PATH extra under FILE_SELECTED.
	 */
	private Intent createDefaultOpenableIntent() {
		Intent intent = new Intent(this.getBaseContext(), FileDialog.class);
		intent.putExtra("START_PATH", ""+Environment.getExternalStorageDirectory());
		intent.putExtra("CAN_SELECT_DIR", false);
	    intent.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN);
		return intent;
	}
	
	private Intent createChooserIntent(Intent... intents) {
		Intent chooser = new Intent(Intent.ACTION_CHOOSER);
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
		chooser.putExtra(Intent.EXTRA_TITLE, "File Chooser");
		return chooser;
	}
	private Intent createCameraIntent() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "browser-photos");
		cameraDataDir.mkdirs();
		mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
		return cameraIntent;
    }

	private Intent createCamcorderIntent(){
		return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
	}
	
	private Intent createSoundRecorderIntent(){
		return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
	}
	
	@Override
	public void onClick(View v) {
	switch(v.getId()){
		case R.id.shelf_home:{
			String url;
			// isHasNews stays -1 until MessageTask finds news. After that, home opens the news
			// search page with the stored count after new:, and otherwise it opens the home URL
			// with uid and run id.
			if(isHasNews!=-1){
				url=Global.dimainUrl+ "/cgi-bin/search?"+Global.database+"/sqlinhtml+TXTSNSNETNEW+0+15+1+1+all+"+Global.user+"+"+Global.run_id+"+new:"+isHasNews;
				// The message text also acts as a switch: LoadUrl resets the news badge only when
				// it receives exactly this string.
				this.LoadUrl(url, "云端连接错误");
			}else{
				url=Global.homeUrl+"+"+Global.uid+"+"+Global.run_id;
				this.LoadUrl(url, "首页未开放");
			}
			break;
		}
		case R.id.shelf_task:{
			// When the shelf is already showing, it is reloaded without the loading animation,
			// because notProgress tells onPageStarted to skip it once.
			if(web!=null&&web.getUrl().contains(htmlName)){
				notProgress=true;
				web.reload();
			}else{
				web.loadUrl("file:///android_asset/"+htmlName);
			}
			break;
		}
		case R.id.shelf_refresh:{
			// Refresh does nothing before the first page has loaded, when getUrl is still null.
			if(web!=null&&web.getUrl()!=null){
				notProgress=true;
				web.reload();
			}
			break;
		}
		case R.id.shelf_search:{
			String keyword=shelf_input.getText().toString().trim();
			shelf_input.setText("");
			if(web!=null&&web.getUrl().contains(htmlName)){
				// escape the keyword so it stays inside the JavaScript string literal
				keyword=keyword.replace("\\", "\\\\").replace("'", "\\'");
				web.loadUrl("javascript:highlight('"+keyword+"')");
			}else{
				Toast.makeText(this, "请切换到书架搜索！", Toast.LENGTH_SHORT).show();
			}
			break;
		}
		case R.id.shelf_setting:
			// Opens the login settings dialog. Its outcome comes back to handler as messages.
			Utils.showLogin(this,handler,"用户信息设置");
			break;
		}
	}
	
	/**
	 * Refuses to load until Global.uid is set, and shows a large centred toast instead. With a uid
	 * but an empty home URL, it shows msg. Otherwise it turns zoom on for the remote page, blanks
	 * the current view with clearView and loads url.
	 */
	private void LoadUrl(String url,String msg){
		if(Global.uid.equals("")){
			MyToast toast=new MyToast(activity);
			toast.setText("请先登陆");
			toast.setTextColor(Color.RED);
			toast.setTextSize(50);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setBackgroundColor(Color.CYAN);
			toast.show();
		}else{
			if(Global.homeUrl.equals("")){
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}else{
				if(msg.equals("云端连接错误")){
					isHasNews=-1;
					shelf_news.setVisibility(View.GONE);
				}
				web.getSettings().setSupportZoom(true);
				web.getSettings().setBuiltInZoomControls(true);
				web.clearView();
				web.loadUrl(url);
			}
		}
	}
	/**
	 * Static, so any path can close the login dialog through handler codes 1, 2, -3 and RECORDER.
	 */
	private static ProgressDialog loginDialog = null;
	
	/**
	 * Methods that page scripts reach as notes.name(...). Page scripts call them on the WebView's
	 * bridge thread, not on the UI thread.
	 */
	class JsToJava{
		/**
		 * Downloads the notes described by form on a new thread. A result of 1 from
		 * NoteUtils.download counts as success, and any other value as failure; each outcome is
		 * shown as a toast through handler.
		 */
		public void download(final String form){
			new Thread(){
				public void run() {
					try{
						Looper.prepare();
						handler.sendEmptyMessage(DOWNLOAD_START);
						int result=NoteUtils.download(activity,form);
						if(1==result){
							handler.sendEmptyMessage(DOWNLOAD_SUCCESS);
						}else{
							handler.sendEmptyMessage(DOWNLOAD_ERROR);
						}
						Looper.loop();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}.start();
		}
		/**
		 * Returns the last menu markup fetched by MessageTask, which is the empty string until the
		 * first run after login.
		 */
		public String getHead(){
			return innerHTML;
		}
		/**
		 * The recorder icon lists the .mp3 and .wav files in dirPath/Recorder in a picker, and any
		 * other image source goes to imageClick. listFiles returns null on an I/O error, and then
		 * nothing is shown.
		 */
		public void getSrc(String src){
			if(src.equals("recorder.png")){
				final File file= new File(Global.dirPath+"/Recorder");
				if(file.exists()&&file.isDirectory()){
					File[] files=file.listFiles(new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							String name=pathname.getName();
							return name.endsWith(".mp3")||name.endsWith(".wav");
						}
					});
					if(files!=null) {
						CharSequence[] arr=new CharSequence[files.length];
						for(int i=0;i<files.length;i++){
							arr[i]=files[i].getName();
						}
						createdialog(arr);
					}
				}
			}else{
				imageClick(src);
			}
		}
		public void stopRecord(){
			if(recorder!=null&&recorder.isRecorder()){
				recorder.stop();
			}
		}
		/**
		 * The meaning depends on the argument. The recorder icon starts a new recording. Any other
		 * path names a file inside a book folder, and the parent of that file is the book to
		 * delete.
		 */
		public void deleteFiles(final String path){
			if(path.equals("recorder.png")){
				recorder=new Recorder(activity,root);
				recorder.record();
			}else{
				final String des=path.substring(0,path.lastIndexOf("/"));
				// The parent folder must resolve to a path strictly under dirPath/book. A path
				// whose .. segments lead outside, or one naming the book root itself, is ignored.
				if(!isInsideDir(new File(Global.dirPath+"/book"), new File(des))){
					return;
				}
				new AlertDialog.Builder(activity)
				.setTitle("确认")
				.setMessage("是否删除此本书籍？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						File file=new File(des);
						// The folder's last name is the bookid, which matches how prepaperData
						// stores the directory name as bookid. For example, .../book/1024 deletes
						// the row with bookid 1024.
						String bookid=des.substring(des.lastIndexOf("/")+1);
						String sql="delete from books where bookid=?";
						db.execSQL(sql, new String[]{bookid});
						if(file.isDirectory()){
							Utils.deleteDir(file, true);
						}
						// Reloads the page so the shelf no longer shows the deleted book.
						web.reload();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setCancelable(true)
				.create().show();
			}
		}
		/**
		 * Builds the shelf's image list from the folders under dirPath/book.
		 */
		public JSONArray getImages() throws JSONException{
			return FileUtil.getDir(activity, Global.dirPath+"/book");
		}
		/**
		 * url only decides whether the user is asked first, because a note with an attachment
		 * needs confirmation. NoteUtils.downLoad itself receives path, book id, page and flag,
		 * never url.
		 */
		public void downLoad(final String path,final String book_id,final String page,final String url,final String flag) {
			if(url!=null&&!url.equals("")){
				new AlertDialog.Builder(activity)
				.setMessage("此笔记带有附件，是否下载？")
				.setTitle("提示")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new Thread(){
							public void run() {
								try{
									Looper.prepare();
									NoteUtils.downLoad(EbookActivity.this,path,book_id,page,flag);
									Looper.loop();
								}catch(Exception e){
									e.printStackTrace();
								}
							};
						}.start();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				}).setCancelable(false).create().show();
			}else{
				new Thread(){
					public void run() {
						try{
							Looper.prepare();
							NoteUtils.downLoad(EbookActivity.this,path,book_id,page,flag);
							Looper.loop();
						}catch(Exception e){
							e.printStackTrace();
						}
					};
				}.start();
			}
		}
		/**
		 * Only the latest HTML is kept in memory. The first call starts a timer that writes it to
		 * temp1.txt every 60 seconds after a 60-second delay, so a change can take up to a minute
		 * to reach disk.
		 */
		public void saveHtml(String html) {//TimerTask延时保存
			innerhtml=html;
			if(updateFile==null){
				updateFile=new Timer();
				updateTask=new UpdateTask();
				updateFile.schedule(updateTask, 1000*60, 1000*60);
			}
		}
		/**
		 * Prefers the in-memory copy. Only when that is empty does it read temp1.txt, decoded as
		 * GBK to match UpdateTask. A missing file is logged and the empty string is returned. page
		 * is not used.
		 */
		public String getHtml(String page) {//读取笔记本文件
			String s="";
			if(innerhtml.equals("")){
				try {
					FileInputStream fis=openFileInput("temp1.txt");
					byte[] data= new byte[1024];
					ByteArrayOutputStream bytes=new ByteArrayOutputStream();
					int len;
					while ((len=fis.read(data))!=-1) {
						bytes.write(data,0,len);
					}
					return bytes.toString("gbk");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				s=innerhtml;
			}
			return s;
		}
		/**
		 * Clears both the memory copy and the file. The timer keeps running, so its next run
		 * writes an empty temp1.txt.
		 */
		public void deleteHtml(String page) {
			innerhtml="";
			try {
				File file=getFileStreamPath("temp1.txt");
				if(file.exists())
					file.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		public void downResource(String path) {
			new Thread(){
				public void run() {
					Looper.prepare();
					Looper.loop();
				};
			}.start();
		}
		/**
		 * Downloads the note for a page, then opens the book in ReadActivity at that page.
		 * Global.isNetNote makes the method return at once while it is set. This method clears the
		 * flag only on the paths where the book cannot be opened.
		 */
		public void checkNote(final String path,final String bookId,final String pageId) {
			if(!Global.isNetNote){
				new Thread(){
					public void run() {
						Global.isNetNote=true;
						NoteUtils.downLoad(activity,path,bookId,pageId,null);
						Intent intent=new Intent(EbookActivity.this,ReadActivity.class);
						try {
							// checkKinds returns null when the book folder holds no readable book,
							// and that is reported as message 6.
							String name=FileUtil.checkKinds(Global.bookpaths+bookId);
							if(name==null){
								handler.sendEmptyMessage(6);
								Global.isNetNote=false;
							}else{
								Freekey freekey=new Freekey();
								// loadPage fills freekey and returns a pair: index 0 is the start
								// page and index 1 the page total. A missing pair or a total of
								// zero or less is treated as an unreadable book.
								int[] page=Utils.loadPage(activity, bookId, freekey);
								if(page!=null&&page[1]>0){
									intent.putExtra("page", page[0]);
									intent.putExtra("total", page[1]);
									intent.putExtra("book_name", name);
									intent.putExtra("book_id", bookId);
									intent.putExtra("freekey", freekey.getFreekey());
									// Saves the page under the bookid key as a zero-based index,
									// so pageId 5 is stored as 4. A non-numeric pageId throws here
									// and is only logged.
									PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(bookId,(Integer.parseInt(pageId)-1)).commit();
									startActivityForResult(intent, 220);
								}else{
									handler.sendEmptyMessage(6);
									Global.isNetNote=false;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					};
				}.start();
			}
		}
		/**
		 * Gives pages the same device id that findFreekey and initBookid use.
		 */
		public String getUUID(){
			return new DeviceUuidFactory(activity).getDeviceUuid();
		}
		/**
		 * Returns an empty array, never null, when no book is marked downloaded.
		 */
		public JSONArray getBookids(){
			JSONArray bookids=new JSONArray();
			String sql="select bookid from books where flag=?";
			Cursor c=db.rawQuery(sql, new String[]{"downloaded"});
			if(c==null||c.getCount()<=0){
				return bookids;
			}
			while(c.moveToNext()){
				String bookid=c.getString(c.getColumnIndex("bookid"));
				bookids.put(bookid);
			}
			return bookids;
		}
		/**
		 * A blank title posts message 3, and a bookid that is already in the table posts 7. A new
		 * book is inserted with flag recorded and dir not, and initBookid then asks the server for
		 * its licence.
		 */
		public void setBookId(final String bookid,final String title) {
			if(title==null||title.trim().length()<1){
				handler.sendEmptyMessage(3);
				return;
			}
			String sql="select *from books where bookid=?";
			Cursor c=db.rawQuery(sql, new String[]{bookid});
			if(c!=null&&c.getCount()>0){
				handler.sendEmptyMessage(7);
				c.close();
				return;
			}else{
				sql="insert into books(flag,bookid,url,dir,bookname,license,freekey) values(?,?,?,?,?,?,?)";
				db.execSQL(sql, new String[]{"recorded",bookid,bookid,"not",title,"",""});
				initBookid(bookid,title);
			}
		}
	}
	/**
	 * Compares canonical paths, so links and .. segments are resolved first. Appending the
	 * separator keeps a sibling such as book2 from matching book. An IOException counts as
	 * outside.
	 */
	private static boolean isInsideDir(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Dispatches on the clicked shelf image. Fixed icon names open the notebook, the resource
	 * browser, the download page, the download manager or the hotspot screen. Any other source is
	 * treated as a book cover and looked up in books by pageurl.
	 */
	private void imageClick(String src) {
		if(src.trim().endsWith("notepad.png")){
			Intent intent=new Intent(EbookActivity.this,NoteBookActivity.class);
			startActivity(intent);
		}else if(src.endsWith("resource.png")){
			Intent intent=new Intent();
			intent.putExtra("path", SD_PATH+"/Ebook");
			intent.setClass(activity, BrowserfilesActivity.class);
			startActivity(intent);
		}else if(src.endsWith("download.png")){
			String downloadurl="/cgi-bin/loadhtml?"+Global.database+"/TXTWORKVIEW3";
    		this.LoadUrl(Global.dimainUrl+downloadurl+"+"+Global.uid+"+"+Global.run_id,"请先登陆");
		}else if(src.endsWith("download_manager.jpg")){
			Intent intent=new Intent();
			intent.setClass(activity, DownloadActivity.class);
			startActivity(intent);
		}else if(src.endsWith("wifi.jpg")){
			Intent intent=new Intent();
			intent.setClass(activity, MainActivity.class);
			startActivity(intent);
		}else{
			int s=0, e=0;
			e=src.lastIndexOf("/");
			// s is always 0, so this test only rejects sources whose last slash is missing or sits
			// before index 7. For example, a/b.gif has its slash at index 1 and is ignored.
			if(s==-1||e==-1||7>e)return;
			String pageurl=src;
			// Covers bundled in the assets are stored by bare file name, so only the part after
			// the last slash is looked up.
			if(pageurl.contains("android_asset")){
				pageurl=pageurl.substring(pageurl.lastIndexOf("/")+1);
			}
			// Opens a separate Database instance here instead of using the shared db field.
			Database db=new Database(activity);
			db.open();
			String sql="select bookname,bookid,url,startpage,totalpage,freekey from books where pageurl=?";
			Cursor c=db.rawQuery(sql,new String[]{pageurl});
			if(c==null||c.getCount()<=0){
				handler.sendEmptyMessage(6);
				return;
			}
			c.moveToFirst();
			// The url column holds the book's path, and a file that is missing there is reported
			// as an SD card problem before the extension is checked.
			String bookname=c.getString(c.getColumnIndex("url"));
			File file=new File(bookname);
    		if(!file.exists()){
    			Toast.makeText(activity, "书籍不存在，请检查SD状态！", Toast.LENGTH_LONG).show();
    			return;
    		}
			// The extension chooses the viewer. .ifhb opens ReadActivity with the stored start
			// page, total and free key, .html and .htm load into the WebView, and anything else
			// posts message 6.
			if(bookname.endsWith(".ifhb")){
				String bookid=c.getString(c.getColumnIndex("bookid")),name;
				int startpage,totalpage;
				name=bookname;
				try{
					// startpage and totalpage are stored as text, and a value that does not parse
					// is reported as a bad book format.
					startpage=Integer.parseInt(c.getString(c.getColumnIndex("startpage")));
					totalpage=Integer.parseInt(c.getString(c.getColumnIndex("totalpage")));
				}catch(Exception e1){
					handler.sendEmptyMessage(6);
					return;
				}
				Intent intent=new Intent(this,ReadActivity.class);
  				intent.putExtra("book_name", name);
    			intent.putExtra("page", startpage);
    			intent.putExtra("total", totalpage);
    			intent.putExtra("book_id", bookid);
    			intent.putExtra("freekey", c.getString(c.getColumnIndex("freekey")));
    			startActivityForResult(intent, 220);
			}else if(bookname.endsWith(".html")||bookname.endsWith(".htm")){
				web.loadUrl("file://"+bookname);
			}else if(bookname.endsWith(".dex")){
				web.loadUrl(bookname);
			}else{
				handler.sendEmptyMessage(6);
				return;
			}
		}
	}
	/**
	 * Asks Utils.getData for a licence for this device and book. Results -2, 1 and -1 map to
	 * handler codes -2, 201 and -1, and any other result except 200 maps to 3. Every result other
	 * than 200 also sets dir to yes.
	 */
	private void initBookid(final String bookid, final String title) {
		License license=new License();
		int result=Utils.getData(new DeviceUuidFactory(activity).getDeviceUuid(), bookid,license);
		String sql;
		if(result!=200){
			sql="update books set dir=? where bookid=?";
			db.execSQL(sql, new String[]{"yes",bookid});
		}
		switch(result){
		case -2:
			handler.sendEmptyMessage(-2);
			break;
		case 1:
			handler.sendEmptyMessage(201);
			break;
		case -1:
			handler.sendEmptyMessage(-1);
			break;
		case 200:
			// On 200 the row becomes ready with the licence and its sid as freekey, and the update
			// flag is dispatched to the application before the download starts.
			sql="update books set flag=?,license=?,freekey=? where bookid=?";
			db.execSQL(sql, new String[]{"ready",license.getLicense(),license.getSid(),bookid});
			((Application)getApplication()).despachMessage(Global.UPDATE, false);
			// The licence's download URL is relative to the domain.
			String url=Global.dimainUrl+license.getDownloadUrl();
			File file=new File(Global.bookpaths + bookid);
			if(!file.exists()){
				file.mkdirs();
			}else{
				// An existing book folder is emptied of files, while subfolders are kept, so the
				// new download starts clean.
				File[] fs=file.listFiles();
				if(fs!=null){
					for(File f:fs){
						if(f.isFile())
							f.delete();//删除文件
					}
				}
			}
			String dir = file.getAbsolutePath();
			startService(url,dir, bookid);
			break;
		default:
			handler.sendEmptyMessage(3);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			// 220 is the reader's return. When a task URL is set, the returned intent is kept so
			// that Back from the task page can reopen the reader.
			case 220:
				if(resultCode==RESULT_OK){
					if ((!Global.taskUrl.equals(""))&&(Global.taskUrl.length()>0)){
						this.intent=intent;
						LoadUrl(Global.taskUrl, "首页未开放");
					}
				}
				break;
			// 221 returns a file from the local browser. Parsing runs off the UI thread: message 9
			// shows the loading image, 8 returns to the shelf on success and 10 reports a failure.
			case 221:
				if(resultCode==RESULT_OK){
					final String fp=intent.getStringExtra("path");
					new Thread(){
						public void run() {
							Looper.prepare();
							handler.sendEmptyMessage(9);
							File f=new File(fp);
							ParseData pd=new ParseData(activity);
							if(Utils.parseFile(activity,f,pd,db)){
								handler.sendEmptyMessage(8);
							}else{
								handler.sendEmptyMessage(10);
							}
							Looper.loop();
						}
					}.start();
				}
				break;
			// A file chooser result is only used while an upload callback is pending. The callback
			// is cleared afterwards, because openFileChooser ignores new requests while the field
			// is set.
			case FILE_SELECTED:
				if(mUploadMessage!=null){
					if (resultCode == Activity.RESULT_OK) {
						String filePath= intent.getStringExtra("RESULT_PATH");
						if(filePath==null||filePath.equals("")){
							mUploadMessage = null;
							return;
						}
						// FileDialog returns a plain path, so it is turned into a file Uri for the
						// page.
						Uri result= Uri.parse("file://"+filePath);
						System.out.println("filepath="+result);
						mUploadMessage.onReceiveValue(result);
					}else if(resultCode==Activity.RESULT_CANCELED){
						mUploadMessage.onReceiveValue(null);
					}
					mUploadMessage = null;
				}
				break;
			case PHOTO_SELECTED:
				if(mUploadMessage!=null){
					if (resultCode == Activity.RESULT_OK) {
						// A picker may return OK with no intent or no data, and both cases hand
						// null to the page.
						Uri result = intent == null ? null : intent.getData();
						System.out.println("uri="+result);
						if(result!=null){
							mUploadMessage.onReceiveValue(result);
						}else{
							mUploadMessage.onReceiveValue(null);
						}
					}else if(resultCode==Activity.RESULT_CANCELED){
						mUploadMessage.onReceiveValue(null);
					}
					mUploadMessage = null;
				}
				break;
			default:
				break;
		}
	}
	
	class MyWebViewClient extends WebViewClient{
		@Override
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
			// A failed load also closes the download spinner, if one is showing.
			closeProgressDialog();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			closeProgressDialog();
			// For every page other than the shelf, the user and run id segment of the URL is
			// replaced by a fixed marker and the result is saved as endurl. The segment is joined
			// by + or, failing that, by /. For example, with user u1 and run id 7, .../TXTX+u1+7
			// is saved with u1+7 swapped for the marker.
			if(!url.toLowerCase().endsWith(htmlName)){
				String tmp=url;
				String replace=Global.user+"+"+Global.run_id;
				if(tmp.contains(replace)){
					tmp=tmp.replace(replace, "!@#$%");
					PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("endurl", tmp).commit();
				}else{
					replace=Global.user+"/"+Global.run_id;
					if(tmp.contains(replace)){
						tmp=tmp.replace(replace, "!@#$%");
						PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("endurl", tmp).commit();
					}
				}
			}
			// On book search pages, each book's status element (the element whose id equals the
			// bookid) gets a label for its flag. The labels are downloaded, downloading (for
			// downloading, pause or wait), download failed, and preparing data (for ready).
			if(url.toLowerCase().contains("txtebooksea")){
				String sql="select bookid, flag from books";
				Cursor c=db.rawQuery(sql, null);
				if(c!=null&&c.getCount()>0){
					while(c.moveToNext()){
						String bookid=c.getString(c.getColumnIndex("bookid"));
						String flag=c.getString(c.getColumnIndex("flag"));
						if(flag.equals("downloaded")){
							web.loadUrl("javascript:var div1 = document.getElementById('"+bookid+"');  div1.innerText='已下载';");
						}else if(flag.equals("downloading")||flag.equals("pause")||flag.equals("wait")){
							web.loadUrl("javascript:var div1 = document.getElementById('"+bookid+"');  div1.innerText='正在下载';");
						}else if(flag.equals("error")){
							web.loadUrl("javascript:var div1 = document.getElementById('"+bookid+"');  div1.innerText='下载失败';	");
						}else if(flag.equals("ready")){
							web.loadUrl("javascript:var div1 = document.getElementById('"+bookid+"'); div1.innerText='正在准备数据';	");
						}
					}
				}
			}
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
			if (notProgress){
				notProgress=false;
			}else{
				if(imageView==null){
					imageView=new ImageView(activity);
					AnimationDrawable animationDrawable=(AnimationDrawable) getResources().getDrawable(R.anim.playing_anim);
					imageView.setBackgroundColor(Color.WHITE);
					imageView.setImageDrawable(animationDrawable);
					animationDrawable.start();
					AbsListView.LayoutParams lp=new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,AbsListView.LayoutParams.WRAP_CONTENT);
					view.setVisibility(View.GONE);
					imageView.setLayoutParams(lp);
					activity.root.addView(imageView,lp);
				}
				Animation translate_in=AnimationUtils.loadAnimation(activity, R.drawable.translate_in);
				translate_in.setFillAfter(true);
				translate_in.setDuration(300);
				translate_in.setDetachWallpaper(true);
				Animation translate_out=AnimationUtils.loadAnimation(activity, R.drawable.translate_out);
				translate_out.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						// If the image is still present when the slide-out ends, the WebView stays
						// hidden until the progress callback shows it.
						if(imageView!=null)
							view.setVisibility(View.GONE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationStart(Animation animation) {}
				});
				translate_out.setFillAfter(true);
				translate_out.setDuration(300);
				translate_out.setDetachWallpaper(true);
				if(imageView!=null){
					imageView.setAnimation(translate_in);
					view.setAnimation(translate_out);
				}
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,SslError error) {
			// Any certificate error cancels the load.
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri=Uri.parse(url);
			// A URL with the file scheme always stays in the WebView. Any other URL needs a host
			// equal to the domain's host, compared without regard to case. A hostless link such as
			// mailto: is therefore sent out, and a device with no app for it simply drops it.
			if(!"file".equals(uri.getScheme())&&(uri.getHost()==null||!uri.getHost().equalsIgnoreCase(Uri.parse(Global.dimainUrl).getHost()))){
				// pages off the app and its site go to the browser, away from the notes interface
				try{
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}catch(ActivityNotFoundException e){
					e.printStackTrace();
				}
				return true;
			}
			// A link equal to the page's original URL is left to the default handling. Any other
			// in-app link is loaded explicitly and reported as handled.
			if (url.equals(view.getOriginalUrl())){
				return super.shouldOverrideUrlLoading(view, url);
			}else{
				view.loadUrl(url);
				return true;
			}
		}
	}
	
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype, long contentLength) {
			// Every download the WebView offers starts a DownloaderTask, whatever its type or
			// size.
			DownloaderTask task = new DownloaderTask();
			task.execute(new String[] { url });
		}
	}
	
	/**
	 * Returns the saved file name, or null on a non-200 status or any exception. onPostExecute
	 * turns null into the connection error toast.
	 */
	private class DownloaderTask extends AsyncTask<String, Void, String> {
		public DownloaderTask() {}
		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			Log.i("info", "url=" + url);
			String fileName = url.substring(url.lastIndexOf("/") + 1);
			// only the decoded name's last element, so the file stays in the Ebook folder
			fileName=new File(URLDecoder.decode(fileName)).getName();
			File directory=new File(SD_PATH+"/Ebook");
			//截取出要下载的文件的名字
			File file = new File(directory, fileName);
			boolean fileExist = file.exists();
			// A file of that name already in the Ebook folder counts as success, and no request is
			// made.
			if (fileExist){
				return fileName;
			} else{
				try {
					HttpClient client = new DefaultHttpClient();
					// A 5-second socket timeout applies to reads.
					client.getParams().setIntParameter( "http.socket.timeout", 5000);
					HttpGet get = new HttpGet(url);
					HttpResponse response = client.execute(get);
					// 获取响应的状态码
					int statusCode = response.getStatusLine().getStatusCode();
					// 如果返回的状态码为200，就继续解析返回的结果
					if (HttpStatus.SC_OK == statusCode) {
						HttpEntity entity = response.getEntity();
						InputStream input = entity.getContent();
						// writeToSDCard may decline, when the file exists or no card is mounted,
						// and then only posts its own toast. This task still returns the name.
						writeToSDCard(fileName, input);
						input.close();
						entity.consumeContent();
					}else{
					fileName = null;}
				} catch (Exception e) {
					e.printStackTrace();
					fileName = null;
				}
			}
			return fileName;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			closeProgressDialog();
			Log.i("info", "result=" + result);
			if (result == null) {
				Message msg=Message.obtain();
				msg.obj="连接错误！请稍后再试！";
				msg.what=WEBKITDOWNLOAD;
				handler.sendMessage(msg);
			} else {
				Message msg=Message.obtain();
				msg.obj="已保存到SD卡。";
				msg.what=WEBKITDOWNLOAD;
				handler.sendMessage(msg);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner is shown on the UI thread before the background work starts.
			// onPostExecute closes it.
			showProgressDialog("正在下载 ，请等待...");
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	}
	
	class MyWebChromeClient extends WebChromeClient {

		public void onProgressChanged(WebView view, int newProgress) {
			// At 50 percent the loading image is removed and the page is shown again. The
			// zero-length animation replaces the slide-out animation that onPageStarted left on
			// the WebView.
			if (newProgress >= 50 && imageView!=null){
				imageView.setVisibility(View.GONE);
				imageView.setImageBitmap(null);
				activity.root.removeView(imageView);
				imageView=null;
				view.setVisibility(View.VISIBLE);
				Animation translate_in_out=AnimationUtils.loadAnimation(activity, R.drawable.translate_in_out);
				translate_in_out.setFillAfter(true);
				translate_in_out.setDuration(0);
				translate_in_out.setDetachWallpaper(true);
				view.setAnimation(translate_in_out);
			}
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {
			return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
		}

		@Override
		public boolean onJsAlert(WebView view, final String url, String message,
				final JsResult result) {
			// Alerts from the object or task-user selection pages carry the user's choice. The
			// shelf is reloaded, and a non-empty message is given to the recorder and shared on a
			// new thread, with the outcome toasted through WEBKITDOWNLOAD.
			if (url.toUpperCase().contains("TXTOBJECTSELECT")||url.toUpperCase().contains("TXTTASKUSERSELECT")){
				web.loadUrl("file:///android_asset/"+htmlName);
				if(message!=null&&!message.equals("")){
					recorder.setSelectResult(message);
					new Thread(){
						public void run() {
							String result=recorder.share("comm");
							Message msg=Message.obtain();
							msg.what=WEBKITDOWNLOAD;
							if(result!=null){
								msg.obj="分享成功";
							}else{
								msg.obj="分享失败";
							}
							handler.sendMessage(msg);
						};
					}.start();
				}
				result.confirm();
				return true;
			}else{
				// Other alerts become a non-cancellable dialog whose key listener consumes every
				// key. result.confirm is called straight away, so the script does not wait for the
				// dialog.
				AlertDialog.Builder builder=new AlertDialog.Builder(view.getContext());
				builder.setTitle("对话框").setMessage(message).setPositiveButton("确定", null);
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
						Log.v("onJsAlert", "keyCode==" + keyCode + "event="+ event);
						return true;
					}
				});
				builder.setCancelable(false);
				AlertDialog dialog = builder.create();
				dialog.show();
				result.confirm();
				return true;
			}
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url,
				String message, JsResult result) {
			return super.onJsBeforeUnload(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			AlertDialog.Builder builder=new AlertDialog.Builder(view.getContext());
			builder.setTitle("对话框").setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			}).setNeutralButton("取消", new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					result.cancel();
				}
			});
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
					Log.v("onJsConfirm", "keyCode==" + keyCode + "event="+ event);
					return true;
				}
			});
			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, final JsPromptResult result) {
			AlertDialog.Builder builder=new AlertDialog.Builder(view.getContext());
			builder.setTitle("对话框").setMessage(message);
			final EditText et=new EditText(view.getContext());
			et.setSingleLine();
			et.setText(defaultValue);
			builder.setView(et)
					.setPositiveButton("确定",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
								result.confirm(et.getText().toString());
						}
					}).setNeutralButton("取消",new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
								result.cancel();
						}
					});
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
					Log.v("onJsPrompt", "keyCode==" + keyCode + "event="+ event);
					return true;
				}
			});
			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		}

		/**
		 * Accepts a request only when no upload is pending and shows the popup at the bottom of
		 * the screen. The popup's buttons then choose the file source. acceptType is not used to
		 * filter.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg,String acceptType) {
			if (mUploadMessage == null) {
				mUploadMessage = uploadMsg;
				menuWindow = new SelectPicPopupWindow(activity, itemsOnClick);
				menuWindow.showAtLocation(activity.findViewById(R.id.homeid).getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser(uploadMsg, "");
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg,String acceptType, String capture) {
			openFileChooser(uploadMsg, acceptType);
		}
	}
	/**
	 * The popup is dismissed first. Any button other than the two sources answers the pending
	 * upload with null, so the page can ask again.
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			menuWindow.dismiss();
			switch (v.getId()) {
				case R.id.btn_from_sdcard:
						startActivityForResult(createDefaultOpenableIntent(), FILE_SELECTED);
					break;
				case R.id.btn_from_photo:
						startActivityForResult(createImageOpenableIntent(), PHOTO_SELECTED);
					break;
				default:
						mUploadMessage.onReceiveValue(null);
						mUploadMessage = null;
					break;
			}
		}
	};
	/**
	 * Copies the stream in 2 KB chunks into the Ebook folder, but only when external storage is
	 * mounted and no file of that name exists. Each refusal posts a toast message, and write
	 * errors are only logged.
	 */
	public void writeToSDCard(String fileName, InputStream input) {
		if(Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)){
			File directory =  new File(SD_PATH+"/Ebook");
			File file = new File(directory, fileName);
			if(file.exists()){
				Message msg=Message.obtain();
				msg.obj="文件已经存在";
				msg.what=WEBKITDOWNLOAD;
				handler.sendMessage(msg);
			}else{
				try {
					FileOutputStream fos = new FileOutputStream(file);
					byte[] b = new byte[2048];
					int count = 0;
					while ((count = input.read(b)) != -1) {
						fos.write(b, 0, count);
					}
					fos.flush();
					fos.close();
				} catch (FileNotFoundException e) {
						e.printStackTrace();
				} catch (IOException e) {
						e.printStackTrace();
				}
			}
		}else{
			Message msg=Message.obtain();
			msg.obj="没有SD卡";
			msg.what=WEBKITDOWNLOAD;
			handler.sendMessage(msg);
		}
	}
	/**
	 * Shows at most one spinner, so a call while mDialog exists keeps the old message. Dismissing
	 * by touch or Back clears mDialog through the listener, so the next call can show a new one.
	 */
	private void showProgressDialog(String msg) {
		if (mDialog == null) {
			mDialog = new ProgressDialog(this);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.setMessage(msg);
			mDialog.setIndeterminate(false);
			mDialog.setCancelable(true);
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					mDialog = null;
				}
			});
			mDialog.show();
		}
	}
	private void closeProgressDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
	
	/**
	 * With no active network, the session globals and isLogin are cleared on every broadcast. flag
	 * is set when the prompt to return to the shelf is shown and cleared when a network appears.
	 * netDialog is never reset, so the prompt appears at most once per activity instance. The
	 * catch covers a null URL before the first page loads.
	 */
	class NetworkReceiver extends BroadcastReceiver {
		boolean flag=false;
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo net = connectivityManager.getActiveNetworkInfo();
			if (net != null) {
				flag=false;
			}else{	
				Global.uid = "";
				Global.user = "";
				Global.run_id = "";
				isLogin=false;
				if (!flag){
					try{
						if ((web!=null)&&(!web.getUrl().toLowerCase().contains(htmlName))){
							flag=true;
							if(netDialog==null){
								netDialog=new AlertDialog.Builder(activity).setTitle("无网络连接").setMessage("无网络连接，将跳转到书架首页！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										web.loadUrl("file:///android_asset/"+htmlName);
									}
								}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}).setCancelable(false).create();
								netDialog.show();
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}
	}
	private Map<String, Notification> notifications=new HashMap<String, Notification>();
	private Map<String,Downloader> downloaders=new HashMap<String, Downloader>();
	private AlertDialog netDialog=null;
	/**
	 * Login worker. With no network it posts code 2 with a message. Otherwise it shows the
	 * progress dialog (code 0) unless the user is already logged in, and calls Utils.login. A
	 * result of 1 maps to code 1. Results 0 (bad credentials), -2 (login failed) and any other
	 * value (unknown error) all map to code 2 with a different message.
	 */
	public Runnable thread = new Runnable(){
	    public void run() {
	    	Looper.prepare();
	      if (!Utils.CheckNet(activity)) {
	        Message msg=new Message();
	        msg.obj="网络连接出了问题";
	        msg.what=2;
	        activity.handler.sendMessage(msg);
	        Looper.loop();
	      } else {
	    	if(!isLogin)
	    		activity.handler.sendEmptyMessage(0); 
	        int result=Utils.login(activity, handler);
	        if(result==-2){
	        	Message msg=new Message();
	 	        msg.obj="登陆失败，请稍后再试";
	 	        msg.what=2;
	 	        activity.handler.sendMessage(msg);
	        }else{
	          if(result==1){
	            Message msg=new Message();
	            msg.what=1;
	            activity.handler.sendMessage(msg);
	          }else if(result==0){
	            Message msg=new Message();
	            msg.obj="用户名或密码有错误，请检查后再登陆";
	            msg.what=2;
	            activity.handler.sendMessage(msg);
	          }else{
	            Message msg=new Message();
	            msg.obj="未知错误，请稍后再试";
	            msg.what=2;
	            activity.handler.sendMessage(msg);
	          }
	          Looper.loop();
	        }
	      }
	    }
	};
	/**
	 * Every message arrives here on the UI thread, where worker threads, timers, dialogs and Utils
	 * report. Each code either updates views, shows a toast or starts a follow-up step.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					// A cancellable progress dialog, stored statically so that codes 1, 2, -3 and
					// RECORDER can close it.
					loginDialog = ProgressDialog.show(activity, "提示", "工作中......", true,true);
					break;
				case -2:
					Toast.makeText(EbookActivity.this,"授权验证失败，请重新验证",Toast.LENGTH_SHORT).show();
					break;
				case -1:
					Toast.makeText(EbookActivity.this,"源文件不存在，请更换下载源",Toast.LENGTH_SHORT).show();
					break;
				case -3:
					if (EbookActivity.loginDialog != null) {
						loginDialog.cancel();
						loginDialog = null;
					}
					Toast.makeText(activity, "分享失败", Toast.LENGTH_LONG).show();
					break;
				// Login succeeded. Only on the first success: mark the user logged in, show a
				// toast, move a page that is not the shelf to the home URL with the new uid and
				// run id, and start the version check.
				case 1:{
					if (EbookActivity.loginDialog != null) {
						loginDialog.cancel();
						loginDialog = null;
					}
					if(!isLogin){
						isLogin=true;
						Toast.makeText(EbookActivity.this,"登陆成功", Toast.LENGTH_SHORT).show();
						try{
							if((web!=null)&&(!web.getUrl().contains(htmlName))){
								web.loadUrl(Global.homeUrl + "+" + Global.uid + "+" + Global.run_id);
							}
						}catch(NullPointerException e){
							e.printStackTrace();
						}
						new Thread(new CheckVersionTask()).start();
					}
					// Every success creates a new timer that runs MessageTask at once and then
					// every 60 seconds, after cancelling the previous task.
					msgTimer=new Timer(true);
					 if(msgTimer!=null){
						if(msgTimerTask!=null)
							msgTimerTask.cancel();
						msgTimerTask=new MessageTask();
						msgTimer.scheduleAtFixedRate(msgTimerTask, 0, 60*1000);
					 }
					CookieSyncManager.createInstance(activity);
					 CookieManager cookieManager = CookieManager.getInstance();
					 // Expiry is now plus 12 hours in epoch milliseconds, since 1000 * 3600 * 12 =
					 // 43,200,000.
					 long time=new Date().getTime() + (1000 * 3600 *12);
					 String str = "isAndroid=true;expires=" + time;
					 cookieManager.setCookie(Global.dimainUrl, str);
					 CookieSyncManager.getInstance().sync();
					 break;
				}
				case 2:{
					// Login failed. The user, uid and password globals are cleared before the
					// message shows, so LoadUrl treats the user as logged out.
					Global.user="";
					Global.uid="";
					Global.passwd="";
					if (EbookActivity.loginDialog != null) {
						loginDialog.cancel();
						loginDialog = null;
					}
					String message = (String) msg.obj;
					if (message != null && !message.equals(""))
						Toast.makeText(EbookActivity.this, message, Toast.LENGTH_SHORT).show();
					break;
				}
				case 3:
					Toast.makeText(EbookActivity.this, "服务器未就绪", Toast.LENGTH_SHORT).show();
					break;
				case 4:
	 			   Toast.makeText(EbookActivity.this, "服务器正在准备", Toast.LENGTH_SHORT).show();
					break;
				case 5:
					Toast.makeText(EbookActivity.this, "服务器已就绪", Toast.LENGTH_SHORT).show();
					break;
				case 6:
					Toast.makeText(activity, "不正确的书籍格式！", Toast.LENGTH_SHORT).show();
					break;
				case 7:
					Toast.makeText(activity, "书籍已经存在！", Toast.LENGTH_SHORT).show();
					break;
				// 9 hides the shelf container behind the loading image, 8 restores it and reloads
				// the shelf page, and 10 restores it and reports the failure.
				case 8:
					homeid.setVisibility(View.VISIBLE);
					readydata.setVisibility(View.GONE);
					web.loadUrl("file:///android_asset/"+htmlName);
					break;
				case 9:
					homeid.setVisibility(View.GONE);
					readydata.setVisibility(View.VISIBLE);
					break;
				case 10:
					homeid.setVisibility(View.VISIBLE);
					readydata.setVisibility(View.GONE);
					Toast.makeText(activity, "打开书籍失败！", Toast.LENGTH_SHORT).show();
					break;
				case 201:
					Toast.makeText(EbookActivity.this, "请先购买！", Toast.LENGTH_SHORT).show();
					break;
				case HASNEWS:
					// The new count is stored as news, which MessageTask reads as its baseline on
					// the next run. The badge is then shown.
					int result=(Integer)msg.obj;
					PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("news", result).commit();
					shelf_news.setVisibility(View.VISIBLE);
					break;
				case DOWNLOAD_START:
					Toast.makeText(activity, "开始下载笔记", Toast.LENGTH_LONG).show();
					break;
				case DOWNLOAD_SUCCESS:
					Toast.makeText(activity, "下载笔记成功", Toast.LENGTH_LONG).show();
					break;
				case DOWNLOAD_ERROR:
					Toast.makeText(activity, "下载笔记失败", Toast.LENGTH_LONG).show();
					break;
				case WEBKITDOWNLOAD:
					String mssg=(String) msg.obj;
					Toast t=Toast.makeText(EbookActivity.this, mssg, Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
					break;
				case UPDATA_CLIENT:
					// Relies on info, which CheckVersionTask filled in before posting this code.
					showUpdataDialog();
					break;
				case 888:
					Toast.makeText(activity, "删除jar文件失败，请安装成功后手动删除，路径（Ebook/book/ParseData.jar）", Toast.LENGTH_LONG).show();
					break;
				case DOWN_ERROR:
					Toast.makeText(activity, "下载新版本失败", Toast.LENGTH_SHORT).show();
					break;
				case RECORDER:
					if (EbookActivity.loginDialog != null) {
						loginDialog.cancel();
						loginDialog = null;
					}
					// msg.obj is the domain-relative selection page path that share builds.
					web.loadUrl(Global.dimainUrl+msg.obj);
					break;
				case Global.MENU:
					Toast.makeText(activity, "menu", Toast.LENGTH_LONG).show();
					break;
				case Global.NOTIFYMSG:
					Toast.makeText(EbookActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				case Global.REGISTRA:{
					if(web.getVisibility()!=View.VISIBLE)
						web.setVisibility(View.VISIBLE);
					String registUrl="/cgi-bin/loadhtml?"+Global.database+"/TXTREGISTER+nobody+0";
					web.loadUrl(Global.dimainUrl+registUrl);
					break;
				}
				case Global.LOGIN:
					// Reruns the login worker on a new thread, for example after the settings
					// dialog saves new credentials.
					new Thread(thread).start();
					break;
				case Global.RECORDED:{
					// Resets dir to not and asks for the licence again, using the bookid and title
					// sent in the bundle.
					Bundle bundle=msg.getData();
					String bookid=bundle.getString("bookid");
					String title=bundle.getString("title");
					String sql="update books set dir=? where bookid=?";
					db.execSQL(sql, new String[]{"not",bookid});
					initBookid(bookid, title);
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Fetches the update XML from the domain plus the serverurl string and posts UPDATA_CLIENT
	 * when its version differs from the installed versionName. Any difference counts, whether
	 * older or newer. Failures are only logged.
	 */
	public class CheckVersionTask implements Runnable {
		public void run() {
			try {
				String path = getResources().getString(R.string.serverurl);
				path=Global.dimainUrl+path;
				URL url = new URL(path);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5000);
				InputStream is = conn.getInputStream();
				info = getUpdataInfo(is);
				if (!info.getVersion().equals(getVersionName())) {
					Message msg = new Message();
					msg.what = UPDATA_CLIENT;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private String getVersionName() throws Exception {
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);
		return packInfo.versionName;
	}

	/**
	 * Pull-parses GBK XML and takes the text of the version, url and description elements wherever
	 * they appear. A later element of the same name overwrites an earlier one, and missing
	 * elements stay unset.
	 */
	public static UpdataInfo getUpdataInfo(InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "gbk");
		int type = parser.getEventType();
		UpdataInfo info = new UpdataInfo();
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
				case XmlPullParser.START_TAG:
					if ("version".equals(parser.getName())) {
						info.setVersion(parser.nextText());
					} else if ("url".equals(parser.getName())) {
						info.setUrl(parser.nextText());
					} else if ("description".equals(parser.getName())) {
						info.setDescription(parser.nextText());
					}
					break;
			}
			type = parser.next();
		}
		return info;
	}

	/**
	 * Downloads to update.apk at the storage root, using the content length as the bar maximum and
	 * updating progress after each 1 KB read. A server that sends no length gives -1 as the
	 * maximum. Returns null when storage is not mounted.
	 */
	public static File getFileFromServer(String path, ProgressDialog pd)throws Exception {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			pd.setMax(conn.getContentLength());
			InputStream is = conn.getInputStream();
			File file = new File(Environment.getExternalStorageDirectory(),"update.apk");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len;
			int total = 0;
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				pd.setProgress(total);
			}
			fos.close();
			bis.close();
			is.close();
			return file;
		} else {
			return null;
		}
	}
	protected void showUpdataDialog() {
		AlertDialog.Builder builer = new AlertDialog.Builder(activity);
		builer.setTitle("版本升级");
		builer.setMessage(info.getDescription());
			builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					downLoadApk();
				}
		});
		builer.setNegativeButton("取消",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = builer.create();
		dialog.show();
	}
	/**
	 * Downloads on a new thread behind a horizontal progress dialog. Afterwards it rewrites
	 * ParseData.jar, posting 888 if that fails, waits two seconds and opens the installer. An
	 * exception cancels the dialog and posts DOWN_ERROR.
	 */
	protected void downLoadApk() {
		final ProgressDialog pd;
		pd = new ProgressDialog(activity);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setCancelable(true);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage("正在下载更新");
		pd.show();
		new Thread() {
			@Override
			public void run() {
				try {
					closeProgressDialog();
					File file = getFileFromServer(info.getUrl(), pd);
					if(!createFile()){
						handler.sendEmptyMessage(888);
					}
					sleep(2000);
					installApk(file);
					pd.dismiss();
				} catch (Exception e) {
					pd.cancel();
					Message msg = new Message();
					msg.what = DOWN_ERROR;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}

		}.start();
	}
	/**
	 * The new-task flag and the package archive MIME type hand the file to the system installer.
	 */
	protected void installApk(File file) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		startActivity(intent);
	}
    private final int LOADIMAGES = 353637;
	public void loadImages() {
		new Thread(){
			public void run() {
				handler.sendEmptyMessage(LOADIMAGES);
			};
		}.start();
	}
	/**
	 * An empty URL still starts DownloadService with isnull true but does not open the download
	 * screen. Otherwise the service gets url, dir and bookid, and DownloadActivity opens. The
	 * inner startService(intent) resolves to Context.startService because its argument is an
	 * Intent.
	 */
	private void startService(final String urlstr,final String dir,final String bookid){
		new Thread(){
			public void run() {
				final Intent intent=DownloadService.getIntent();
				if(urlstr==null||urlstr.equals("")){
					intent.putExtra("isnull", true);
					startService(intent);
					return;
				}
				intent.putExtra("isnull", false);
				intent.putExtra("url", urlstr);
				intent.putExtra("dir", dir);
				intent.putExtra("bookid", bookid);
				startService(intent);
				Intent tmp=new Intent();
				tmp.setClass(activity, DownloadActivity.class);
				startActivity(tmp);
			}
		}.start();
	}
	/**
	 * When the books table is empty, rebuilds it from the files under dirPath/book and uses each
	 * book's folder name as its bookid. When it is not empty, shows the shelf at once and, one
	 * time only, renames page files ending in .new or .ok to .npd.
	 */
	private void prepaperData() {
		new Thread(){
			public void run() {
				Cursor c=db.query("books");
				if(c==null||c.getCount()<=0){
					createFile();
					ArrayList<HashMap<String, String>> keys=FileUtil.getKeys(Global.keyPath);
					ArrayList<File> fs=FileUtil.getFiles(activity, Global.dirPath+"/book");
					ParseData pd=new ParseData(activity);
					for(File f:fs){
						String src=f.getAbsolutePath();
						String path=src.substring(0,src.lastIndexOf("/"));
						if(f.getName().endsWith("ifhb")){
							src=f.getAbsolutePath();
							path=src.substring(0,src.lastIndexOf("/"));
							File file=new File(path+"/0.gif");
							String imagepath=path + "/0.gif";
							// Uses the free key listed for this exact path in the keys file, and
							// falls back to the device UUID.
							String key=findFreekey(keys, src);
							if(!file.exists()){
								pd.setPath(path);
								// Page 0 is parsed with the book's key to produce the cover bytes.
								// An empty result skips the book, and bytes that fail testImg
								// delete the whole book folder.
								byte[] buffer=pd.parse(src,"0",null,key);
								if (buffer==null||buffer.length<1)
									continue;
								else{
									if(!Utils.testImg(buffer)){
										File file1=new File(path);
										if(file1.isDirectory())
											Utils.deleteDir(file1, true);
										continue;
									}
									// Scales the cover to 120 by 160 and writes it to 0.gif, the
									// path stored as pageurl.
									Utils.compress(buffer, imagepath,120, 160);
								}
							}
							try{
								// Reads only the first 63,488 bytes into a 655,350-byte buffer,
								// then decodes the whole buffer, unread zeros included, as GBK.
								// The page tags must therefore lie in that first part.
								byte[] buf=new byte[655350];
								FileInputStream fis=new FileInputStream(f);
								int count=fis.read(buf, 0, 63488);
								fis.close();
								String content="";
								if(count!=-1){
									content+=new String(buf,"gbk");
									// Missing or non-numeric tags keep these defaults. For
									// example, <startpage>3</startpage> gives 3, and no totalpage
									// tag leaves Integer.MAX_VALUE.
									int startpage=1;
									int totalpage=Integer.MAX_VALUE;
									int ps=0,pe=0;
									ps=content.indexOf("<startpage>");
									pe=content.indexOf("</startpage>");
									if(ps!=-1&&pe!=-1){
										try {
											startpage=Integer.parseInt(content.substring(ps+"<startpage>".length(),pe));
										} catch (NumberFormatException e) {
										}
									}
									ps=content.indexOf("<totalpage>");
									pe=content.indexOf("</totalpage>");
									if(ps!=-1&&pe!=-1){
										try {
											totalpage=Integer.parseInt(content.substring(ps+"<totalpage>".length(),pe));
										} catch (NumberFormatException e) {
										}
									}
									if(imagepath!=null&&!imagepath.equals("")){
										String bookid=path.substring(path.lastIndexOf("/")+1);
										String bookname=src.substring(src.lastIndexOf("/")+1);
										String sql="insert into books(bookname,bookid,url,dir,startpage,totalpage,pageurl,flag,freekey) values(?,?,?,?,?,?,?,?,?)";
										String[] args= new String[]{bookname,bookid,src,path, startpage+"", totalpage+"",imagepath,"downloaded",key};
										db.execSQL(sql, args);
									}
								}
							}catch(Exception e){
								e.printStackTrace();
							}
						}else if(f.getName().endsWith(".dex")){
							// For .dex books, the url column receives the file's text rather than
							// its path.
							String result;
							try {
								result="";
								FileReader fr=new FileReader(f);
								char[] data=new char[1024];
								int count=fr.read(data);
								while(count!=-1){
									result+=new String(data,0,count);
									count=fr.read(data);
								}
								fr.close();
							} catch (Exception e) {
								continue;
							}
							String bookid=path.substring(path.lastIndexOf("/")+1);
							String bookname=src.substring(src.lastIndexOf("/")+1);
							String imagepath=path+"/0.gif";
							File file=new File(imagepath);
							if(!file.exists())
								copyPNG(imagepath);
							// If the default cover cannot be written, return ends the whole scan
							// on this thread, not just this book, and message 8 is not sent.
							if(!file.exists())
								return;
							String sql="insert into books(bookname,bookid,url,dir,startpage,totalpage,pageurl,flag) values(?,?,?,?,?,?,?,?)";
							String[] args= new String[]{bookname,bookid,result,path, "0", "0",imagepath,"downloaded"};
							db.execSQL(sql, args);
						}else{
							String bookid=path.substring(path.lastIndexOf("/")+1);
							String bookname=src.substring(src.lastIndexOf("/")+1);
							String imagepath=path+"/0.gif";
							File file=new File(imagepath);
							if(!file.exists())
								copyPNG(imagepath);
							if(!file.exists())
								return;
							String sql="insert into books(bookname,bookid,url,dir,startpage,totalpage,pageurl,flag) values(?,?,?,?,?,?,?,?)";
							String[] args= new String[]{bookname,bookid,src,path, "0", "0",imagepath,"downloaded"};
							db.execSQL(sql, args);
						}
					}
					handler.sendEmptyMessage(8);
				}else{
					handler.sendEmptyMessage(8);
					// The npd preference starts as new and is set to npd after the rename pass, so
					// the pass runs once.
					String npd=PreferenceManager.getDefaultSharedPreferences(activity).getString("npd", "new");
					if(npd.trim().equals("new")){
						// one-time rename of .new/.ok page files to .npd
						while(c.moveToNext()){
							try{
								String path=c.getString(c.getColumnIndex("dir"));
								if(path==null||path.length()<=0)
									continue;
								File dir=new File(path);
								if(!dir.isDirectory())
									continue;
								File[] fs=dir.listFiles();
								for(File f:fs){
									String name=f.getName();
									if(name.endsWith(".new")||name.endsWith(".ok")){
										String s=name.substring(0,name.lastIndexOf("."));
										int pid=-1;
										try{
											pid=Integer.parseInt(s);
										}catch(NumberFormatException e){
										}
										// The page number is kept, so 12.new becomes 12.npd. A
										// name that is not a number, such as a.ok, becomes -1.npd.
										File newfile=new File(f.getParent()+"/"+pid+".npd");
										f.renameTo(newfile);
									}
								}
							}catch(Exception e){}
						}
						PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("npd", "npd").commit();
					}
				}
			};
		}.start();
	}
	/**
	 * Matches the absolute path stored under src and returns that entry's freekey. When nothing
	 * matches, the device UUID is used as the key.
	 */
	private String findFreekey(ArrayList<HashMap<String, String>> keys,String src) {
		for(HashMap<String, String> item:keys){
			if(item.get("src").equals(src)){
				return item.get("freekey");
			}
		}
		return new DeviceUuidFactory(activity).getDeviceUuid();
	}
	
	/**
	 * Writes the bundled default.png to path only when no file exists there yet.
	 */
	private void copyPNG(String path) {
		try {
			File file = new File(path);
			if (!file.exists()) {
				file.createNewFile();
				InputStream is = getAssets().open("default.png");
				FileOutputStream fos = new FileOutputStream(file);
				BufferedInputStream bis = new BufferedInputStream(is);
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				fos.close();
				bis.close();
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	Timer barTimer=null;
	TimerTask getBarLink=null;
	/**
	 * Every 30 minutes, hands Utils.getBarLink a message already targeted at handler with the
	 * NOTIFYMSG code. If that message is sent, handler shows its object as a toast.
	 */
	class MyBarLink extends TimerTask{
		@Override
		public void run() {
			Message msg=Message.obtain(handler);
			msg.what=Global.NOTIFYMSG;
			Utils.getBarLink(EbookActivity.this, msg,true);
		}
	}
	/**
	 * Picking a recording reuses the recorder or creates one, points it at the chosen file in
	 * dirPath/Recorder and shows its result panel in root.
	 */
	private void createdialog(final CharSequence[] datas) {
		AlertDialog.Builder builder=new AlertDialog.Builder(activity);
		builder.setTitle("语音文件");
		builder.setItems(datas, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(recorder==null)
				recorder=new Recorder(activity,root);
				recorder.setFilePath(Global.dirPath+"/Recorder/"+datas[which]);
				recorder.showResult(root);
			}
		});
		builder.create().show();
	}
	/**
	 * play and modifyTitle pass the clicked view to the current recorder.
	 */
	public void play(View view) {
		recorder.play(view);
	}
	public void modifyTitle(View view){
		recorder.modifyTitle(view);
	}
	/**
	 * Uploads the current recording on a worker thread, then picks the selection page by button.
	 * Task and note both open the task-user selection page (kinds 2 and 1), and homework opens the
	 * object selection page (kind 0). The page path is posted as RECORDER, and a null upload
	 * result posts -3. The selection page returns its choice through onJsAlert, which shares it.
	 */
	public void share(final View view){
		new Thread(){
			public void run() {
				Looper.prepare();
				activity.handler.sendEmptyMessage(0);
				String result=recorder.uploadSingleRes();
				if(result!=null){
					String href=null;
					Message msg=Message.obtain();
					recorder.setReturnResult(result);
					if(view.getId()==R.id.share_task){
						href="/cgi-bin/loadhtml?"+Global.database+"/TXTTASKUSERSELECT+"+Global.uid+"+"+Global.run_id;
						recorder.setKind(2);
					}else if(view.getId()==R.id.share_homework){
						href="/cgi-bin/loadhtml?"+Global.database+"/TXTOBJECTSELECT+"+Global.uid+"+"+Global.run_id;
						recorder.setKind(0);
					}else if(view.getId()==R.id.share_note){
						href="/cgi-bin/loadhtml?"+Global.database+"/TXTTASKUSERSELECT+"+Global.uid+"+"+Global.run_id;
						recorder.setKind(1);
					}
					msg.obj=href;
					msg.what=RECORDER;
					handler.sendMessage(msg);
				}else{
					activity.handler.sendEmptyMessage(-3);
				}
				Looper.loop();
			};
		}.start();
	}
	/**
	 * Runs every minute after login. It uploads pending notes and asks for news relative to the
	 * stored count. A non-zero answer records the old count in isHasNews and posts HASNEWS. It
	 * then refreshes the menu markup with CR and LF stripped, for getHead to return.
	 */
	class MessageTask extends TimerTask{
		@Override
		public void run() {
			NoteUtils.uploads(activity);
			int old=PreferenceManager.getDefaultSharedPreferences(activity).getInt("news", 0);
			int result=Utils.getNews(old);
			if(result!=0){
				isHasNews=old;
				Message msg=Message.obtain();
				msg.what=HASNEWS;
				msg.obj=result;
				handler.sendMessage(msg);
			}
			innerHTML=Utils.CheckMenu();
			if (innerHTML!= null&&innerHTML.length() > 0) {
				innerHTML = innerHTML.replaceAll("\n", "");
				innerHTML = innerHTML.replaceAll("\r", "");
			}
		}
	}
	Timer msgTimer = null;
	TimerTask msgTimerTask=null;
	/**
	 * Set just before a reload so that onPageStarted skips the loading animation once; it is
	 * cleared there.
	 */
	private boolean notProgress=false;
	/**
	 * -1 means no news is pending. Any other value is the earlier count that the home button puts
	 * into the news URL.
	 */
	private int isHasNews=-1;
	/**
	 * Overwrites the private temp1.txt with innerhtml encoded as GBK, the encoding getHtml
	 * decodes.
	 */
	class UpdateTask extends TimerTask{
		@Override
		public void run() {
			try {
				FileOutputStream file = openFileOutput("temp1.txt",MODE_PRIVATE);
				DataOutputStream dos=new DataOutputStream(file);
				dos.write(innerhtml.getBytes("gbk"));
				runOnUiThread(new Runnable(){
					public void run(){
						Toast.makeText(EbookActivity.this,innerhtml, Toast.LENGTH_LONG).show();
					}
				});
				dos.flush();
				file.flush();
				file.close();
				dos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private boolean check() {
        PackageManager manager=getPackageManager();
        List<PackageInfo> infoList = manager.getInstalledPackages(PackageManager.GET_SERVICES);
        for (PackageInfo info : infoList) { 
          if ("com.adobe.flashplayer".equals(info.packageName)) {
            return true; 
          }
        }
        return false; 
      }
	/**
	 * Reads the platform's internal status_bar_height dimension id by reflection and converts it
	 * to pixels. Any failure returns 0.
	 */
	private int getStatubarHeight() {
		int sbar=0;
		try {
			Class<?> c=Class.forName("com.android.internal.R$dimen");
			Object obj=c.newInstance();
			Field field=c.getField("status_bar_height");
			int statusBarResId =Integer.parseInt(field.get(obj).toString());
			sbar= getResources().getDimensionPixelSize(statusBarResId);
		} catch (Exception e1) {
			e1.printStackTrace();
		} 
		return sbar;
	 }
}
