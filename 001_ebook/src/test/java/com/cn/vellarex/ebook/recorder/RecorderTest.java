/*
 * Tests voice recording from two places: the shelf page's JavaScript "notes" object, called by
 * reflection as the page's script would, and the reader's record button while it is held. A
 * Microphone installed in setUp feeds Robolectric's AudioRecord 4000 samples of a tone, and the
 * helpers wait until all of them are read before stopping. decode then reads the MP3 back with
 * jump3r to check its length, rate, channels and loudness. The popup shown after recording or
 * picking holds the play, seek, rename and share controls. The share tests log in to a local
 * SiteServer, answer its selection page through onJsAlert, and check the uploaded attachment and
 * the row the server wrote.
 */
package com.cn.vellarex.ebook.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cn.vellarex.ebook.Global;
import com.cn.vellarex.ebook.IfhbBook;
import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.SdCard;
import com.cn.vellarex.ebook.SiteServer;
import com.cn.vellarex.ebook.StartAppTest;
import com.cn.vellarex.ebook.read.ReadActivity;

import de.sciss.jump3r.mp3.MP3Data;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/** Voice recordings: from the shelf page's "notes" object and the reader's button; list, play, rename, share. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
	@Rule
	public SdCard sdcard = new SdCard();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Half a second of a 440 Hz tone at 8000 Hz, then nothing, as a microphone the test holds. */
	static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		/**
		 * 4000 samples at 8000 Hz is the half second the class comment names.
		 */
		final int total = 4000;
		/**
		 * Atomic because the recorder's thread advances it while the test thread polls it.
		 */
		final AtomicInteger given = new AtomicInteger();

		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
			// Hands out no more than remains. Once all 4000 are given, each read sleeps 5 ms and
			// returns 0 rather than returning at once.
			int n = Math.min(size, total - given.get());
			if (n <= 0) {
				SystemClock.sleep(5);
				return 0;
			}
			for (int i = 0; i < n; i++) {
				// The sample index runs on across reads, so the tone is continuous. At amplitude
				// 8000 its root mean square is about 8000 / 1.414 = 5657, well above the 2000 the
				// tests ask for.
				data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (given.get() + i) / 8000));
			}
			given.addAndGet(n);
			return n;
		}
	}

	private Microphone mic = new Microphone();
	private SiteServer site;

	@Before
	public void setUp() {
		// The source is static, so tearDown clears it. tearDown also stops the site, if logIn
		// started one.
		ShadowAudioRecord.setSource(mic);
	}

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
		if (site != null) {
			site.stop();
		}
	}

	/** Calls the shelf page's "notes" object as the page's script does. */
	private static Object notes(Activity shelf, String method, String... args) throws Exception {
		Object notes = shadowOf((WebView) shelf.findViewById(R.id.web)).getJavascriptInterface("notes");
		// Every method reached this way takes only Strings, so the parameter types are all
		// String.class. setAccessible lets the call through even where the object's class is not
		// public.
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method m = notes.getClass().getMethod(method, types);
		m.setAccessible(true);
		return m.invoke(notes, (Object[]) args);
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Records on the shelf until the microphone has given all it has; the recording's file. */
	private File recordOnShelf(Activity shelf) throws Exception {
		// Calling deleteFiles with "recorder.png" is what starts a recording here: the popup shows
		// and the microphone is read.
		notes(shelf, "deleteFiles", "recorder.png");
		while (mic.given.get() < mic.total) {
			Thread.sleep(10);
		}
		notes(shelf, "stopRecord");
		File[] files = sdcard.file("Ebook/Recorder").listFiles();
		// The Recorder folder starts empty under the SdCard rule, so exactly one file means one
		// recording.
		assertEquals(1, files.length);
		return files[0];
	}

	/** Picks the first recording from the shelf's list: the content of the popup it opens. */
	private static View pick(Activity shelf) throws Exception {
		// getSrc with "recorder.png" opens the list of recordings. Item 0 then opens the player
		// popup.
		notes(shelf, "getSrc", "recorder.png");
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("语音文件", shadowOf(list).getTitle());
		shadowOf(list).clickOnItem(0);
		assertTrue(popup().isShowing());
		return popup().getContentView();
	}

	/** Decodes an MP3: its sample count and the root mean square of its samples. */
	private static double[] decode(File mp3) throws Exception {
		byte[] bytes = Files.readAllBytes(mp3.toPath());
		MPGLib mpg = new MPGLib();
		Interface intf = new Interface();
		Common common = new Common();
		mpg.setModules(intf, common);
		intf.setModules(new VBRTag(), common);
		MPGLib.mpstr_tag state = mpg.hip_decode_init();
		short[] left = new short[4608], right = new short[4608];
		MP3Data data = new MP3Data();
		double samples = 0, sum = 0;
		// The first call passes all the bytes. The later calls pass length 0 and only take out
		// frames already buffered.
		int n = mpg.hip_decode1_headers(state, bytes, bytes.length, left, right, data);
		// the first frame holds LAME's tag and gives no samples
		for (int frames = 0; n > 0 || frames == 0; frames++) {
			for (int i = 0; i < n; i++) {
				// Only the left channel is summed, which is enough since the file is checked to be
				// mono below.
				sum += (double) left[i] * left[i];
			}
			samples += n;
			n = mpg.hip_decode1_headers(state, bytes, 0, left, right, data);
		}
		assertEquals(8000, data.samplerate);
		assertEquals(1, data.stereo);
		return new double[] { samples, Math.sqrt(sum / samples) };
	}

	/** The share picks go through the site's selection page, which answers with an alert. */
	private static void selectOnSitePage(WebView web, String selection) throws Exception {
		// The receiver ignores completion. The app's chrome client reads the alert's message as
		// the names chosen on the site page.
		JsResult result = new JsResult(new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult result) {
			}
		});
		shadowOf(web).getWebChromeClient().onJsAlert(web, web.getUrl(), selection, result);
	}

	private static void awaitToast(String text) throws Exception {
		// Polls up to 100 times, 50 ms apart, for about five seconds.
		for (int i = 0; i < 100 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
			StartAppTest.settle(50);
		}
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	private void logIn() throws Exception {
		site = new SiteServer(tmp.newFolder("site"), "u1 p1");
		// These globals point the app at the local server and form the selection URL checked in
		// the homework test.
		Global.dimainUrl = "http://" + site.domain();
		Global.database = "db";
		Global.uid = "u1";
		Global.run_id = "r1";
	}

	@Test
	public void shelfRecordsAnMp3OfWhatTheMicrophoneGave() throws Exception {
		Activity shelf = StartAppTest.startLauncher();
		notes(shelf, "deleteFiles", "recorder.png");
		assertTrue(popup().isShowing());
		// A recording popup has no seek bar, unlike the one shown for playback.
		assertTrue(popup().getContentView().findViewById(R.id.seekbar) == null);
		while (mic.given.get() < mic.total) {
			Thread.sleep(10);
		}
		notes(shelf, "stopRecord");

		File[] files = sdcard.file("Ebook/Recorder").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName(), files[0].getName().matches("\\d{6}-\\d{6}\\.mp3"));
		double[] sound = decode(files[0]);
		// LAME's delay and padding add less than four frames of 576 samples
		assertTrue("samples " + sound[0], sound[0] >= mic.total && sound[0] < mic.total + 4 * 576);
		assertTrue("rms " + sound[1], sound[1] > 2000);
		assertTrue(popup().isShowing());
		assertEquals(files[0].getName(), ((TextView) popup().getContentView().findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void listedRecordingPlaysAndIsRenamed() throws Exception {
		Activity shelf = StartAppTest.startLauncher();
		File file = recordOnShelf(shelf);
		popup().dismiss();
		View content = pick(shelf);
		TextView title = (TextView) content.findViewById(R.id.text);
		assertEquals(file.getName(), title.getText().toString());

		// Gives the shadow player a 2000 ms duration for this path, so preparing it succeeds and
		// the seek bar's maximum can be checked.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		// The play button is the first child of the popup content's first child.
		ImageView play = (ImageView) ((ViewGroup) ((ViewGroup) content).getChildAt(0)).getChildAt(0);
		SeekBar seekbar = (SeekBar) content.findViewById(R.id.seekbar);
		play.performClick();
		StartAppTest.settle(0);
		assertEquals(R.drawable.stop1pressedblue, shadowOf(play.getDrawable()).getCreatedFromResId());
		assertEquals(2000, seekbar.getMax());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		StartAppTest.settle(300);
		// After 500 ms of the looper clock, the seek bar has moved to at least 500 of 2000.
		assertTrue("progress " + seekbar.getProgress(), seekbar.getProgress() >= 500);
		// A second click stops playback, shows the play icon again and puts the seek bar back to
		// 0.
		play.performClick();
		assertEquals(R.drawable.play1normal, shadowOf(play.getDrawable()).getCreatedFromResId());
		assertEquals(0, seekbar.getProgress());

		title.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("lesson");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartAppTest.settle(0);
		assertFalse(file.exists());
		assertTrue(sdcard.file("Ebook/Recorder/lesson.mp3").exists());
		assertEquals("lesson.mp3", title.getText().toString());
	}

	@Test
	public void playersAndTheirTickerEndWhenPlaybackEndsOrFails() throws Exception {
		Activity shelf = StartAppTest.startLauncher();
		File file = recordOnShelf(shelf);
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records every MediaPlayer made, so the first one can be checked after the second is
		// made.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// 300 ms of media ends well within the 500 ms idle, so playback has finished by the first
		// check.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(300, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), info);
		ImageView play = (ImageView) ((ViewGroup) ((ViewGroup) popup().getContentView()).getChildAt(0)).getChildAt(0);
		play.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		assertEquals(R.drawable.play1normal, shadowOf(play.getDrawable()).getCreatedFromResId());
		// the seek bar's ticker stops with the playback
		assertEquals(0, StartAppTest.running(Recorder.class));

		// played again, the finished player is let go; a recording that fails is not tried again
		info.scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
		info.setPreparationDelay(100);
		play.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertEquals(2, players.size());
		assertEquals(R.drawable.play1normal, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void renameKeepsTheFileOnABlankOrFailingName() throws Exception {
		Activity shelf = StartAppTest.startLauncher();
		File file = recordOnShelf(shelf);
		TextView title = (TextView) popup().getContentView().findViewById(R.id.text);
		// A blank name and a name naming a folder that does not exist both leave the file and the
		// title as they were.
		for (String name : new String[] { " ", "no/such" }) {
			title.performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(name);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			StartAppTest.settle(0);
			assertTrue(file.exists());
			assertEquals(file.getName(), title.getText().toString());
		}
		// At least one of the two attempts shows the rename error toast.
		assertTrue(ShadowToast.showedToast("修改文件出错，请重试"));
	}

	@Test
	public void readerRecordsWhileTheButtonIsHeld() throws Exception {
		sdcard.file("Ebook/book/7").mkdirs();
		// A separate book with id 7, so this reader never touches book 77's folder.
		File book = new IfhbBook("2.0", "key-1", "").page("0", IfhbBook.GIF).page("1", IfhbBook.GIF)
				.write(sdcard.file("Ebook/book/7/b.ifhb"));
		Intent intent = new Intent().putExtra("book_name", book.getPath()).putExtra("page", 1)
				.putExtra("total", 2).putExtra("book_id", "7").putExtra("freekey", "key-1");
		ReadActivity reader = Robolectric.buildActivity(ReadActivity.class, intent).setup().get();
		View button = reader.findViewById(R.id.read_record);

		// The long click starts recording and reports it handled, and the popup shows.
		assertTrue(button.performLongClick());
		assertTrue(popup().isShowing());
		while (mic.given.get() < mic.total) {
			Thread.sleep(10);
		}
		long now = SystemClock.uptimeMillis();
		// Releasing the button, sent as a plain ACTION_UP, stops the recording and must also be
		// reported handled.
		assertTrue(button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0)));

		File[] files = sdcard.file("Ebook/Recorder").listFiles();
		assertEquals(1, files.length);
		assertTrue(decode(files[0])[1] > 2000);
		assertEquals(files[0].getName(), ((TextView) popup().getContentView().findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void shareSendsTheRecordingToTheSiteAndTheSelectedHomework() throws Exception {
		Activity shelf = StartAppTest.startLauncher();
		File file = recordOnShelf(shelf);
		logIn();
		WebView web = (WebView) shelf.findViewById(R.id.web);

		popup().getContentView().findViewById(R.id.share_homework).performClick();
		// Waits up to five seconds for the WebView to reach the homework selection page.
		for (int i = 0; i < 100 && !web.getUrl().contains("TXTOBJECTSELECT"); i++) {
			StartAppTest.settle(50);
		}
		assertEquals(Global.dimainUrl + "/cgi-bin/loadhtml?db/TXTOBJECTSELECT+u1+r1", web.getUrl());
		// The popup closes once the selection page opens.
		assertFalse(popup().isShowing());
		selectOnSitePage(web, "张三,李四");
		awaitToast("分享成功");

		// The attachment must match the recording byte for byte. The server's row is GBK text
		// whose fields each follow a tab.
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(site.dir, "attachment/1.mp3").toPath()));
		String row = new String(Files.readAllBytes(new File(site.dir, "site/doc_work.txt").toPath()), "GBK");
		for (String field : new String[] { "user=u1", "c1=WORK_作业", "c7=声音作业", "c2=success /attachment/1.mp3", "c4=张三,李四" }) {
			assertTrue(row, row.contains("\t" + field));
		}
	}

	@Test
	public void shareGoesToTaskOrNoteAndIsRefusedWithoutLoginOrSite() throws Exception {
		Activity shelf = StartAppTest.startLauncher();
		recordOnShelf(shelf);
		logIn();
		WebView web = (WebView) shelf.findViewById(R.id.web);
		int[] buttons = { R.id.share_task, R.id.share_note };
		String[] tables = { "doc_tran", "book_remark" };
		String[] fields = { "c1=DOC_通知", "c1=comm" };
		for (int k = 0; k < 2; k++) {
			// Reloading the shelf page between rounds lets the wait below see a new navigation to
			// the selection page. ShadowToast.reset keeps the previous round's success toast from
			// satisfying awaitToast.
			web.loadUrl("file:///android_asset/shelf1.html");
			ShadowToast.reset();
			pick(shelf).findViewById(buttons[k]).performClick();
			for (int i = 0; i < 100 && !web.getUrl().contains("TXTTASKUSERSELECT"); i++) {
				StartAppTest.settle(50);
			}
			selectOnSitePage(web, "王五");
			awaitToast("分享成功");
			String row = new String(Files.readAllBytes(new File(site.dir, "site/" + tables[k] + ".txt").toPath()), "GBK");
			// Attachments are numbered in upload order, 1 and then 2.
			assertTrue(row, row.contains("\t" + fields[k]) && row.contains("\tc2=success /attachment/" + (k + 1) + ".mp3"));
		}

		// With an empty uid, sharing fails and the log-in toast is shown as well.
		Global.uid = "";
		pick(shelf).findViewById(R.id.share_homework).performClick();
		awaitToast("分享失败");
		assertTrue(ShadowToast.showedToast("登陆后再分享"));
		Global.uid = "u1";
		// With the site stopped, sharing fails, and the attachment folder still holds only the two
		// earlier uploads.
		site.stop();
		ShadowToast.reset();
		pick(shelf).findViewById(R.id.share_homework).performClick();
		awaitToast("分享失败");
		assertEquals(2, new File(site.dir, "attachment").list().length);
	}
}
