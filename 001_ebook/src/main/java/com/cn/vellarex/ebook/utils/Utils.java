/*
 * Gathers the static helpers an ebook reader shares: signing in to a library server, checking
 * connectivity, fetching download links and licenses, registering local book files in a database,
 * and small date, regex, image and launcher-shortcut tasks. Most methods read and write static
 * fields of Global (dimain, dimainUrl, homeUrl, database, user, passwd, run_id), so call order
 * matters. showLogin fills the credentials. login and getBarLink derive the server URLs from
 * dimain. doPost stores run_id. getData, getNews and matchers then build their requests from those
 * values. Network methods block on I/O and report failure through return codes or Handler messages
 * rather than exceptions.
 */
package com.cn.vellarex.ebook.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cn.vellarex.ebook.EbookActivity;
import com.cn.vellarex.ebook.Global;
import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.database.Database;
import com.cn.vellarex.ebook.entity.Freekey;
import com.cn.vellarex.ebook.entity.License;
import com.cn.vellarex.ebook.parse.ParseData;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;

/**
 * 公共类 包含登陆、网络检查、书籍文件处理等方法
 */
public class Utils {

	/**
	 * 检查网络连接
	 * 
	 * @param context
	 * @return
	 */
	public static Boolean CheckNet(Context context) {
		// Returns true only when an active network exists and reports itself available; a null
		// NetworkInfo, meaning no active network, gives false.
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isAvailable() ? true : false;
	}

