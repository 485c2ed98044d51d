/*
 * Signs the shelf activity into a local SiteServer and checks the work that talks to the site.
 * That covers login and its failures, registration, the home page and which links stay in the
 * WebView. It also covers book requests, the update check, the minute task that uploads queued
 * note pages and raises the news badge, note downloads and WebView file downloads. The server
 * keeps each table as a GBK text file under site/ in a temporary folder, one tab-separated row per
 * line, which store and stored write and read directly. setUp clears the static login state in
 * Global and EbookActivity.isLogin, because statics outlive a test, and tearDown stops the server.
 */
package com.cn.vellarex.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.cn.vellarex.ebook.database.Database;
import com.cn.vellarex.ebook.read.ReadActivity;
import com.cn.vellarex.ebook.utils.NoteUtils;
import com.cn.vellarex.ebook.view.MyImageView;

/** The shelf's jobs that talk to the site, against the stand-in stubs/Site.java. */
@RunWith(RobolectricTestRunner.class)
public class EbookActivitySiteTest {
	@Rule
	public SdCard sdcard = new SdCard();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Serves from the temporary folder; with the account given, u1 and p1 sign in and any other
	 * password is refused.
	 */
	private SiteServer site;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		site = new SiteServer(tmp.getRoot(), "u1 p1");
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		Global.user = Global.uid = Global.passwd = Global.run_id = "";
		// Domain, home URL and the book being read are cleared too, so no test starts from another
		// test's login.
		Global.dimain = Global.dimainUrl = Global.homeUrl = Global.readingBook = "";
		Global.isNetNote = false;
		EbookActivity.isLogin = false;
	}

	@After
	public void tearDown() {
		site.stop();
	}

	private void saveSettings(String user, String passwd) {
		// These are the keys the launcher signs in with at start; database "db" reappears in every
		// site URL the tests check.
		prefs.edit().putString("user", user).putString("passwd", passwd).putString("dimain", site.domain())
				.putString("database", "db").commit();
	}

	private EbookActivity signIn() throws Exception {
		saveSettings("u1", "p1");
		EbookActivity activity = (EbookActivity) StartAppTest.startLauncher();
		// Waits up to 100 rounds of settle(100) for EbookActivity.isLogin to turn true, and fails
		// if it never does.
		for (int i = 0; i < 100 && !EbookActivity.isLogin; i++) {
			StartAppTest.settle(100);
		}
		assertTrue(EbookActivity.isLogin);
		return activity;
	}

	private static WebView web(Activity activity) {
		return (WebView) activity.findViewById(R.id.web);
	}

	private static EbookActivity.JsToJava notes(Activity activity) {
		// The JavaScript interface registered on the shelf's WebView under the name notes.
		return (EbookActivity.JsToJava) shadowOf(web(activity)).getJavascriptInterface("notes");
	}

	private static void waitForToast(String text) throws Exception {
		// The same bounded wait as signIn, for a toast with exactly this text.
		for (int i = 0; i < 100 && !ShadowToast.showedToast(text); i++) {
			StartAppTest.settle(100);
		}
		assertTrue("toast " + text, ShadowToast.showedToast(text));
	}

	/** the login dialog from shelf_setting, filled in and answered with the given button */
	private static void loginDialog(Activity activity, String user, String passwd, String domain, int button) {
		activity.findViewById(R.id.shelf_setting).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.login_username)).setText(user);
		((EditText) dialog.findViewById(R.id.login_pwd)).setText(passwd);
		((EditText) dialog.findViewById(R.id.repeateMode)).setText(domain);
		((EditText) dialog.findViewById(R.id.login_database)).setText("db");
		// The domain is typed into the field with id repeateMode; the tests below use
		// BUTTON_POSITIVE to sign in and BUTTON_NEUTRAL to register.
		dialog.getButton(button).performClick();
	}

	private String stored(String table) throws Exception {
		File f = new File(site.dir, "site/" + table + ".txt");
		// An absent table reads as an empty string.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "GBK") : "";
	}

	/**
	 * Replaces the whole table; each row, with tab-separated fields, ends in a newline.
	 */
	private void store(String table, String... rows) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String row : rows) {
			sb.append(row).append('\n');
		}
		Files.write(new File(site.dir, "site/" + table + ".txt").toPath(), sb.toString().getBytes("GBK"));
	}

	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("GBK"));
		out.close();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "GBK");
	}

	@Test
	public void signInAtStartWithSavedSettings() throws Exception {
		signIn();

		assertTrue(ShadowToast.showedToast("登陆成功"));
		assertEquals("u1", Global.uid);
		// run_id is 32 lowercase hex digits, and homeUrl joins the domain and database "db" into
		// the loadhtml address.
		assertTrue(Global.run_id.matches("[0-9a-f]{32}"));
		assertEquals("http://" + site.domain() + "/cgi-bin/loadhtml?db/TXTCBLMWAP", Global.homeUrl);
		assertEquals("u1", prefs.getString("user", null));
		assertEquals(site.domain(), prefs.getString("dimain", null));
	}

	@Test
	public void loginDialogSignsInWithWhatWasTypedAndSavesIt() throws Exception {
		Activity activity = StartAppTest.startLauncher();
		// With nothing saved, the login at start fails and says so; the later login must bring a
		// new run_id.
		assertTrue(ShadowToast.showedToast("登陆失败，请稍后再试"));
		String first = Global.run_id;

		loginDialog(activity, "u1", "p1", site.domain(), AlertDialog.BUTTON_POSITIVE);
		waitForToast("登陆成功");

		assertEquals("u1", Global.uid);
		assertFalse(Global.run_id.equals(first));
		assertEquals("u1", prefs.getString("user", null));
		assertEquals("p1", prefs.getString("passwd", null));
		assertEquals(site.domain(), prefs.getString("dimain", null));
		assertEquals("db", prefs.getString("database", null));
	}

	@Test
	public void wrongPasswordClearsTheLoginAndEmptyDomainIsRefused() throws Exception {
		Activity activity = signIn();

		loginDialog(activity, "u1", "wrong", site.domain(), AlertDialog.BUTTON_POSITIVE);
		waitForToast("用户名或密码有错误，请检查后再登陆");
		// A refused login clears the user, uid and password held in Global, and the login flag.
		assertEquals("", Global.user);
		assertEquals("", Global.uid);
		assertEquals("", Global.passwd);
		assertFalse(EbookActivity.isLogin);
		// the saved settings are those of the last good login
		assertEquals("p1", prefs.getString("passwd", null));

		// With both the saved and the typed domain empty, the login is refused with "域名错误" and no
		// login happens.
		prefs.edit().putString("dimain", "").commit();
		loginDialog(activity, "u1", "p1", "", AlertDialog.BUTTON_POSITIVE);
		StartAppTest.settle(300);
		assertEquals("域名错误", ShadowToast.getTextOfLatestToast());
		assertFalse(EbookActivity.isLogin);
	}

	@Test
	public void registerLoadsTheRegistrationPage() throws Exception {
		prefs.edit().putString("database", "db").commit();
		Activity activity = StartAppTest.startLauncher();

		// NEUTRAL with empty fields loads the registration page as user nobody with 0, under the
		// saved database.
		loginDialog(activity, "", "", site.domain(), AlertDialog.BUTTON_NEUTRAL);
		StartAppTest.settle(200);

		assertEquals("http://" + site.domain() + "/cgi-bin/loadhtml?db/TXTREGISTER+nobody+0", web(activity).getUrl());
	}

	@Test
	public void homeNeedsALoginThenLoadsTheSitesHomePage() throws Exception {
		Activity activity = StartAppTest.startLauncher();
		activity.findViewById(R.id.shelf_home).performClick();
		// This toast uses a custom view, so its text is read from the view's first child; the
		// shelf page stays loaded.
		TextView text = (TextView) ((android.view.ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
		assertEquals("请先登陆", text.getText().toString());
		assertEquals("file:///android_asset/shelf1.html", web(activity).getUrl());

		saveSettings("u1", "p1");
		activity.findViewById(R.id.shelf_setting).performClick();
		// OK with untouched fields signs in with the saved settings.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("登陆成功");
		activity.findViewById(R.id.shelf_home).performClick();

		// Once signed in, home loads homeUrl with the user and run_id appended.
		assertEquals(Global.homeUrl + "+u1+" + Global.run_id, web(activity).getUrl());
	}

	@Test
	public void linksOfTheAppAndItsSiteStayInTheViewOthersOpenTheBrowser() throws Exception {
		EbookActivity activity = signIn();
		WebView web = web(activity);
		android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
		String page = "http://" + site.domain() + "/cgi-bin/loadhtml?db/TXTWORKVIEW3+u1+" + Global.run_id;
		// true for every URL: pages of the site and of the app's assets are loaded into this
		// WebView, and no activity starts.
		assertTrue(client.shouldOverrideUrlLoading(web, page));
		assertEquals(page, web.getUrl());
		assertTrue(client.shouldOverrideUrlLoading(web, "file:///android_asset/shelf1.html"));
		assertEquals("file:///android_asset/shelf1.html", web.getUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Any other host goes to an ACTION_VIEW Intent, and the WebView keeps its page.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://news.example/today.html"));
		assertEquals("file:///android_asset/shelf1.html", web.getUrl());
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://news.example/today.html", browser.getDataString());
	}

	@Test
	public void bookRequestIsRefusedAndTheRowStays() throws Exception {
		final EbookActivity activity = signIn();
		final EbookActivity.JsToJava notes = notes(activity);
		// the page calls the interface on the WebView's own thread
		Thread page = new Thread() {
			public void run() {
				notes.setBookId("900", "一本书");
			}
		};
		page.start();
		page.join();
		StartAppTest.settle(200);

		// The refusal leaves the books row in place, marked recorded with dir yes and an empty
		// license, and starts neither a service nor an activity.
		assertEquals("授权验证失败，请重新验证", ShadowToast.getTextOfLatestToast());
		Database db = new Database(activity);
		db.open();
		Cursor c = db.rawQuery("select flag,dir,license from books where bookid=?", new String[] { "900" });
		assertTrue(c.moveToFirst());
		assertEquals("recorded", c.getString(0));
		assertEquals("yes", c.getString(1));
		assertEquals("", c.getString(2));
		c.close();
		assertNull(shadowOf(activity.getApplication()).getNextStartedService());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Asking again for book 900 is answered from the existing row; a blank name for the new id
		// 901 gets "服务器未就绪".
		notes.setBookId("900", "一本书");
		StartAppTest.settle(100);
		assertEquals("书籍已经存在！", ShadowToast.getTextOfLatestToast());
		notes.setBookId("901", " ");
		StartAppTest.settle(100);
		assertEquals("服务器未就绪", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateCheckAfterLoginOffersANewVersionOnly() throws Exception {
		write(new File(site.dir, "ebook/update.xml"), "<?xml version=\"1.0\" encoding=\"gbk\"?><info><version>2.0</version>"
				+ "<url>http://" + site.domain() + "/ebook/e.apk</url><description>新版本说明</description></info>");
		EbookActivity activity = signIn();
		AlertDialog dialog = null;
		// ProgressDialog is an AlertDialog, so the wait skips it until a different dialog is the
		// latest.
		for (int i = 0; i < 50 && (dialog == null || dialog instanceof ProgressDialog); i++) {
			StartAppTest.settle(100);
			dialog = ShadowAlertDialog.getLatestAlertDialog();
		}
		// Version 2.0 is offered, with the description from update.xml as the message.
		assertEquals("版本升级", shadowOf(dialog).getTitle());
		assertEquals("新版本说明", shadowOf(dialog).getMessage());
		dialog.dismiss();

		write(new File(site.dir, "ebook/update.xml"), "<info><version>1.0</version><description>同一版本</description></info>");
		// Run by hand: version 1.0 is not offered, so the dismissed dialog stays the latest one.
		activity.new CheckVersionTask().run();
		StartAppTest.settle(200);
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void minuteTaskUploadsQueuedPagesAndShowsTheNewsBadge() throws Exception {
		File picture = sdcard.file("Ebook/pic.png");
		write(picture, "png");
		File page = sdcard.file("Ebook/book/12/3.npd");
		// Page 12/3 has a queued text line with a local picture, a line already flagged u9, and a
		// queued link to a local file.
		write(page, "<flag>unupload</flag><text>see file://" + picture + " pic</text>\n"
				+ "<flag>u9</flag><line><1 2> <3 4> </line><size>3</size><color>-65536</color>\n"
				+ "<flag>unupload</flag><link>[1.0,2.0,3.0,4.0]<type>0</type><content>file:///sdcard/a.html</content></link>\n");
		write(sdcard.file("Ebook/book/7/1.npd"), "<flag>unupload</flag><line><1 2> <3 4> </line>\n");
		String book = Global.bookpaths;
		// The queue lists pages by path without extension: 12/3; 12/4, which has no file; and 7/1,
		// from the book being read.
		write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "unupload.txt"),
				book + "12/3\n" + book + "12/4\n" + book + "7/1\n");
		Global.readingBook = book + "7";
		// The stored news count starts at 0; the one row on the site raises it to 1.
		prefs.edit().putInt("news", 0).commit();

		// the task runs at once after the login, then every minute
		EbookActivity activity = signIn();
		View badge = activity.findViewById(R.id.shelf_news);
		for (int i = 0; i < 100 && badge.getVisibility() != View.VISIBLE; i++) {
			StartAppTest.settle(100);
		}

		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals(1, prefs.getInt("news", 0));
		String row = stored("book_remark");
		// The page goes up as one row, docno 1, keyed 12_3 and sent by u1, with the picture
		// replaced by its attachment path and the u9 line included.
		assertTrue(row, row.startsWith("docno=1\tuser=u1\tc1=12_3\tc3=u1\tc1d=note\t"));
		assertTrue(row, row.contains("c2=<text>see /attachment/1.png pic</text><line><1 2> <3 4> </line>"));
		assertEquals("png", read(new File(site.dir, "attachment/1.png")));
		// After the upload, the unupload flags on the page become u1.
		assertTrue(read(page).startsWith("<flag>u1</flag><text>see file://"));
		// the link to a local page, whose address ends its line, is sent and kept too
		assertTrue(row, row.contains("<color>-65536</color><link>[1.0,2.0,3.0,4.0]<type>0</type><content>file:///sdcard/a.html</content></link>"));
		assertTrue(read(page), read(page).endsWith("</line><size>3</size><color>-65536</color>\n"
				+ "<flag>u1</flag><link>[1.0,2.0,3.0,4.0]<type>0</type><content>file:///sdcard/a.html</content></link>\n"));
		// 12/3 and 12/4 leave the queue; 7/1, from the book being read, stays.
		assertEquals(book + "7/1\n", read(new File(activity.getFilesDir(), "unupload.txt")));

		// the news list is loaded once, then home is home again
		activity.findViewById(R.id.shelf_home).performClick();
		assertTrue(web(activity).getUrl(), web(activity).getUrl().endsWith("/sqlinhtml+TXTSNSNETNEW+0+15+1+1+all+u1+" + Global.run_id + "+new:0"));
		assertEquals(View.GONE, badge.getVisibility());

		// the next minutes: one more note shows the badge once, and only once
		activity.msgTimer.cancel();
		// With the timer cancelled, the task runs only when called here; a second row, by u2,
		// counts as news, bringing the badge back and news to 2.
		Files.write(new File(site.dir, "site/book_remark.txt").toPath(), (row + "docno=2\tuser=u2\tc1=notepad\tc2=x\n").getBytes("GBK"));
		activity.msgTimerTask.run();
		StartAppTest.settle(100);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals(2, prefs.getInt("news", 0));
		activity.findViewById(R.id.shelf_home).performClick();
		activity.msgTimerTask.run();
		StartAppTest.settle(100);
		// With no new row since home was visited, the badge stays hidden.
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void noteDownloadStoresNotepadRowsAndMergesPages() throws Exception {
		// Three rows: a notepad note, a page note by u2 on 12_3, and a draft by u3 that the
		// c1d:note filter leaves out.
		store("book_remark", "docno=1\tuser=u2\tc1=notepad\tc1d=note\tc2=早读笔记",
				"docno=2\tuser=u2\tc1=12_3\tc1d=note\tc2=<line><5 6> <7 8> </line><size>3</size><color>-1</color>",
				"docno=3\tuser=u3\tc1=12_3\tc1d=draft\tc2=<line><0 0> <1 1> </line><size>2</size><color>-1</color>");
		File page = sdcard.file("Ebook/book/12/3.npd");
		write(page, "<flag>u1</flag><line><1 1> <2 2> </line>\n<flag>u2</flag><line><9 9> <9 9> </line>\n");
		Activity activity = signIn();

		notes(activity).download("c1d:note");
		// download("c1d:note") took only rows marked note: the notepad row goes into the notepad
		// table and the page row is merged into its page file.
		waitForToast("下载笔记成功");

		Database db = new Database(activity);
		db.open();
		// the database is kept by a static handle, so rows of other tests may be there
		Cursor c = db.rawQuery("select title from notepad where content=?", new String[] { "早读笔记" });
		assertEquals(1, c.getCount());
		c.close();
		// u2's lines replaced, others kept; no blank line, as the upload reads a page up to its first blank line
		String merged = "<flag>u1</flag><line><1 1> <2 2> </line>\n"
				+ "<flag>u2</flag><line><5 6> <7 8> </line><size>3</size><color>-1</color>";
		assertEquals(merged, read(page));

		// downLoad fetches docno 3 for page 12/3 as u3 and appends its line after a newline,
		// ending with one.
		notes(activity).downLoad("/cgi-bin/detail?3+db/book_remark", "12", "3", "", "u3");
		waitForToast("下载成功");
		assertEquals(merged + "\n<flag>u3</flag><line><0 0> <1 1> </line><size>2</size><color>-1</color>\n", read(page));
	}

	@Test
	public void downloadingOnePagesNotesReplacesThatUsersLinesOnly() throws Exception {
		String text = "<text><10 10> note </text><size>20.0</size><color>-65536.0</color>";
		store("book_remark", "docno=1\tuser=u3\tc1=12_5\tc1d=note\tc2=" + text + "<line><0 0> <1 1> </line><size>2</size><color>-1</color>");
		File page = sdcard.file("Ebook/book/12/5.npd");
		String u1 = "<flag>u1</flag><line><1 1> <2 2> </line>\n", u2 = "<flag>u2</flag><line><3 3> <4 4> </line>\n";
		write(page, u1 + "<flag>u3</flag><line><8 8> <9 9> </line>\n" + u2);
		Activity activity = signIn();

		notes(activity).downLoad("/cgi-bin/detail?1+db/book_remark", "12", "5", "", "u3");
		waitForToast("下载成功");
		// u3's old line is gone; the downloaded text and line follow u1 and u2, kept in their
		// order, as two lines each flagged u3.
		assertEquals(u1 + u2 + "<flag>u3</flag>" + text + "\n<flag>u3</flag><line><0 0> <1 1> </line><size>2</size><color>-1</color>\n", read(page));
	}

	@Test
	public void checkNoteOpensTheReaderOnThatPageWithTheDownloadedNotes() throws Exception {
		store("book_remark", "docno=1\tuser=u2\tc1=12_3\tc1d=note\tc2=<line><5 6> <7 8> </line><size>3</size><color>-1</color>");
		File book = sdcard.file("Ebook/book/12/12.ifhb");
		write(book, "ifhb");
		EbookActivity activity = signIn();
		Database db = new Database(activity);
		db.open();
		// A downloaded book 12 with 8 pages starting at 1, so the reader can be opened on it.
		db.execSQL("insert into books(bookname,bookid,url,dir,startpage,totalpage,pageurl,flag,freekey) values(?,?,?,?,?,?,?,?,?)",
				new String[] { "12.ifhb", "12", book.getPath(), book.getParent(), "1", "8", book.getParent() + "/0.gif", "downloaded", "k" });

		notes(activity).checkNote("/cgi-bin/detail?1+db/book_remark", "12", "3");
		Intent intent = null;
		for (int i = 0; i < 50 && intent == null; i++) {
			StartAppTest.settle(100);
			intent = shadowOf(activity).getNextStartedActivity();
		}

		assertEquals(ReadActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("12", intent.getStringExtra("book_id"));
		assertEquals(book.getPath(), intent.getStringExtra("book_name"));
		assertEquals(1, intent.getIntExtra("page", -1));
		assertEquals(8, intent.getIntExtra("total", -1));
		// The preference named by the book id is set to 2 when opening page 3.
		assertEquals(2, prefs.getInt("12", -1));
		assertTrue(Global.isNetNote);
		// the reader reads the downloaded notes in place of the page file
		MyImageView view = new MyImageView(activity, 100, 100, 3);
		assertTrue(NoteUtils.readNotes(view, book.getParent(), 3));
		// The one downloaded line becomes one entry in the view's stack.
		assertEquals(1, view.mStack.size());
	}

	@Test
	public void webViewDownloadSavesTheFileUnderEbook() throws Exception {
		write(new File(site.dir, "files/notes.txt"), "the notes");
		// External storage is reported mounted, since the download is saved under Ebook there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity activity = StartAppTest.startLauncher();
		android.webkit.DownloadListener listener = shadowOf(web(activity)).getDownloadListener();
		String url = "http://" + site.domain() + "/files/notes.txt";

		listener.onDownloadStart(url, "", "", "text/plain", 8);
		// The last path segment names the saved file.
		waitForToast("已保存到SD卡。");
		File saved = sdcard.file("Ebook/notes.txt");
		assertEquals("the notes", read(saved));

		// a file already there is kept as it is
		write(saved, "local");
		ShadowToast.reset();
		listener.onDownloadStart(url, "", "", "text/plain", 8);
		// The toast still reports the file as saved.
		waitForToast("已保存到SD卡。");
		assertEquals("local", read(saved));

		listener.onDownloadStart("http://" + site.domain() + "/files/none.txt", "", "", "text/plain", 0);
		// A missing file gives the connection error and saves nothing.
		waitForToast("连接错误！请稍后再试！");
		assertFalse(sdcard.file("Ebook/none.txt").exists());

		// a name sent with its folder encoded is saved under its own name
		write(new File(site.dir, "files/books/list.txt"), "the list");
		ShadowToast.reset();
		listener.onDownloadStart("http://" + site.domain() + "/files/books%2Flist.txt", "", "", "text/plain", 8);
		waitForToast("已保存到SD卡。");
		assertEquals("the list", read(sdcard.file("Ebook/list.txt")));
	}
}
