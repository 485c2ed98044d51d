/*
 * Runs DownloadService end to end under Robolectric against a local SiteServer. Each test writes a
 * book into the site folder, seeds a books row, starts the service with an intent, then polls that
 * row's flag while running the main looper so that handler work (toasts, list updates) happens.
 * The static helpers share the server in the static site field, which stopSite clears after every
 * test. Several tests hold the Downloader's monitor to freeze the DownloadThreads at their first
 * progress report, check the state in between, and only then let them go. serve must run before
 * url, ready or paused, because those read site.domain().
 */
package com.cn.vellarex.ebook.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cn.vellarex.ebook.Global;
import com.cn.vellarex.ebook.IfhbBook;
import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.SdCard;
import com.cn.vellarex.ebook.SiteServer;
import com.cn.vellarex.ebook.database.Database;
import com.cn.vellarex.ebook.download.DownloadActivity;
import com.cn.vellarex.ebook.entity.Downloader;
import com.cn.vellarex.ebook.file.FileUtil;
import com.cn.vellarex.ebook.thread.DownloadThread;

/**
 * Download jobs of DownloadService. Each begins behind the licence: a books row flagged "ready" with its
 * licence and freekey, as a granted request leaves it, and the service started as EbookActivity.startService
 * starts it, the book served by the site stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadServiceTest {
	@Rule
	public SdCard sdcard = new SdCard();
	/**
	 * The site's document root; each test gets a new folder, so one test's books are never served
	 * to another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Written into the served book and as the row's freekey; after shelving it must appear in
	 * key.key next to the book's path.
	 */
	public static final String KEY = "device-key-1";
	/**
	 * Its length is how many bytes serve cuts off the served file, and the fileinfo ranges are
	 * checked against that shorter size.
	 */
	public static final String LICENCE = "0123456789abcdef0123456789abcdef";
	/**
	 * Static so the static helpers can reach it; one server serves every book of a test, and it is
	 * nulled after each test.
	 */
	public static SiteServer site;

	@Before
	public void emptyTables() {
		// Both tables are emptied so flag and count see only this test's rows; fileinfo holds each
		// thread's byte range of a download.
		db().execSQL("delete from books", null);
		db().execSQL("delete from fileinfo", null);
	}

	@After
	public void stopSite() {
		if (site != null)
			site.stop();
		// Cleared so the next test's serve builds a new server rooted in that test's own temp
		// folder.
		site = null;
	}

	/**
	 * A 2.3 book at ebook/ID.ifhb on the site, its licence tail cut off as the site sends it; returns the
	 * whole book (with the tail), as it is once its licence is written in. No cover: the book has no page 0.
	 */
	public static byte[] serve(File siteDir, String id, byte[] cover) throws Exception {
		// Only the first call creates the server, so later calls in the same test must pass the
		// same folder or their books are not served.
		if (site == null)
			site = new SiteServer(siteDir);
		File file = new File(siteDir, "ebook/" + id + ".ifhb");
		file.getParentFile().mkdirs();
		// readbook shifts the first 6000 bytes of a page: the start and total pages must lie past them
		char[] filler = new char[7000];
		Arrays.fill(filler, '\n');
		IfhbBook book = new IfhbBook("2.3", KEY, LICENCE);
		if (cover != null)
			book.page("0", cover);
		book.page("1", "<html>page one</html>")
				.page("i", new String(filler) + "<startpage>3</startpage><totalpage>9</totalpage>").write(file);
		byte[] whole = Files.readAllBytes(file.toPath());
		// With the 32-character licence, the served file is 32 bytes shorter than the returned
		// whole.
		Files.write(file.toPath(), Arrays.copyOf(whole, whole.length - LICENCE.length()));
		return whole;
	}

	public static String url(String id) {
		// Needs site set by serve first, or site.domain() throws a NullPointerException.
		return "http://" + site.domain() + "/ebook/" + id + ".ifhb";
	}

	/** the row and the book folder a granted request leaves, then the intent EbookActivity.startService sends */
	public static Intent ready(String id, String licence) {
		// The row holds the bare id as url and "not" as dir; after shelving, the first test finds
		// these replaced by the book's path and folder.
		db().execSQL("insert into books(flag,bookid,url,dir,bookname,license,freekey) values(?,?,?,?,?,?,?)",
				new String[] { "ready", id, id, "not", "语文" + id, licence, KEY });
		// Global.bookpaths is joined to the id with no separator, matching the fileinfo path
		// checked in the first test.
		File dir = new File(Global.bookpaths + id);
		dir.mkdirs();
		Intent intent = DownloadService.getIntent();
		intent.putExtra("isnull", false);
		intent.putExtra("url", url(id));
		intent.putExtra("dir", dir.getAbsolutePath());
		intent.putExtra("bookid", id);
		return intent;
	}

	/**
	 * Opens a new handle on every call; each caller chains one statement or query on it.
	 */
	public static Database db() {
		Database db = new Database(RuntimeEnvironment.getApplication());
		db.open();
		return db;
	}

	public static String flag(String id) {
		Cursor c = db().rawQuery("select flag from books where bookid=?", new String[] { id });
		// Null when no row exists, which lets awaitFlag wait for a row to be deleted.
		String flag = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return flag;
	}

	public static int count(String sql, String... args) {
		Cursor c = db().rawQuery(sql, args);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** runs the main looper until the row's flag is the one given (null: the row is gone), for up to 30 s */
	public static void awaitFlag(String id, String flag) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// String.valueOf turns null into "null", so waiting for null ends once flag(id) also
		// returns null because the row is gone.
		while (!String.valueOf(flag).equals(String.valueOf(flag(id))) && System.currentTimeMillis() < end) {
			// Idling runs the messages the worker threads post, so UI and toast updates keep pace
			// with the row.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Checked once more after the loop, so a timeout fails with the last flag seen.
		assertEquals(flag, flag(id));
	}

	/** hands the service the intents the app's screens started it with, as the system would */
	public static void deliver(ServiceController<DownloadService> service) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + 5000;
		Intent intent;
		// Polls up to 5 s for the first started-service intent, sleeping 20 ms only while none has
		// arrived.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedService();
			Thread.sleep(intent == null ? 20 : 0);
		} while (intent == null && System.currentTimeMillis() < end);
		// Then drains every queued intent at once, each delivered as a start command with startId
		// 2.
		for (; intent != null; intent = shadowOf(app).getNextStartedService()) {
			service.withIntent(intent).startCommand(0, 2);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits for the service's downloader and returns it. Holding its lock stops each DownloadThread at its
	 * first progress report (Downloader.append), as a slow line would; the download goes on when it is let go.
	 */
	public static Downloader downloader(ServiceController<DownloadService> service) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		// the main looper runs one task at a time until the book heads the service's list (startDownload has
		// begun), then only waits: a long task (the list's refresh it sends) would leave the threads time to finish
		while (service.get().downloader == null && System.currentTimeMillis() < end) {
			// The private books list is read by reflection; once it is non-empty the loop only
			// yields and runs no more main-looper tasks.
			if (shadowOf(Looper.getMainLooper()).isIdle() || !((List<?>) ReflectionHelpers.getField(service.get(), "books")).isEmpty())
				Thread.yield();
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// After 5 s this may still be null, and a caller's synchronized block would then throw a
		// NullPointerException.
		return service.get().downloader;
	}

	/** waits until the downloader's four threads have begun */
	public static void started() throws Exception {
		long end = System.currentTimeMillis() + 5000;
		// Counts every live DownloadThread in the JVM, and gives up silently after 5 s even if
		// fewer than four are running.
		while (Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof DownloadThread).count() < 4
				&& System.currentTimeMillis() < end)
			Thread.sleep(5);
	}

	/** a paused row of book ID, and the intent the manager's tap on it sends to resume it */
	private static Intent paused(String id) {
		// Unlike ready, the row already holds the full site URL and the book folder, and it is
		// flagged "pause".
		db().execSQL("insert into books(flag,bookid,url,dir,bookname,license,freekey) values(?,?,?,?,?,?,?)",
				new String[] { "pause", id, url(id), Global.bookpaths + id, "语文" + id, LICENCE, KEY });
		new File(Global.bookpaths + id).mkdirs();
		// The DOWNLOADING message with the id as obj is what resumes a paused row.
		return DownloadService.getIntent().putExtra("what", Global.DOWNLOADING).putExtra("obj", id);
	}

	public static void joinDownloadThreads() throws Exception {
		// Joins only the threads alive at this snapshot, each for up to 10 s.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof DownloadThread)
				t.join(10000);
		}
	}

	@Test
	public void downloadsABookInRangesShowsProgressAndShelvesIt() throws Exception {
		byte[] whole = serve(tmp.getRoot(), "9001", IfhbBook.GIF);
		// EbookActivity starts the service, then the download manager; the screen is up before the site answers
		DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, ready("9001", LICENCE))
				.create().startCommand(0, 1);
		ListView list = (ListView) activity.findViewById(R.downid.listview);
		View row;
		Downloader downloader = downloader(service);
		// While this monitor is held, every thread blocks in its first append, so the row stays
		// "downloading" and the fileinfo ranges are still present.
		synchronized (downloader) {
			awaitFlag("9001", "downloading");
			long end = System.currentTimeMillis() + 5000;
			// The list fills through posted messages, so the looper is idled for up to 5 s until a
			// row view exists.
			while (list.getChildCount() == 0 && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			row = list.getChildAt(0);
			assertEquals("语文9001", ((TextView) row.findViewById(R.downid.bookname)).getText().toString());
			assertEquals("downloading", ((TextView) row.findViewById(R.downid.message)).getText().toString());
			// four threads, each with its range of the file in table fileinfo
			int size = whole.length - LICENCE.length();
			Cursor c = db().rawQuery("select start_pos,end_pos,file_path from fileinfo where url=? order by start_pos",
					new String[] { url("9001") });
			assertEquals(4, c.getCount());
			// The ranges must be contiguous with inclusive ends: for example 0–24, 25–49, 50–74
			// and 75–99 leave next at 100, which must equal size.
			int next = 0;
			while (c.moveToNext()) {
				assertEquals(next, c.getInt(0));
				next = c.getInt(1) + 1;
				assertEquals(Global.bookpaths + "9001/9001.ifhb.tmp", c.getString(2));
			}
			c.close();
			assertEquals(size, next);
		}
		// Leaving the synchronized block releases the threads, and the download runs to the end.
		awaitFlag("9001", "downloaded");

		// the progress reached the row through Application's handler
		assertTrue(((TextView) row.findViewById(R.downid.message)).getText().toString().endsWith("   100%"));
		assertEquals(100, ((ProgressBar) row.findViewById(R.downid.progress)).getProgress());
		assertEquals("下载完成！", ShadowToast.getTextOfLatestToast());
		assertEquals("已下载(1)", ((RadioButton) activity.findViewById(R.downid.downloaded)).getText().toString());
		assertEquals("下载中(0)", ((RadioButton) activity.findViewById(R.downid.downloading)).getText().toString());

		// parsePage: the .tmp renamed, the licence written in, the cover and the pages read
		File book = sdcard.file("Ebook/book/9001/9001.ifhb");
		// Equal to whole, so the cut-off licence tail was written back into the file after the
		// rename.
		assertArrayEquals(whole, Files.readAllBytes(book.toPath()));
		assertFalse(sdcard.file("Ebook/book/9001/9001.ifhb.tmp").exists());
		byte[] cover = Files.readAllBytes(sdcard.file("Ebook/book/9001/0.gif").toPath());
		// Decoding proves the cover was written as a readable image, not merely as a file.
		assertEquals(160, BitmapFactory.decodeByteArray(cover, 0, cover.length).getHeight());
		Cursor c = db().rawQuery("select url,dir,startpage,totalpage,pageurl from books where bookid=?", new String[] { "9001" });
		c.moveToFirst();
		assertEquals(book.getPath(), c.getString(0));
		assertEquals(book.getParent(), c.getString(1));
		assertEquals("3", c.getString(2));
		assertEquals("9", c.getString(3));
		assertEquals(book.getParent() + "/0.gif", c.getString(4));
		c.close();
		// Once the book is shelved, its ranges are removed from fileinfo.
		assertEquals(0, count("select count(*) from fileinfo"));
		// key.key gets one line per book, the book path and the key joined by a colon.
		assertEquals(book.getPath() + ":" + KEY + "\n", new String(Files.readAllBytes(sdcard.file("Ebook/book/key.key").toPath())));
		// the shelf page (notes.getImages) lists it
		JSONArray shelf = FileUtil.getDir(activity, Global.dirPath + "/book");
		assertEquals(1, shelf.length());
		assertEquals("语文9001", shelf.getJSONObject(0).getString("bookname"));
		assertEquals(book.getParent() + "/0.gif", shelf.getJSONObject(0).getString("pageurl"));
	}

	/**
	 * The service asks the site every 20 s whether the file is there and gives up after five minutes. The
	 * readiness thread (DownloadService$1) reads the clock Robolectric keeps, which the test runs fast.
	 */
	@Test
	@Config(instrumentedPackages = "com.cn.vellarex.ebook.service.DownloadService$")
	public void fileTheSiteLacksIsFlaggedErrorAfterItsWaits() throws Exception {
		// The server holds no book 9002, so every readiness check fails.
		site = new SiteServer(tmp.getRoot());
		Robolectric.buildService(DownloadService.class, ready("9002", LICENCE)).create().startCommand(0, 1);
		long start = System.currentTimeMillis();
		long end = start + 60000;
		// the row is flagged, then the message for the toast is sent
		while (!"服务器未就绪".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
			// Each pass moves the Robolectric clock on a minute, so the five-minute limit is
			// passed after a few loops rather than in real time.
			ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(2);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("服务器未就绪", ShadowToast.getTextOfLatestToast());
		assertEquals("error", flag("9002"));
		// No download ever began, so no ranges were recorded.
		assertEquals(0, count("select count(*) from fileinfo"));
	}

	/** a page 0 that is not an image, and a book without a page 0 */
	@Test
	public void bookWithoutADecodableCoverIsRemoved() throws Exception {
		// Page 0 holds HTML, so the cover cannot be decoded.
		serve(tmp.getRoot(), "9003", "<html>no cover</html>".getBytes());
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, ready("9003", LICENCE))
				.create().startCommand(0, 1);
		// A null target means success here is the row being deleted.
		awaitFlag("9003", null);
		assertEquals("下载失败，请重新下载！", ShadowToast.getTextOfLatestToast());
		assertFalse(sdcard.file("Ebook/book/9003").exists());

		serve(tmp.getRoot(), "9004", null);
		// The same running service takes the next book with a new startId.
		service.withIntent(ready("9004", LICENCE)).startCommand(0, 2);
		awaitFlag("9004", null);
		assertFalse(sdcard.file("Ebook/book/9004").exists());
		assertEquals(0, count("select count(*) from fileinfo"));
		// No book was shelved, so key.key was never created.
		assertFalse(sdcard.file("Ebook/book/key.key").exists());

		// seven bytes: the last thread's range is one byte
		Files.write(new File(tmp.getRoot(), "ebook/9005.ifhb").toPath(), "<html>\n".getBytes());
		// A bare seven-byte file with no book structure must also end with its row deleted.
		service.withIntent(ready("9005", LICENCE)).startCommand(0, 3);
		awaitFlag("9005", null);
	}

	@Test
	public void aBookWhoseDownloadCannotBeginGivesWayToTheNext() throws Exception {
		serve(tmp.getRoot(), "9012", IfhbBook.GIF);
		// Created without an intent; both books arrive as resume taps.
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
		// the site lacks 9011
		service.withIntent(paused("9011")).startCommand(0, 1);
		service.withIntent(paused("9012")).startCommand(0, 2);
		awaitFlag("9012", "downloaded");
		// The failed book's row is deleted rather than left behind.
		assertEquals(null, flag("9011"));
		// The wake lock is released once the queue is done.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void removingAWaitingBookLeavesTheRunningDownloadAlone() throws Exception {
		serve(tmp.getRoot(), "9021", IfhbBook.GIF);
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
		service.withIntent(paused("9021")).startCommand(0, 1);
		// The second book queues behind the first and is flagged "wait".
		service.withIntent(paused("9022")).startCommand(0, 2);
		Downloader downloader = downloader(service);
		synchronized (downloader) {
			awaitFlag("9022", "wait");
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			service.withIntent(DownloadService.getIntent().putExtra("what", Global.DOWNLOADDELETE).putExtra("obj", "9022")).startCommand(0, 3);
			shadowOf(Looper.getMainLooper()).idle();
			// the thread startDownload would have begun
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (!before.contains(t) && t.getClass().getName().startsWith(DownloadService.class.getName() + "$"))
					t.join(10000);
			// Deleting the waiting book must not replace the running downloader.
			assertSame(downloader, service.get().downloader);
		}
		awaitFlag("9021", "downloaded");
	}

	@Test
	public void aPausedDownloaderGoesOnFromWhereItStopped() throws Exception {
		byte[] whole = serve(tmp.getRoot(), "9031", IfhbBook.GIF);
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
		service.withIntent(paused("9031")).startCommand(0, 1);
		Downloader downloader = downloader(service);
		synchronized (downloader) {
			// The four threads are blocked in append when pause is called, so each stops partway.
			started();
			downloader.pause();
		}
		joinDownloadThreads();
		// Resumes from the progress saved in fileinfo; the finished file must still equal the
		// whole book.
		downloader.download();
		awaitFlag("9031", "downloaded");
		assertArrayEquals(whole, Files.readAllBytes(sdcard.file("Ebook/book/9031/9031.ifhb").toPath()));
	}

	@Test
	public void aDownloadStopsWithTheService() throws Exception {
		byte[] whole = serve(tmp.getRoot(), "9041", IfhbBook.GIF);
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
		service.withIntent(paused("9041")).startCommand(0, 1);
		Downloader downloader = downloader(service);
		synchronized (downloader) {
			started();
			// The service is destroyed while every thread is blocked, partway through its range.
			service.destroy();
		}
		joinDownloadThreads();
		// Destroying the service releases the wake lock.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals("pause", flag("9041"));
		// Less than the served size was saved, so the download really stopped early.
		assertTrue(count("select sum(complete_size) from fileinfo") < whole.length - LICENCE.length());
	}
}
