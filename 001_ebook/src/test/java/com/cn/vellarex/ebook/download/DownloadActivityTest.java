package com.cn.vellarex.ebook.download;

import static com.cn.vellarex.ebook.service.DownloadServiceTest.KEY;
import static com.cn.vellarex.ebook.service.DownloadServiceTest.LICENCE;
import static com.cn.vellarex.ebook.service.DownloadServiceTest.awaitFlag;
import static com.cn.vellarex.ebook.service.DownloadServiceTest.count;
import static com.cn.vellarex.ebook.service.DownloadServiceTest.db;
import static com.cn.vellarex.ebook.service.DownloadServiceTest.deliver;
import static com.cn.vellarex.ebook.service.DownloadServiceTest.downloader;
import static com.cn.vellarex.ebook.service.DownloadServiceTest.flag;
import static com.cn.vellarex.ebook.service.DownloadServiceTest.joinDownloadThreads;
import static com.cn.vellarex.ebook.service.DownloadServiceTest.ready;
import static com.cn.vellarex.ebook.service.DownloadServiceTest.serve;
import static com.cn.vellarex.ebook.service.DownloadServiceTest.started;
import static com.cn.vellarex.ebook.service.DownloadServiceTest.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cn.vellarex.ebook.IfhbBook;
import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.SdCard;
import com.cn.vellarex.ebook.StartAppTest;
import com.cn.vellarex.ebook.entity.Downloader;
import com.cn.vellarex.ebook.service.DownloadService;
import com.cn.vellarex.ebook.service.DownloadServiceTest;