	/**
	 * 登录
	 * 
	 * @param context
	 * @param handler
	 * @return 登录结果，-2 表示未设置域名，-1 表示失败
	 */
	public static int login(Context context, Handler handler) {
		// Return codes are -2 when no dimain is set and -1 when anything throws. Otherwise the
		// result is whatever doPost returns: 0 for a rejected sign-in, 1 for a completed one, or
		// the raw HTTP status when the reply shows neither marker.
		int i = -1;
		try {
			// A dimain containing a dot is treated as a host name and used directly. Without a dot
			// it is a short name that getBarLink resolves by downloading the link list, which
			// fills dimainUrl, homeUrl and database as a side effect and blocks on the network.
			if (Global.dimain.contains(".")) {
				Global.dimainUrl = "http://" + Global.dimain;
				Global.homeUrl = Global.dimainUrl + "/cgi-bin/loadhtml?"
						+ Global.database + "/TXTCBLMWAP";
			} else {
				Message msg = Message.obtain(handler);
				msg.what = Global.NOTIFYMSG;
				getBarLink(context, msg, false);
			}
			// Checked after the resolution step, so an empty dimain skips the POST entirely.
			if (Global.dimain.equals("")) {
				i = -2;
			} else {
				String url = Global.dimainUrl + Global.loginUrl;
				Global.isStart = false;
				i = doPost(context, url);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return i;
	}

	/**
	 * 
	 * @param context
	 * @param url
	 *            登录地址，以 POST 方式提交登录信息
	 */
	public static int doPost(Context context, String url) {
		// result keeps -1 only if the request itself throws. Once a response arrives it holds the
		// HTTP status until a marker line in the body overrides it.
		int result = -1;
		try {
			Map<String, String> properties = new HashMap<String, String>();
			properties.put("database", Global.database);
			properties.put("passwd", Global.passwd);
			properties.put("user", Global.user);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
			for (Map.Entry<String, String> entry : properties.entrySet()) {
				nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			// The form is encoded as gb2312 and the reply is read as GBK, a superset of it, so
			// Chinese user names and the page's Chinese markers survive in both directions.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "gb2312");
			httppost.setEntity(entity);

			HttpResponse response = httpclient.execute(httppost);
			result = response.getStatusLine().getStatusCode();
			InputStream is = response.getEntity().getContent();
			InputStreamReader isr = new InputStreamReader(is, "gbk");
			BufferedReader br = new BufferedReader(isr);
			String line = br.readLine();
			// Scans the reply line by line and the first marker found wins. The login prompt or
			// wrong-password text means rejection: 0 is returned at once, without reading cookies.
			// A line containing 完成 or Loading marks success (1).
			while (line != null) {
				if (line.contains("请输入用户名及密码")
						|| line.contains("用户名密码错误")) {
					return 0;
				} else if (line.contains("完成") || line.contains("Loading")) {
					result = 1;
					break;
				}
				line = br.readLine();
			}
			if (result == -1)
				return result;
			// Cookies are read from the client's store after the body scan. run_id becomes the
			// session token that getData and getNews later append to their request URLs.
			List<Cookie> cookies = httpclient.getCookieStore().getCookies();
			response.getHeaders("set-cookie");
			for (Cookie c : cookies) {
				if (c.getName().trim().equals("run_id")) {
					Global.run_id = c.getValue().trim();
				} else if (c.getName().trim().equals("user")) {
					Global.uid = c.getValue();
					PreferenceManager.getDefaultSharedPreferences(context)
							.edit().putString("user", Global.user).commit();
					PreferenceManager.getDefaultSharedPreferences(context)
							.edit().putString("passwd", Global.passwd)
							.commit();
					PreferenceManager.getDefaultSharedPreferences(context)
							.edit().putString("dimain", Global.dimain)
							.commit();
					PreferenceManager.getDefaultSharedPreferences(context)
							.edit().putString("database", Global.database)
							.commit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Get Message ,sync data.
	 * 
	 * @param context
	 * @param handler
	 */
	public static void getMessage(Context context, Handler handler) {
		// Runs only when a dimain is set and the device is online. In that case the handler
		// receives MESSAGECOUNT with the current minute of the hour as obj.
		if (!Global.dimain.equals("") && CheckNet(context)) {
			String news = "";
			try {
				Integer.parseInt(news);
				Message msg = Message.obtain();
				msg.what = Global.MESSAGECOUNT;
				msg.obj = new Date().getMinutes();
				handler.sendMessage(msg);
			} catch (NumberFormatException e) {
				Message msg = Message.obtain();
				msg.what = Global.MESSAGECOUNT;
				msg.obj = new Date().getMinutes();
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取传媒链接
	 * 
	 * @param context
	 * @param msg
	 *            sendToTarget
	 * @param register
	 *            是否为点击注册
	 */
	public static void getBarLink(Context context, Message msg,
			boolean register) {
		// Three paths, chosen by dimain. An empty one reports an error text through msg. A dotted
		// host needs no lookup, so msg is sent, as LOGIN, only when register is set. A short name
		// is looked up in the XML fetched from barLink.
		if (Global.dimain.equals("")) {
			msg.what = Global.NOTIFYMSG;
			msg.obj = "请先设置域名";
			msg.sendToTarget();
		} else if (Global.dimain.contains(".")) {
			if (register) {
				msg.what = Global.LOGIN;
				msg.sendToTarget();
			}
		} else {
			// dimainUrl is cleared first. If no tag matches the short name it therefore stays
			// empty instead of still pointing at an earlier server.
			Global.dimainUrl = "";
			try {
				if (CheckNet(context)) {
					URL url = new URL(Global.barLink);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					// Ten-second limits on both connecting and reading bound how long the caller's
					// thread blocks.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.connect();
					InputStream is = conn.getInputStream();
					XmlPullParser pull = Xml.newPullParser();
					pull.setInput(is, "gbk");
					int eventType = pull.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_TAG:
							if (Global.dimain.equals(pull.getName())) {
								Global.homeUrl = pull.nextText();
								URL murl = new URL(Global.homeUrl);
								Global.dimainUrl = "http://" + murl.getHost();
								// database becomes the text between the first "?" and the next
								// "/". A home URL ending in "?lib/TXTCBLMWAP" gives "lib". If
								// either character is missing, the fixed name in the else branch
								// is used.
								int first = Global.homeUrl.indexOf("?");
								int last = Global.homeUrl.indexOf("/", first);
								if (first != -1 && last != -1) {
									Global.database = Global.homeUrl.substring(
											first + 1, last);
								} else {
									Global.database = "assessment";
								}
								// register is cleared after sending, so a second matching tag
								// cannot send LOGIN again. With register false, msg goes out only
								// if the caller preset what to REGISTRA. The NOTIFYMSG message
								// built by login is therefore not sent when the lookup succeeds.
								if (register) {
									register = false;
									msg.what = Global.LOGIN;
									msg.sendToTarget();
								} else if (msg.what == Global.REGISTRA) {
									msg.sendToTarget();
								}
							}
							break;
						}
						eventType = pull.next();
					}
				} else {
					// When offline, the error text replaces whatever what the caller set.
					msg.what = Global.NOTIFYMSG;
					msg.obj = "请检查网络";
					msg.sendToTarget();
				}
			} catch (Exception e) {
				// Parse and network errors are only printed, so in that case the caller receives
				// no message at all.
				e.printStackTrace();
			}
		}
	}

	/**
	 * 显示登录框
	 * 
	 * @param context
	 * @param handler
	 * @param title
	 */
	public static void showLogin(final Context context,
			final Handler handler, String title) {
		// Builds the sign-in dialog. Nothing goes over the network from here: the buttons only
		// update Global and post LOGIN or REGISTRA to handler, whose owner does the network work.
		final View view = LayoutInflater.from(context)
				.inflate(R.layout.login, null);
		final EditText username = (EditText) view
				.findViewById(R.id.login_username);
		final EditText passwd = (EditText) view.findViewById(R.id.login_pwd);
		final AutoCompleteTextView dimain = (AutoCompleteTextView) view
				.findViewById(R.id.repeateMode);
		final EditText database = (EditText) view
				.findViewById(R.id.login_database);
		String[] data = context.getResources().getStringArray(
				R.array.entries_list_preference_domain);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_dropdown_item_1line, data);
		dimain.setAdapter(adapter);
		// A threshold of 1 offers suggestions after one typed character. The image button below
		// opens the full list even when the field is empty.
		dimain.setThreshold(1);
		dimain.setDropDownVerticalOffset(5);

		ImageButton button = (ImageButton) view.findViewById(R.id.repeateModeBtn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dimain.showDropDown();
			}
		});
		// Global credentials are reloaded from preferences every time the dialog opens,
		// overwriting whatever was in memory.
		Global.user = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("user", "");
		Global.passwd = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("passwd", "");
		Global.dimain = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("dimain", "");
		Global.database = PreferenceManager
				.getDefaultSharedPreferences(context).getString("database", "");
		username.setText(Global.user);
		passwd.setText(Global.passwd);
		// dimain is shown as a hint, not as text, so an untouched field reads as empty and the
		// positive button falls back to the stored value.
		dimain.setHint(Global.dimain);
		database.setText(Global.database);
		// The database row is visible only for dotted host names, because short names get their
		// database from getBarLink. The watcher below keeps that rule while the user types.
		if (Global.dimain.contains("."))
			((LinearLayout) database.getParent()).setVisibility(View.VISIBLE);
		dimain.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				LinearLayout view = (LinearLayout) database.getParent();
				if (s.toString().contains("."))
					view.setVisibility(View.VISIBLE);
				else
					view.setVisibility(View.GONE);
			}
		});
		AlertDialog.Builder dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(view)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// user and uid both take the typed name here; doPost later replaces uid
						// with the server's cookie value.
						Global.user = Global.uid = username.getText().toString()
								.trim();
						Global.passwd = passwd.getText().toString().trim();
						String temp = dimain.getText().toString().trim();
						if (temp.equals(""))
							temp = Global.dimain;
						Global.dimain = temp;
						Global.database = database.getText().toString().trim();
						// Both branches post LOGIN for any non-empty dimain, and only an empty one
						// shows the error toast instead. EbookActivity.isLogin is reset to false
						// before posting.
						if (Global.dimain.contains(".")) {
							EbookActivity.isLogin = false;
							handler.sendEmptyMessage(Global.LOGIN);
						} else {
							if (Global.dimain.equals("")) {
								Toast
										.makeText(context, "域名错误",
												Toast.LENGTH_SHORT).show();
							} else {
								EbookActivity.isLogin = false;
								handler.sendEmptyMessage(Global.LOGIN);
							}
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setCancelable(false);
		// The register button is left out when the dialog is shown from a class whose name
		// contains ReadActivity.
		if (!context.getClass().getName().contains("ReadActivity")) {
			dialog.setNeutralButton("注册", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String temp = dimain.getText().toString().trim();
					if (temp.equals(""))
						temp = Global.dimain;
					Global.dimain = temp;
					// A short name needs getBarLink, which does network I/O, so the lookup runs on
					// a new thread. REGISTRA reaches handler only if a matching tag is found. A
					// dotted host is used as it stands and the message is posted at once.
					if (!Global.dimain.contains(".")) {
						new Thread() {
							public void run() {
								Message msg = Message.obtain(handler);
								msg.what = Global.REGISTRA;
								getBarLink(context, msg, false);
							};
						}.start();
					} else {
						Global.dimainUrl = "http://" + Global.dimain;
						handler.sendEmptyMessage(Global.REGISTRA);
					}
				}
			});
		}
		dialog.create().show();
	}

	/**
	 * 
	 * 正则表达式（详情）
	 * 
	 * @param url
	 * @return
	 */
	public static boolean matchers(String url) {
		// The whole URL must match. Global.database is spliced into the pattern unquoted, so any
		// regex characters in it act as syntax. An example match ends in
		// "detail?12+DB/rand_exampaper+3+rand_exampaper+@TXTUPDATEANSWE2", with DB the current
		// database.
		String ex = ".*/cgi-bin/detail\\?[0-9]+\\+" + Global.database
				+ "/rand_exampaper\\+[0-9]+\\+rand_exampaper\\+@TXTUPDATEANSWE2.*";
		Pattern pattern = Pattern.compile(ex);
		Matcher m = pattern.matcher(url);
		return m.matches();
	}

	/**
	 * 获取当前日期yyyyMMdd
	 * 
	 * @return
	 */
	public static String getCurrDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(System.currentTimeMillis());
	}

