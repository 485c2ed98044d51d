/*
 * Drives the shelf activity under Robolectric against a card folder. Each test lays out books and
 * files through the SdCard rule and starts the launcher through StartAppTest. It then calls the
 * WebView's "notes" bridge, clicks title-bar controls and menu items, answers dialogs and delivers
 * activity results. Finally it checks started intents, toasts, loaded URLs and the files left on
 * the card. Helpers build .ifhb books with IfhbBook, write GBK text and PNG files, and list the
 * shelf as sorted strings. The static database handle, Global login fields and
 * EbookActivity.isLogin are reset before every test, so one test's login or open database cannot
 * leak into the next.
 */
package com.cn.vellarex.ebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cn.vellarex.ebook.database.DatabaseHelper;
import com.cn.vellarex.ebook.download.DownloadActivity;
import com.cn.vellarex.ebook.file.BrowserfilesActivity;
import com.cn.vellarex.ebook.file.FileDialog;
import com.cn.vellarex.ebook.hotspot.MainActivity;
import com.cn.vellarex.ebook.notebook.NoteBookActivity;
import com.cn.vellarex.ebook.read.ReadActivity;
import com.cn.vellarex.ebook.setting.SettingActivity;
import com.cn.vellarex.ebook.utils.DeviceUuidFactory;