/** The download manager over a running DownloadService (see DownloadServiceTest for how downloads begin). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadActivityTest {
	@Rule
	public SdCard sdcard = new SdCard();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DownloadActivity activity;
	private ListView list;
	private ServiceController<DownloadService> service;

	/** the manager open, the service it starts up, then the download of book ID begun */
	private void startDownload(String id) throws Exception {
		// The activity is created before the service, so it is already showing when the download
		// begins.
		activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.downid.listview);
		service = Robolectric.buildService(DownloadService.class).create();
		deliver(service);
		service.withIntent(ready(id, LICENCE)).startCommand(0, 1);
	}

	/**
	 * Polls for up to 5 s, idling the main looper every 20 ms, and returns the first row once its
	 * message text equals text. With text null, equals never matches, so only a row without an
	 * R.downid.message view is returned. That is how the downloaded tab's rows are awaited.
	 */
	private View row(String text) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (list.getChildCount() > 0) {
				TextView message = (TextView) list.getChildAt(0).findViewById(R.downid.message);
				if (message == null || message.getText().toString().equals(text))
					return list.getChildAt(0);
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no row " + text);
	}

	@Before
	public void emptyTables() {
		// They are instance methods, so a fresh DownloadServiceTest is made to run them.
		new DownloadServiceTest().emptyTables();
	}

	@After
	public void stopSite() {
		new DownloadServiceTest().stopSite();
	}

	@Test
	public void tapPausesAndTapResumesFromWhereItStopped() throws Exception {
		byte[] whole = serve(tmp.getRoot(), "9101", IfhbBook.GIF);
		startDownload("9101");
		Downloader downloader = downloader(service);
		// The steps inside run while this thread holds the Downloader's monitor. Any download code
		// synchronized on the same object waits until the pause has been tapped and checked.
		synchronized (downloader) {
			awaitFlag("9101", "downloading");
			assertEquals("下载中(1)", ((TextView) activity.findViewById(R.downid.downloading)).getText().toString());
			list.performItemClick(row("downloading"), 0, 0);
			deliver(service);
			assertEquals("pause", flag("9101"));
			assertEquals("已移除下载列表", ShadowToast.getTextOfLatestToast());
		}
		// The download threads must have ended before the row, fileinfo and the partial file are
		// read.
		joinDownloadThreads();
		// the row shows how far it got: the progress the threads sent as they stopped
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(0);
		int percent = ((ProgressBar) row.findViewById(R.downid.progress)).getProgress();
		assertTrue(((TextView) row.findViewById(R.downid.message)).getText().toString().endsWith(" K   " + percent + "%"));
		// the threads stopped part way, each keeping in fileinfo what it has written
		File served = new File(tmp.getRoot(), "ebook/9101.ifhb");
		Cursor c = db().rawQuery("select start_pos,complete_size from fileinfo where url=?", new String[] { url("9101") });
		// Four rows for this URL, each with a start position and the bytes written from it.
		assertEquals(4, c.getCount());
		int done = 0;
		RandomAccessFile raf = new RandomAccessFile(served, "rw");
		while (c.moveToNext()) {
			done += c.getInt(1);
			// spoil on the site what was already fetched: a resumed download does not fetch it again
			raf.seek(c.getInt(0));
			raf.write(new byte[c.getInt(1)]);
		}
		raf.close();
		c.close();
		assertTrue(done > 0 && done < served.length());
		// The percent is the written share, truncated: 21 of 43 bytes is 48.8%, shown as 48.
		assertEquals(percent, (int) (((double) done / (double) served.length()) * 100));
		assertTrue(sdcard.file("Ebook/book/9101/9101.ifhb.tmp").exists());

		list.performItemClick(row, 0, 0);
		deliver(service);
		awaitFlag("9101", "downloaded");
		assertArrayEquals(whole, Files.readAllBytes(sdcard.file("Ebook/book/9101/9101.ifhb").toPath()));
		// A finished download leaves no fileinfo rows behind.
		assertEquals(0, count("select count(*) from fileinfo"));
		// the second tab lists it
		activity.findViewById(R.downid.downloaded).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// row(null) waits for the first row of the downloaded tab.
		assertEquals("语文9101", ((TextView) row(null).findViewById(R.downid.downloaded_bookname)).getText().toString());
	}

	@Test
	public void aPausedDownloadWhoseFileWasDeletedResumesWhole() throws Exception {
		byte[] whole = serve(tmp.getRoot(), "9111", IfhbBook.GIF);
		startDownload("9111");
		Downloader downloader = downloader(service);
		synchronized (downloader) {
			started();
			list.performItemClick(row("downloading"), 0, 0);
			deliver(service);
		}
		joinDownloadThreads();
		// With the partial file gone, the resumed download must still produce the whole book.
		assertTrue(sdcard.file("Ebook/book/9111/9111.ifhb.tmp").delete());
		list.performItemClick(list.getChildAt(0), 0, 0);
		deliver(service);
		awaitFlag("9111", "downloaded");
		assertArrayEquals(whole, Files.readAllBytes(sdcard.file("Ebook/book/9111/9111.ifhb").toPath()));
	}

	/** a book downloaded before, as parsePage leaves it */
	private File downloadedBefore(String id) throws Exception {
		File old = sdcard.file("Ebook/book/" + id + "/" + id + ".ifhb");
		old.getParentFile().mkdirs();
		Files.write(old.toPath(), IfhbBook.GIF);
		// Files.write replaces key.key with a single "path:KEY" line, so this is the only recorded
		// key.
		Files.write(sdcard.file("Ebook/book/key.key").toPath(), (old.getPath() + ":" + KEY + "\n").getBytes());
		// The books row is flagged downloaded and points at the book's folder and first page, the
		// way the downloaded tab reads it.
		db().execSQL("insert into books(flag,bookid,url,dir,bookname,pageurl,startpage,totalpage) values(?,?,?,?,?,?,?,?)",
				new String[] { "downloaded", id, old.getPath(), old.getParent(), "数学" + id, old.getParent() + "/0.gif", "1", "9" });
		return old;
	}

	@Test
	public void deleteRemovesADownloadOrABookWithItsFilesAndFinishedCloses() throws Exception {
		File old = downloadedBefore("9201");
		serve(tmp.getRoot(), "9202", IfhbBook.GIF);
		startDownload("9202");
		Downloader downloader = downloader(service);
		synchronized (downloader) {
			awaitFlag("9202", "downloading");
			// The delete button stops a running download instead of pausing it.
			row("downloading").findViewById(R.downid.delete).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("已移除列表", ShadowToast.getTextOfLatestToast());
		}
		joinDownloadThreads();
		shadowOf(Looper.getMainLooper()).idle();
		// Once the threads end, the books row, the fileinfo rows and the book folder are all gone.
		assertEquals(null, flag("9202"));
		assertEquals(0, count("select count(*) from fileinfo"));
		assertFalse(sdcard.file("Ebook/book/9202").exists());
		assertEquals("下载中(0)", ((TextView) activity.findViewById(R.downid.downloading)).getText().toString());

		activity.findViewById(R.downid.downloaded).performClick();
		// On a downloaded row the options button deletes the book: its row, its folder and its
		// line in key.key.
		row(null).findViewById(R.downid.options).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, flag("9201"));
		assertFalse(old.getParentFile().exists());
		// Only one key line was written, so removing it leaves key.key empty.
		assertEquals("", new String(Files.readAllBytes(sdcard.file("Ebook/book/key.key").toPath())));

		// the back button of the title bar
		((ViewGroup) ((ViewGroup) list.getParent()).getChildAt(0)).getChildAt(0).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aDownloadFinishedAfterTheSecondTabWasShownIsListedThereForDelete() throws Exception {
		serve(tmp.getRoot(), "9401", IfhbBook.GIF);
		Intent start = ready("9401", LICENCE);
		downloadedBefore("9402");
		activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.downid.listview);
		service = Robolectric.buildService(DownloadService.class).create();
		deliver(service);
		// The downloaded tab is shown and left before the download starts. The finished book must
		// still appear when that tab is shown again.
		activity.findViewById(R.downid.downloaded).performClick();
		activity.findViewById(R.downid.downloading).performClick();
		service.withIntent(start).startCommand(0, 1);
		awaitFlag("9401", "downloaded");
		activity.findViewById(R.downid.downloaded).performClick();
		row(null);
		// The new book is listed first and the earlier one second. Only the second is deleted, and
		// 9401 stays downloaded.
		assertEquals(2, list.getChildCount());
		View second = list.getChildAt(1);
		assertEquals("数学9402", ((TextView) second.findViewById(R.downid.downloaded_bookname)).getText().toString());
		second.findViewById(R.downid.options).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, flag("9402"));
		assertEquals("downloaded", flag("9401"));
	}

	@Test
	public void aBookWithAChineseNameKeepsItsKeyThroughAnothersDeleteAndAFirstStart() throws Exception {
		File old = downloadedBefore("9301");
		serve(tmp.getRoot(), "31", IfhbBook.GIF);
		activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.downid.listview);
		service = Robolectric.buildService(DownloadService.class).create();
		deliver(service);
		// the file takes its name from the URL's end; the stand-in refuses raw Chinese in a path, and "#..." is not sent
		service.withIntent(ready("31", LICENCE).putExtra("url", url("31") + "#/數學.ifhb")).startCommand(0, 1);
		awaitFlag("31", "downloaded");
		// The file is named from the text after the URL's last slash, so it lands as 數學.ifhb in
		// the id's folder.
		assertTrue(sdcard.file("Ebook/book/31/數學.ifhb").exists());

		activity.findViewById(R.downid.downloaded).performClick();
		assertEquals("数学9301", ((TextView) row(null).findViewById(R.downid.downloaded_bookname)).getText().toString());
		// Deleting book 9301 removes its folder but must leave book 31's key in key.key.
		row(null).findViewById(R.downid.options).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(old.getParentFile().exists());

		// a first start (the books table empty) registers the book with the key it was downloaded with
		db().execSQL("delete from books", null);
		StartAppTest.startLauncher();
		Cursor c = db().rawQuery("select freekey from books where bookid=?", new String[] { "31" });
		assertTrue(c.moveToFirst());
		assertEquals(KEY, c.getString(0));
		c.close();
	}
}