	/**
	 * 获取当前日期加上指定天数后的日期
	 * 
	 * @param format
	 * @param afterDay
	 * @return
	 */
	public static String getAfterDate(String format, int afterDay) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		Calendar calendar = Calendar.getInstance();
		// Calendar is lenient by default, so a day past the month's end rolls over. Day 30 of a
		// 31-day month plus 5 gives day 4 of the next month, and a negative afterDay goes
		// backwards.
		calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + afterDay);
		return sdf.format(calendar.getTime());
	}

	/**
	 * 判断是否全为数字
	 * 
	 * @param search
	 * @return
	 */
	public static boolean matcherNum(String search) {
		// matches() needs the whole string to be digits, so "" and "12a" give false; a null
		// argument throws.
		String ex = "[0-9]+";
		Pattern pattern = Pattern.compile(ex);
		Matcher matcher = pattern.matcher(search);
		return matcher.matches();
	}

	/**
	 * 获取系统当前时间
	 * 
	 * @param currentTimeMillis
	 * @return
	 */
	public static String getCurrDate(long currentTimeMillis) {
		// In SimpleDateFormat, hh is the 12-hour clock hour 01–12, and neither this pattern nor
		// getCurrDateMM adds an AM/PM marker.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss");
		return sdf.format(currentTimeMillis);
	}
	
	/**
	 * 获取系统当前时间 hhmm
	 * @return
	 */
	public static String getCurrDateMM(){
		SimpleDateFormat sdf = new SimpleDateFormat("hhmm");
		return sdf.format(System.currentTimeMillis());
	}

	/**
	 * 计算出有多少个汉字
	 * 
	 * @param str
	 * @return
	 */
	public static int getCount(String str) {
		// Counts characters in U+4E00–U+9FA5, the main CJK unified ideograph block. Each match is
		// one ideograph, so "ab中文1" gives 2. A null argument throws.
		String regEx = "[\\u4e00-\\u9fa5]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		String result = "";
		while (m.find()) {
			result += m.group(0);
		}
		return result.length();
	}

	/**
	 * 检测链接资源是否可用
	 * 
	 * @param activity
	 * @param url_path
	 *            资源地址
	 * @return
	 */
	public static boolean isReady(Context activity,
			String url_path) {
		// Returns true only for HTTP 200 with a positive Content-Length. Any other status, a reply
		// without a length (getContentLength gives -1), a failed connection or no network gives
		// false.
		boolean flag = false;
		try {
			HttpURLConnection conn;
			URL url;
			if (CheckNet(activity)) {
				url = new URL(url_path);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(10000);
				conn.setRequestMethod("GET");
				conn
						.setRequestProperty(
								"Accept",
								"image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
				conn.setRequestProperty("Accept-Language", "zh-CN");
				conn.setRequestProperty("Referer", url_path.toString());
				conn.setRequestProperty("Charset", "UTF-8");
				conn
						.setRequestProperty("User-Agent",
								"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
				conn.setRequestProperty("Connection", "Keep-Alive");
				// On API levels above 13 the Keep-Alive header set just above is replaced by
				// Close.
				if (android.os.Build.VERSION.SDK != null
						&& android.os.Build.VERSION.SDK_INT > 13) {
					conn.setRequestProperty("Connection", "Close");
				}
				conn.connect();
				int code = conn.getResponseCode();
				System.out.println("code=" + code);
				if (code == 200) {
					System.out.println("content=" + conn.getContent());
					int file_size = conn.getContentLength();
					conn.disconnect();
					if (file_size <= 0)
						flag = false;
					else
						flag = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Asks the server to prepare book bookid and fills license with its download URL, license text
	 * and sid. Returns 200 when the page says the package is being prepared and a usable link is
	 * found. Returns -1 for a missing source folder or an unusable link, -2 for a failed
	 * authorization check, and 1 when the page mentions 购买. Returns 0 for anything else, including
	 * non-200 replies and exceptions.
	 */
	public static int getData(String id, String bookid, License license) {
		int result = 0;
		try {
			// Needs a prior successful doPost for run_id. The user name is percent-encoded in GBK,
			// and id and bookid travel as c1 and c2.
			String url = Global.dimainUrl + "/cgi-bin/Loadhtml?"
					+ Global.database + "/TXTJINNRUNREQEBOOK+" + URLEncoder.encode(Global.user, "gbk") + "+"
					+ Global.run_id + "+c1:" + id + "/c2:" + bookid;
			URL action = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) action.openConnection();
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			conn.connect();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				byte[] buffer = new byte[1024];
				// The reply is judged from a single read of up to 1024 bytes, decoded as gb2312.
				int head = in.read(buffer);
				String html = new String(buffer, 0, head, "gb2312");
				if (html.contains("正在准备下载包，请稍候")) {
					// The link is taken backwards from the last ".ifhb". start + 6 skips "href="
					// and its opening quote, so href="/a/b.ifhb yields "/a/b", and ".ifhb" is
					// added back. Only paths starting with "/" are accepted, and their Chinese
					// parts are percent-encoded by replaceHanZi.
					int end = html.lastIndexOf(".ifhb");
					if (end != -1) {
						int start = html.lastIndexOf("href=", end);
						if (start != -1) {
							String path = html.substring(start + 6, end);
							if (path.startsWith("/")) {
								license.setDownloadUrl(replaceHanZi(path + ".ifhb"));
							} else {
								return -1;
							}
						} else {
							return -1;
						}
					} else {
						return -1;
					}
					// license and sid are optional: when their tags are missing those fields of
					// license stay unchanged and the result is still 200. The offsets 14 and 5 are
					// the lengths of the opening tags.
					int start = html.indexOf("<ebooklicense>");
					if (start != -1) {
						end = html.indexOf("</ebooklicense>");
						if (end != -1) {
							String _license = html.substring(
									start + 14, end);
							// A trailing literal "0a" or "0d" text, in any case, is cut before
							// real CR and LF characters are removed, so "ABC0a" becomes "ABC".
							if (_license.toLowerCase().endsWith("0a")
									|| _license.toLowerCase().endsWith("0d")) {
								_license = _license.substring(0, _license
										.length() - 2);
							}
							_license = _license.replaceAll("\n", "")
									.replaceAll("\r", "");
							license.setLicense(_license);
						}
					}
					start = html.indexOf("<sid>");
					if (start != -1) {
						end = html.indexOf("</sid>");
						if (end != -1) {
							String sid = html.substring(start + 5, end);
							if (sid.toLowerCase().endsWith("0a")
									|| sid.toLowerCase().endsWith("0d")) {
								sid = sid.substring(0, sid.length() - 2);
							}
							sid = sid.replaceAll("\n", "").replaceAll("\r", "");
							license.setSid(sid);
						}

					}
					result = 200;
				} else if (html.contains("-源文件夹不存在")) {
					result = -1;
				} else if (html.contains("授权验证失败")) {
					result = -2;
				} else if (html.contains("购买")) {
					result = 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Looks up a stored book and returns {startpage, totalpage}, or null when the bookid is
	 * unknown or its url is not an .ifhb file. key receives the freekey column whenever the row
	 * exists, even for non-.ifhb books. The method opens and closes its own Database, closing the
	 * cursor first.
	 */
	public static int[] loadPage(Context activity, String bookid, Freekey key) {
		Database db = new Database(activity);
		db.open();
		String sql = "select url,startpage,totalpage,freekey from books where bookid=?";
		Cursor c = db.rawQuery(sql, new String[] { bookid });
		int[] page = null;
		if (c != null && c.getCount() > 0) {
			page = new int[2];
			c.moveToFirst();
			String filepath = c.getString(c.getColumnIndex("url"));
			key.setFreekey(c.getString(c.getColumnIndex("freekey")));
			if (filepath.endsWith(".ifhb")) {
				int start = 0;
				int end = Integer.MAX_VALUE;
				// On a parse failure start falls back to 0 and end keeps Integer.MAX_VALUE. For
				// example, startpage "5" with totalpage "x" ends as {0, MAX_VALUE}, because the
				// catch resets the start already parsed.
				try {
					start = Integer.parseInt(c.getString(c
							.getColumnIndex("startpage")));
					end = Integer.parseInt(c.getString(c
							.getColumnIndex("totalpage")));
				} catch (Exception e) {
					start = 0;
				}
				page[0] = start;
				page[1] = end;
			} else {
				page = null;
			}
		}
		if (c != null)
			c.close();
		db.close();
		return page;
	}

	/**
	 * Checks whether bytes decode as an image without allocating pixels; inJustDecodeBounds reads
	 * only the header. Undecodable data leaves the output sizes non-positive and gives false. A
	 * null array throws inside the try and also gives false.
	 */
	public static boolean testImg(byte[] imgbyte) {
		boolean result = true;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(imgbyte, 0, imgbyte.length, opts);

			if (opts.outHeight <= 0 || opts.outWidth <= 0) {
				System.out.println("outh=" + opts.outHeight + "w="
						+ opts.outWidth);
				result = false;
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * 删除书籍文件
	 * 
	 * @param f
	 *            File
	 * @param delDb
	 *            是否同时删除 keyPath 中的记录
	 */
	public static void deleteDir(File f, boolean delDb) {
		// Only the top call edits the key file. deleteKeyPath drops every line containing this
		// path plus "/", which already covers subfolders, so the recursion passes false.
		if (delDb)
			deleteKeyPath(f.getAbsolutePath());
		File[] fs = f.listFiles();
		if (fs != null && fs.length > 0) {
			for (File file : fs) {
				if (file.isFile())
					file.delete();
				else
					deleteDir(file, false);
			}
		}
		// The folder itself is removed last, because File.delete fails on a non-empty directory.
		f.delete();
	}

	/**
	 * delete keypath
	 * 
	 * @param path
	 */
	public static void deleteKeyPath(String path) {
		try {
			// Reads the whole key file as GBK, keeps the lines not containing path + "/", then
			// rewrites it. The trailing slash stops "/books/12" from also matching "/books/123/…".
			// Errors, such as a missing key file, are swallowed silently.
			File keyFile = new File(Global.keyPath);
			BufferedReader br = new BufferedReader(new InputStreamReader(
					new FileInputStream(keyFile), Charset.forName("gbk")));
			ArrayList<String> list = new ArrayList<String>();
			String line = br.readLine();
			while (line != null) {
				if (line.contains(path + "/")) {
					line = br.readLine();
					continue;
				}
				list.add(line);
				line = br.readLine();
			}
			// FileOutputStream truncates on open, so the kept lines, each ending in "\n", become
			// the file's entire content.
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(keyFile), Charset.forName("gbk"));
			writer.write("");
			for (String s : list) {
				writer.append(s + "\n");
			}
			br.close();
			writer.flush();
			writer.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Check menus
	 * 
	 * @return
	 */
	public static String CheckMenu() {
		// Returns the text between <BOOKSHELF> and </BOOKSHELF>, where 11 is the opening tag's
		// length. Returns null when either tag is missing, the status is not 200 or the request
		// fails.
		String menu = null;
		String url = "http://menu.example/ebook/menu.html";
		try {
			URL action = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) action.openConnection();
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			conn.connect();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				// read to the end: a chunked answer has no length, and one read may get part of it
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int head;
				while ((head = in.read(buffer)) != -1)
					bytes.write(buffer, 0, head);
				String html = bytes.toString("gbk");
				int start = html.indexOf("<BOOKSHELF>");
				int stop = html.indexOf("</BOOKSHELF>");
				if (start != -1 && stop != -1)
					menu = html.substring(start + 11, stop);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return menu;
	}

	/**
	 * get news
	 * 
	 * @param last
	 * @return
	 */
	public static int getNews(int last) {
		// Uses the session from doPost and passes last as docno against table book_remark; the
		// reply is expected to be a bare number.
		String url = Global.dimainUrl + "/cgi-bin/loadhtml?" + Global.database
				+ "/ifnewdoc+" + Global.user + "+" + Global.run_id
				+ "+table:book_remark/docno:" + last;
		int first = 0;
		try {
			URL action = new URL(url);
			HttpURLConnection cnnection = (HttpURLConnection) action.openConnection();
			cnnection.setDoInput(true);
			cnnection.setRequestMethod("GET");
			cnnection.connect();
			if (cnnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = cnnection.getInputStream();
				byte[] buffer = new byte[1024];
				// Only the first read is parsed, after trimming, and non-numeric text leaves 0. An
				// empty body makes the String constructor throw on the -1 length; the outer catch
				// handles that, so the result is also 0.
				int head = in.read(buffer);
				try {
					first = Integer.parseInt(new String(buffer, 0, head).trim());
				} catch (NumberFormatException e) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return first;
	}

	/**
	 * match some content to get paths
	 * 
	 * @param content
	 * @return String ArrayList
	 */
	public static ArrayList<String> getPath(String content) {
		ArrayList<String> pathList = new ArrayList<String>();
		// Returns null unless content contains both Global.SDPATH and ".png" somewhere. The list
		// can still be empty when no ".png" follows the prefix. SDPATH goes into the pattern
		// unquoted.
		int startIndex = content.indexOf(Global.SDPATH, 0);
		int endIndex = content.indexOf(".png", 0);
		if (startIndex != -1 && endIndex != -1) {
			// each path runs from the prefix to its own nearest ".png"
			String reg = Global.SDPATH + ".*?\\.png";
			Pattern p = Pattern.compile(reg);
			Matcher m = p.matcher(content);
			while (m.find())
				pathList.add(m.group());
			return pathList;
		} else {
			return null;
		}
	}

	/**
	 * get the H of status bar
	 * 
	 * @param context
	 * @return
	 */
	public static int getStausBarHeight(Context context) {
		int statusBarHeight = 0;
		try {
			// Reads the platform's internal status_bar_height dimension id by reflection and
			// converts it to pixels. Any failure, such as a missing class or field, leaves 0.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = context.getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
		}
		return statusBarHeight;
	}

	/**
	 * erase ISBN (xx-xx-xx-xx)
	 * 
	 * @param content
	 * @return
	 */
	public static String erase(String content) {
		// (?i) makes the rest case-insensitive. The greedy leading .* makes group 1 start at the
		// last ISBN that still matches. For "书名 ISBN 7-5321-1234-5 定价" the group is "ISBN
		// 7-5321-1234-5", and every occurrence of that text is removed.
		String ex = ".*((?i)ISBN.*\\d+-\\d+-\\d+-[\\d+X]).*";
		Pattern p = Pattern.compile(ex);
		Matcher m = p.matcher(content);
		if (m.find() && m.groupCount() == 1)
			content = content.replace(m.group(1), "");
		return content;
	}

	/**
	 * parse a book file (*.ifhb, *.dex or other) and add it to the books table
	 * 
	 * @param activity
	 * @param file
	 * @param pd
	 * @param db
	 * @return
	 */
	public static boolean parseFile(Context activity, File file, ParseData pd,
			Database db) {
		String content, bookname, bookid, filepath, imagepath;
		int startpage, totalpage;
		String path = file.getAbsolutePath();
		path = path.substring(0, path.lastIndexOf("/"));
		bookid = path.substring(path.lastIndexOf("/") + 1);
		bookname = file.getAbsolutePath().substring(
				file.getAbsolutePath().lastIndexOf("/") + 1);
		// bookid is the parent folder name when it is all digits. Otherwise it is the file-name
		// prefix before "_": for ".../abc/123_title.ifhb" it is "123". Without a numeric prefix
		// the file is rejected.
		if (!Utils.matcherNum(bookid)) {
			if (bookname.indexOf("_") == -1)
				return false;
			String t_bookid = bookname.substring(0, bookname.indexOf("_"));
			if (!Utils.matcherNum(t_bookid)) {
				return false;
			}
			bookid = t_bookid;
		}
		// Only new bookids are added; an existing row makes the method return false. The caller
		// owns db and keeps it open.
		String sql = "select *from books where bookid=?";
		Cursor c = db.rawQuery(sql, new String[] { bookid });
		if (c == null || c.getCount() <= 0) {
			if (file.getName().endsWith("ifhb")) {
				filepath = file.getAbsolutePath();
				path = filepath.substring(0, filepath.lastIndexOf("/"));
				// The cover is 0.gif in the book's folder. When absent, page "0" is extracted from
				// the .ifhb through pd with the device UUID. An empty result fails. An undecodable
				// one also deletes the whole book folder. A valid image is scaled to 120×160.
				File imgfile = new File(path + "/0.gif");
				imagepath = path + "/0.gif";
				if (!imgfile.exists()) {
					pd.setPath(path);
					byte[] imgbyte = pd.parse(filepath, "0", null,
							new DeviceUuidFactory(activity).getDeviceUuid());
					if (imgbyte == null || imgbyte.length < 1)
						return false;
					if (!testImg(imgbyte)) {
						File tmpFile = new File(path);
						if (tmpFile.isDirectory())
							deleteDir(tmpFile, false);
						return false;
					} else {
						compress(imgbyte, imagepath, 120, 160);
					}
				}
				try {
					// Reads the first 62 KB to find the page tags. startpage defaults to 1 and
					// totalpage to Integer.MAX_VALUE when a tag is missing or non-numeric, so
					// "<startpage>3</startpage>" alone stores 3 and 2147483647. loadPage parses
					// these strings back later.
					byte[] buffer = new byte[655350];
					FileInputStream fs = new FileInputStream(file);
					int readLen = fs.read(buffer, 0, 62 * 1024);
					fs.close();
					content = "";
					if (readLen != -1) {
						content += new String(buffer, "gbk");
						int start = content.indexOf("<startpage>");
						int last = content.indexOf("</startpage>");
						if (start == -1 || last == -1)
							startpage = 1;
						else {
							try {
								startpage = Integer.parseInt(content.substring(
										start + "<startpage>".length(), last));
							} catch (NumberFormatException e) {
								startpage = 1;
							}
						}
						start = content.indexOf("<totalpage>");
						last = content.indexOf("</totalpage>");
						if (start == -1 || last == -1)
							totalpage = Integer.MAX_VALUE;
						else {
							try {
								totalpage = Integer.parseInt(content.substring(
										start + "<totalpage>".length(), last));
							} catch (NumberFormatException e) {
								totalpage = Integer.MAX_VALUE;
							}
						}
						if (imagepath != null && !imagepath.equals("")) {
							sql = "insert into books(bookname,bookid,url,dir,startpage,totalpage,pageurl,flag) values(?,?,?,?,?,?,?,?)";
							String[] bindArgs = { bookname, bookid, filepath, path,
									startpage + "", totalpage + "", imagepath,
									"downloaded" };
							db.execSQL(sql, bindArgs);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			} else if (file.getName().endsWith(".dex")) {
				try {
					content = "";
					FileReader fs = new FileReader(file);
					char[] buffer = new char[1024];
					int readLen = fs.read(buffer);
					while (readLen != -1) {
						content += new String(buffer, 0, readLen);
						readLen = fs.read(buffer);
					}
					fs.close();
				} catch (Exception e) {
					return false;
				}
				imagepath = path + "/0.gif";
				File f = new File(imagepath);
				// A book without a cover gets the default asset copied to 0.gif. Existence is
				// checked again afterwards because copyPNG swallows its errors; if the copy
				// failed, the book is not inserted.
				if (!f.exists())
					copyPNG(activity, imagepath);
				if (!f.exists())
					return false;
				sql = "insert into books(bookname,bookid,url,dir,startpage,totalpage,pageurl,flag) values(?,?,?,?,?,?,?,?)";
				String[] bindArgs = { bookname, bookid, content, path, "0",
						"0", imagepath, "downloaded" };
				db.execSQL(sql, bindArgs);
			} else {
				// Any other extension stores the file path, with page columns "0".
				imagepath = path + "/0.gif";
				File f = new File(imagepath);
				if (!f.exists())
					copyPNG(activity, imagepath);
				if (!f.exists())
					return false;
				sql = "insert into books(bookname,bookid,url,dir,startpage,totalpage,pageurl,flag) values(?,?,?,?,?,?,?,?)";
				String[] bindArgs = { bookname, bookid,
						file.getAbsolutePath(), path, "0", "0", imagepath,
						"downloaded" };
				db.execSQL(sql, bindArgs);
			}
			return true;
		}
		return false;
	}

	/**
	 * copy the default png when the book has no cover image
	 * 
	 * @param context
	 * @param imagepath
	 */
	public static void copyPNG(Context context, String imagepath) {
		File src;
		try {
			src = new File(imagepath);
			// Does nothing when the file already exists. Otherwise it copies the default.png asset
			// in 1 KB chunks. Errors are only printed, so callers confirm the result by checking
			// the file.
			if (!src.exists()) {
				src.createNewFile();
				InputStream is = context.getAssets().open("default.png");
				FileOutputStream fs = new FileOutputStream(src);
				BufferedInputStream bfs = new BufferedInputStream(is);
				byte[] buffer = new byte[1024];
				int readLen = bfs.read(buffer);
				while (readLen != -1) {
					fs.write(buffer, 0, readLen);
					readLen = bfs.read(buffer);
				}
				fs.close();
				bfs.close();
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 图片压缩
	 * 
	 * @param pageurl
	 *            path
	 * @param w
	 * @param h
	 */
	public static void compress(String pageurl, int w, int h) {
		try {
			System.out.println("pageurl=" + pageurl);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// 只读取图片的h,w
			BitmapFactory.decodeFile(pageurl, opts);
			// Skips re-encoding when the image is already exactly w×h. Otherwise it decodes fully,
			// scales to exactly w×h regardless of aspect ratio (300×400 becomes 120×160 cleanly,
			// 200×200 is stretched) and overwrites the file as PNG. Quality 100 has no effect for
			// lossless PNG. An undecodable file is left untouched.
			if (opts.outHeight != h || opts.outWidth != w) {
				opts.inJustDecodeBounds = false;
				Bitmap bit = BitmapFactory.decodeFile(pageurl, opts);
				if (bit != null) {
					bit = Bitmap.createScaledBitmap(bit, w, h, true);
					FileOutputStream out = new FileOutputStream(new File(
							pageurl));
					bit.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();
					out.close();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 图片压缩
	 * 
	 * @param buffer
	 * @param pageurl
	 * @param w
	 * @param h
	 */
	public static void compress(byte[] buffer, String pageurl, int w, int h) {
		try {
			System.out.println("pageurl=" + pageurl);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// 只读取图片的宽高
			BitmapFactory.decodeByteArray(buffer, 0, buffer.length, opts);
			// Same sizing rule, but the source is a byte array and the target file need not exist
			// yet; parseFile writes its covers this way.
			if (opts.outHeight != h || opts.outWidth != w) {
				opts.inJustDecodeBounds = false;
				Bitmap bit = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, opts);
				if (bit != null) {
					bit = Bitmap.createScaledBitmap(bit, w, h, true);
					FileOutputStream out = new FileOutputStream(new File(pageurl));
					bit.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();
					out.close();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the launcher's favorites provider, com.android.launcher before API 8 and launcher2 from
	 * 8, for a row titled with the app label; any row gives true. If the label lookup failed,
	 * title is null.
	 */
	public static boolean hasShortcut(Context cx) {
		boolean result = false;
		String title = null;
		try {
			final PackageManager pm = cx.getPackageManager();
			title = pm.getApplicationLabel(
					pm.getApplicationInfo(cx.getPackageName(),
							PackageManager.GET_META_DATA)).toString();
		} catch (Exception e) {
		}
		String uriStr = Build.VERSION.SDK_INT < 8 ? "content://com.android.launcher.settings/favorites?notify=true"
				: "content://com.android.launcher2.settings/favorites?notify=true";
		Uri CONTENT_URI = Uri.parse(uriStr);
		Cursor c = cx.getContentResolver().query(CONTENT_URI, null,
				"title=?", new String[] { title }, null);
		if (c != null && c.getCount() > 0) {
			result = true;
		}
		return result;
	}

	/**
	 * Broadcasts an install request carrying the launch intent, the app label, the logo icon, and
	 * duplicate false to ask the launcher not to add a second copy.
	 */
	public static void addShortcut(Context cx) {
		Intent shortcut = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		Intent shortcutIntent = cx.getPackageManager()
				.getLaunchIntentForPackage(cx.getPackageName());
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		String title = null;
		try {
			final PackageManager pm = cx.getPackageManager();
			title = pm.getApplicationLabel(
					pm.getApplicationInfo(cx.getPackageName(),
							PackageManager.GET_META_DATA)).toString();
		} catch (Exception e) {
		}
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		shortcut.putExtra("duplicate", false);
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(cx,
				R.drawable.logo);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		cx.sendBroadcast(shortcut);
	}

	public static void delShortcut(Context cx) {
		Intent shortcut = new Intent(
				"com.android.launcher.action.UNINSTALL_SHORTCUT");
		// The shortcut to remove is named by R.string.app_name, whereas addShortcut names it by
		// the package label.
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, cx
				.getString(R.string.app_name));
		Intent shortcutIntent = cx.getPackageManager()
				.getLaunchIntentForPackage(cx.getPackageName());
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		cx.sendBroadcast(shortcut);
	}
	
	 /**
	  * Percent-encodes, in GBK, each run of CJK ideographs so a download path can go into a URL.
	  * String.replace swaps every occurrence of a run at its first match, so later matches of the
	  * same run find nothing left to replace. ASCII parts such as "/" and ".ifhb" stay as they
	  * are.
	  */
	 public static String replaceHanZi(String input) throws Exception{
		Pattern p = Pattern.compile("[\\u4e00-\\u9fa5]+");
        Matcher m = p.matcher(input);
        String tem = input;
        while(m.find()){
        	tem = tem.replace(m.group(0), URLEncoder.encode(m.group(0), "gbk"));
        }
        return tem;
	 }

}