/** The shelf (EbookActivity) as the user runs it: first start, the shelf page's calls on "notes", the menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EbookActivityTest {
	/**
	 * Gives every test its own card root; relative paths such as "Ebook/book/1" resolve under it.
	 * cover() builds paths from Global.bookpaths, and the tests check both kinds of path for the
	 * same book.
	 */
	@Rule
	public SdCard sdcard = new SdCard();

	/**
	 * Each test book is built with this key and paired with its path in key.key. The read intent
	 * must hand the same value back as "freekey".
	 */
	private static final String KEY = "shelf-key-1";
	// the header fields the shelf reads from an .ifhb's first bytes
	private static final String HEADER = "<startpage>3</startpage><totalpage>9</totalpage>";

	@Before
	public void reset() {
		DatabaseHelper.closeDB(); // the handle is static: open this test's database
		// Starts every test logged out, which the download icon and the network test rely on.
		Global.uid = "";
		Global.user = "";
		EbookActivity.isLogin = false;
	}

	/** an .ifhb book in Ebook/book/ID with its key.key line */
	private File book(String id) throws Exception {
		// Each book sits in a folder named by its id. For example, id "1" gives
		// Ebook/book/1/b1.ifhb, shelf name "b1", book_id "1" and cover Ebook/book/1/0.gif.
		File file = sdcard.file("Ebook/book/" + id + "/b" + id + ".ifhb");
		file.getParentFile().mkdirs();
		// Page "0" holds the GIF that becomes the cover; page "1" is ordinary content.
		new IfhbBook("2.0", KEY, HEADER).page("0", IfhbBook.GIF).page("1", "<p>1</p>").write(file);
		// Opened in append mode, so repeated book() calls leave one "path:key" line per book in
		// key.key.
		FileOutputStream keys = new FileOutputStream(sdcard.file("Ebook/book/key.key"), true);
		keys.write((file.getPath() + ":" + KEY + "\n").getBytes());
		keys.close();
		return file;
	}

	private File file(String path, String text) throws Exception {
		File file = sdcard.file(path);
		file.getParentFile().mkdirs();
		// Text is stored as GBK bytes, the same encoding the draft test writes.
		Files.write(file.toPath(), text.getBytes("GBK"));
		return file;
	}

	private static void png(File file, int w, int h) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// Writes a blank ARGB bitmap of the given size as a full-quality PNG, used as an oversized
		// cover for the optimize menu.
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static Bitmap decode(String path) throws Exception {
		// Decodes from bytes just read off disk, so the check sees what the file holds at that
		// moment.
		byte[] data = Files.readAllBytes(new File(path).toPath());
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	private static WebView web(Activity a) {
		return (WebView) a.findViewById(R.id.web);
	}

	private static EbookActivity.JsToJava notes(Activity a) {
		// Fetches the object registered on the WebView under "notes", so the tests call the bridge
		// directly instead of through page script.
		return (EbookActivity.JsToJava) shadowOf(web(a)).getJavascriptInterface("notes");
	}

	/**
	 * Builds one "bookname pageurl" string per row and sorts them, so assertions do not depend on
	 * database row order.
	 */
	private static List<String> names(JSONArray books) throws Exception {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < books.length(); i++) {
			names.add(books.getJSONObject(i).getString("bookname") + " " + books.getJSONObject(i).getString("pageurl"));
		}
		java.util.Collections.sort(names);
		return names;
	}

	private static String cover(String id) {
		// Tests name a book to the bridge by this path: 0.gif inside the book's numbered folder.
		return Global.bookpaths + id + "/0.gif";
	}

	@Test
	public void firstStartRegistersTheBooksOnceAndShowsTheShelf() throws Exception {
		book("1");
		// An HTML book has no page 0, so its cover is a copy of the default.png asset, as checked
		// below.
		file("Ebook/book/2/a.html", "<p>书</p>");
		Activity a = StartAppTest.startLauncher();

		// On first start, ParseData.jar must be copied from the assets onto the card byte for
		// byte.
		assertArrayEquals(RuntimeEnvironment.getApplication().getAssets().open("ParseData.jar").readAllBytes(),
				Files.readAllBytes(sdcard.file("Ebook/book/ParseData.jar").toPath()));
		List<String> shelf = List.of("a.html " + cover("2"), "b1 " + cover("1"));
		assertEquals(shelf, names(notes(a).getImages()));
		// The cover taken from the .ifhb is scaled to 120 by 160.
		Bitmap cover = decode(cover("1"));
		assertEquals(120, cover.getWidth());
		assertEquals(160, cover.getHeight());
		assertArrayEquals(RuntimeEnvironment.getApplication().getAssets().open("default.png").readAllBytes(),
				Files.readAllBytes(new File(cover("2")).toPath()));
		assertEquals("file:///android_asset/shelf1.html", web(a).getUrl());

		// A book added after the first start does not appear on a second launch, showing that
		// books are registered only once.
		book("3");
		a = StartAppTest.startLauncher();
		assertEquals(shelf, names(notes(a).getImages()));
	}

	@Test
	public void firstStartDropsABookWhoseCoverIsNoImage() throws Exception {
		// Page 0 here is text rather than an image. key.key is opened without append, so it holds
		// only this book's line.
		File bad = sdcard.file("Ebook/book/4/b.ifhb");
		bad.getParentFile().mkdirs();
		new IfhbBook("2.0", KEY, HEADER).page("0", "not an image").write(bad);
		FileOutputStream keys = new FileOutputStream(sdcard.file("Ebook/book/key.key"));
		keys.write((bad.getPath() + ":" + KEY + "\n").getBytes());
		keys.close();
		Activity a = StartAppTest.startLauncher();

		assertEquals(0, notes(a).getImages().length());
		// The whole numbered folder is removed, not just the book file.
		assertFalse(bad.getParentFile().exists());
	}

	@Test
	public void shelfPageAssetsCallTheNotesInterface() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Both shelf pages include the same script, so checking that one script covers the bridge
		// calls and icon names for both pages.
		String script = new String(app.getAssets().open("shelf.js").readAllBytes(), "UTF-8");
		for (String page : new String[] { "shelf.html", "shelf1.html" }) {
			assertTrue(new String(app.getAssets().open(page).readAllBytes(), "UTF-8").contains("src=\"shelf.js\""));
		}
		for (String call : new String[] { "notes.getImages()", "notes.getSrc(src)", "notes.deleteFiles(src)",
				"notes.stopRecord()", "function highlight(keyword)" }) {
			assertTrue(call, script.contains(call));
		}
		for (String icon : new String[] { "notepad.png", "resource.png", "download.png", "download_manager.jpg",
				"wifi.jpg", "recorder.png" }) {
			assertTrue(icon, script.contains("\"" + icon + "\""));
			// Each icon the script names must decode from the assets to an image wider than zero.
			assertTrue(icon, BitmapFactory.decodeStream(app.getAssets().open(icon)).getWidth() > 0);
		}
	}

	@Test
	public void tappingACoverOpensTheBook() throws Exception {
		File ifhb = book("1");
		File html = file("Ebook/book/2/a.html", "<p>书</p>");
		file("Ebook/book/5/a.xhtml", "<p>书</p>");
		Activity a = StartAppTest.startLauncher();

		// The .ifhb cover starts ReadActivity. It passes start page 3 and total 9 parsed from
		// HEADER, folder id "1", and the key found in key.key.
		notes(a).getSrc(cover("1"));
		Intent read = shadowOf(a).getNextStartedActivity();
		assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
		assertEquals(ifhb.getPath(), read.getStringExtra("book_name"));
		assertEquals(3, read.getIntExtra("page", 0));
		assertEquals(9, read.getIntExtra("total", 0));
		assertEquals("1", read.getStringExtra("book_id"));
		assertEquals(KEY, read.getStringExtra("freekey"));

		notes(a).getSrc(cover("2"));
		assertEquals("file://" + html.getPath(), web(a).getUrl());

		// A folder holding only .xhtml and a folder with no book at all both end in the
		// wrong-format toast.
		notes(a).getSrc(cover("5"));
		StartAppTest.settle(0);
		assertEquals("不正确的书籍格式！", ShadowToast.getTextOfLatestToast());
		notes(a).getSrc(cover("9"));
		StartAppTest.settle(0);
		assertEquals("不正确的书籍格式！", ShadowToast.getTextOfLatestToast());
		// Once the book file is gone but its shelf row remains, tapping it shows the missing-book
		// toast and starts nothing.
		ifhb.delete();
		notes(a).getSrc(cover("1"));
		assertEquals("书籍不存在，请检查SD状态！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void shelfIconsOpenTheirScreens() throws Exception {
		// Only the .mp3 is listed by the recorder dialog; c.txt is left out, which is why the
		// count below is 1.
		file("Ebook/Recorder/a.mp3", "a");
		file("Ebook/Recorder/c.txt", "c");
		Activity a = StartAppTest.startLauncher();
		EbookActivity.JsToJava notes = notes(a);

		notes.getSrc("notepad.png");
		assertEquals(NoteBookActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		notes.getSrc("resource.png");
		Intent browse = shadowOf(a).getNextStartedActivity();
		assertEquals(BrowserfilesActivity.class.getName(), browse.getComponent().getClassName());
		// The resource browser opens at the card's Ebook folder.
		assertEquals(sdcard.file("Ebook").getPath(), browse.getStringExtra("path"));
		notes.getSrc("download_manager.jpg");
		assertEquals(DownloadActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		notes.getSrc("wifi.jpg");
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		notes.getSrc("recorder.png");
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("语音文件", shadowOf(list).getTitle().toString());
		assertEquals(1, list.getListView().getCount());
		assertEquals("a.mp3", list.getListView().getItemAtPosition(0).toString());

		// While logged out, the download icon shows a custom-view toast whose first child holds
		// the login prompt.
		notes.getSrc("download.png");
		LinearLayout toast = (LinearLayout) ShadowToast.getLatestToast().getView();
		assertEquals("请先登陆", ((TextView) toast.getChildAt(0)).getText().toString());
		Global.uid = "u1";
		Global.run_id = "r1";
		Global.homeUrl = "http://127.0.0.1:9/home";
		Global.dimainUrl = "http://127.0.0.1:9";
		Global.database = "db";
		notes.getSrc("download.png");
		assertEquals("http://127.0.0.1:9/cgi-bin/loadhtml?db/TXTWORKVIEW3+u1+r1", web(a).getUrl());
	}

	@Test
	public void searchHighlightsOnTheShelfOnly() throws Exception {
		Activity a = StartAppTest.startLauncher();
		EditText input = (EditText) a.findViewById(R.id.shelf_input);
		// on Robolectric's 320 dp screen every title-bar control shows whole, and a title fits in the field
		View bar = a.findViewById(R.id.titlebar);
		for (int id : new int[] { R.id.shelf_home, R.id.shelf_task, R.id.shelf_input, R.id.shelf_search,
				R.id.shelf_refresh, R.id.shelf_setting }) {
			int[] at = new int[2];
			a.findViewById(id).getLocationInWindow(at);
			assertTrue(at[0] >= 0 && at[0] + a.findViewById(id).getWidth() <= bar.getWidth());
		}
		assertTrue(input.getWidth() > bar.getWidth() / 2);

		// The keyword is trimmed, then its quote and backslash are escaped for the JavaScript
		// string. So space, 数, quote, 学, backslash, space becomes 数\'学\\ inside highlight('...'),
		// and the field is emptied afterwards.
		input.setText(" 数'学\\ ");
		a.findViewById(R.id.shelf_search).performClick();
		assertEquals("javascript:highlight('数\\'学\\\\')", web(a).getUrl());
		assertEquals("", input.getText().toString());

		// Away from the shelf page, search is refused with a toast and the URL is left alone, but
		// the field is still emptied.
		web(a).loadUrl("http://127.0.0.1:9/page");
		input.setText("数");
		a.findViewById(R.id.shelf_search).performClick();
		assertEquals("请切换到书架搜索！", ShadowToast.getTextOfLatestToast());
		assertEquals("http://127.0.0.1:9/page", web(a).getUrl());
		assertEquals("", input.getText().toString());
	}

	@Test
	public void deletingABookAsksThenDropsRowFolderAndKey() throws Exception {
		book("1");
		File other = book("12");
		Activity a = StartAppTest.startLauncher();
		// Records the reload count first, because startup may already have reloaded the page.
		int reloads = shadowOf(web(a)).getReloadInvocations();

		// Deleting only asks first; nothing is removed until the positive button is pressed.
		notes(a).deleteFiles(cover("1"));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否删除此本书籍？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartAppTest.settle(0);

		// Only book 1's row, folder and key.key line go. Book 12's folder name also starts with
		// "1", so keeping its line shows the match is not a bare path prefix.
		assertEquals(List.of("b12 " + cover("12")), names(notes(a).getImages()));
		assertFalse(sdcard.file("Ebook/book/1").exists());
		assertEquals(other.getPath() + ":" + KEY + "\n",
				new String(Files.readAllBytes(sdcard.file("Ebook/book/key.key").toPath())));
		// The page is reloaded exactly once to show the shorter list.
		assertEquals(reloads + 1, shadowOf(web(a)).getReloadInvocations());

		// A path that climbs out of the book folder, and one outside it entirely, raise no new
		// dialog.
		notes(a).deleteFiles(Global.bookpaths + "../x/0.gif");
		notes(a).deleteFiles("/tmp/0.gif");
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void menuImportsALocalBook() throws Exception {
		// This book is keyed with the device's UUID instead of KEY, and has no key.key line.
		File picked = sdcard.file("Download/7/b.ifhb");
		picked.getParentFile().mkdirs();
		String device = new DeviceUuidFactory(RuntimeEnvironment.getApplication()).getDeviceUuid();
		new IfhbBook("2.0", device, HEADER).page("0", IfhbBook.GIF).write(picked);
		Activity a = StartAppTest.startLauncher();

		// The local import asks BrowserfilesActivity for a result, flagged "local" and rooted at
		// the card.
		shadowOf(a).clickMenuItem(R.id.local);
		Intent browse = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(BrowserfilesActivity.class.getName(), browse.getComponent().getClassName());
		assertEquals("local", browse.getStringExtra("flag"));
		assertEquals(sdcard.ROOT.getPath(), browse.getStringExtra("path"));
		shadowOf(a).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("path", picked.getPath()));
		StartAppTest.settle(1000);
		// The imported book stays where it was picked, its cover is written beside it as 0.gif,
		// and the shelf page is loaded again.
		assertEquals(List.of("b " + sdcard.file("Download/7/0.gif").getPath()), names(notes(a).getImages()));
		assertEquals("file:///android_asset/shelf1.html", web(a).getUrl());

		// A picked file that is not a book gives the open-failed toast and leaves the shelf at one
		// book.
		File text = file("notes/readme.txt", "text");
		shadowOf(a).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("path", text.getPath()));
		StartAppTest.settle(500);
		assertEquals("打开书籍失败！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, notes(a).getImages().length());
	}

	@Test
	public void menuImportsNumberedBooksFromAFolderThatIsNotNumbered() throws Exception {
		String device = new DeviceUuidFactory(RuntimeEnvironment.getApplication()).getDeviceUuid();
		// The folder name is not a number, so the ids 7 and 8 can only come from the part of each
		// file name before the underscore.
		File[] picked = { sdcard.file("Download/imports/7_b.ifhb"), sdcard.file("Download/imports/8_c.ifhb") };
		picked[0].getParentFile().mkdirs();
		Activity a = StartAppTest.startLauncher();
		shadowOf(a).clickMenuItem(R.id.local);
		Intent browse = shadowOf(a).getNextStartedActivityForResult().intent;

		for (File book : picked) {
			// Each file is written just before its result is delivered, and the settle between
			// imports lets one finish before the next starts.
			new IfhbBook("2.0", device, HEADER).page("0", IfhbBook.GIF).write(book);
			shadowOf(a).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("path", book.getPath()));
			StartAppTest.settle(1000);
		}
		assertFalse(ShadowToast.showedToast("打开书籍失败！"));
		assertEquals("[\"7\",\"8\"]", notes(a).getBookids().toString());
	}

	@Test
	public void menuOptimizesCoversAndOpensSettings() throws Exception {
		file("Ebook/book/2/a.html", "<p>书</p>");
		// A 240 by 320 cover for the HTML book, which optimize must shrink to 120 by 160.
		png(new File(Global.bookpaths + "2/0.gif"), 240, 320);
		Activity a = StartAppTest.startLauncher();

		shadowOf(a).clickMenuItem(R.id.optimize);
		StartAppTest.settle(1000);
		Bitmap cover = decode(cover("2"));
		assertEquals(120, cover.getWidth());
		assertEquals(160, cover.getHeight());

		shadowOf(a).clickMenuItem(R.id.setting);
		assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void draftIsKeptReturnedAndDropped() throws Exception {
		Activity a = StartAppTest.startLauncher();
		// Places an old draft in private storage as GBK bytes in temp1.txt; getHtml("1") must
		// return it.
		FileOutputStream out = a.openFileOutput("temp1.txt", Context.MODE_PRIVATE);
		out.write("<p>旧稿</p>".getBytes("GBK"));
		out.close();
		EbookActivity.JsToJava notes = notes(a);

		assertEquals("<p>旧稿</p>", notes.getHtml("1"));
		notes.saveHtml("<p>新稿</p>");
		assertEquals("<p>新稿</p>", notes.getHtml("1"));
		// Dropping the draft empties what getHtml returns and deletes the file.
		notes.deleteHtml("1");
		assertEquals("", notes.getHtml("1"));
		assertFalse(a.getFileStreamPath("temp1.txt").exists());
		((Timer) ReflectionHelpers.getField(a, "updateFile")).cancel(); // it would go on saving into later tests
	}

	@Test
	public void eachMinuteSavesTheDraftForTheNextStart() throws Exception {
		Activity a = StartAppTest.startLauncher();
		final EbookActivity.JsToJava notes = notes(a);
		// longer than the 1 KB a read takes, with a character's two GBK bytes across byte 1024
		StringBuilder draft = new StringBuilder("<p>");
		// Stops at 600 characters: 3 for the tag plus 199 appends of 3, so 597 Chinese characters,
		// about 1194 GBK bytes, well past 1024.
		while (draft.length() < 600)
			draft.append("今天的");
		final String second = draft.append("</p>").toString();
		notes.saveHtml("<p>初稿</p>");
		// the timer's minutes, run at once on one thread as the Timer runs them
		((Timer) ReflectionHelpers.getField(a, "updateFile")).cancel();
		// Takes out the task the Timer would run each minute, so the test can run it on demand.
		final Runnable minute = ReflectionHelpers.getField(a, "updateTask");
		// Runs two minutes in turn on one thread: the first saves the short draft, the second
		// saves the long draft set in between.
		Thread timer = new Thread() {
			public void run() {
				minute.run();
				notes.saveHtml(second);
				minute.run();
			}
		};
		timer.setDaemon(true);
		timer.start();
		// The timeout keeps a hung task from blocking the test run.
		timer.join(5000);
		StartAppTest.settle(0);

		// The toast shows the saved long draft. A fresh launch reads it back whole, past the first
		// 1 KB and without splitting the character at byte 1024.
		assertEquals(second, ShadowToast.getTextOfLatestToast());
		assertEquals(second, notes(StartAppTest.startLauncher()).getHtml("1"));
	}

	@Test
	public void fileInputOfAPageGetsTheChosenFile() throws Exception {
		Activity a = StartAppTest.startLauncher();
		// The chrome client is the activity's own class, so each openFileChooser overload can be
		// called directly.
		EbookActivity.MyWebChromeClient chrome = (EbookActivity.MyWebChromeClient) shadowOf(web(a)).getWebChromeClient();
		final List<Uri> got = new ArrayList<Uri>();
		ValueCallback<Uri> page = new ValueCallback<Uri>() {
			public void onReceiveValue(Uri value) {
				got.add(value);
			}
		};

		chrome.openFileChooser(page);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.btn_from_sdcard).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(FileDialog.class.getName(), pick.getComponent().getClassName());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", "/sd/a.jpg"));

		// The photo button asks for content with ACTION_GET_CONTENT, and the returned data Uri
		// reaches the page unchanged.
		chrome.openFileChooser(page, "image/*");
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_from_photo).performClick();
		Intent photo = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, photo.getAction());
		shadowOf(a).receiveResult(photo, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));

		chrome.openFileChooser(page, "", "");
		popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Cancel closes the popup and answers the page with null, so a later chooser can open its
		// popup again.
		popup.getContentView().findViewById(R.id.btn_alt_cancel).performClick();
		assertFalse(popup.isShowing());
		chrome.openFileChooser(page);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		// Exactly one callback per chooser, in the order they were opened.
		assertEquals(Uri.parse("file:///sd/a.jpg"), got.get(0));
		assertEquals(Uri.parse("content://media/1"), got.get(1));
		assertNull(got.get(2));
		assertEquals(3, got.size());
	}

	@Test
	public void lostNetworkClearsTheLoginAndOffersTheShelf() throws Exception {
		Activity a = StartAppTest.startLauncher();
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the connectivity broadcast counts as a lost connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Keeps the latest dialog so the test can show that the first broadcast, while the shelf
		// is showing, opens none.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		Global.uid = "u1";
		EbookActivity.isLogin = true;

		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		StartAppTest.settle(0);
		// Losing the network clears both the uid and the login flag.
		assertEquals("", Global.uid);
		assertFalse(EbookActivity.isLogin);
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

		// Off the shelf, the same broadcast asks to go back, and pressing OK loads shelf1.html.
		web(a).loadUrl("http://127.0.0.1:9/page");
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		StartAppTest.settle(0);
		AlertDialog back = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("无网络连接，将跳转到书架首页！", shadowOf(back).getMessage().toString());
		back.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartAppTest.settle(0);
		assertEquals("file:///android_asset/shelf1.html", web(a).getUrl());
	}
}
