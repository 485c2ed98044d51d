/*
 * Drives ReadActivity under Robolectric on a book that IfhbBook writes into the SdCard rule's
 * folder, and checks page turning, the saved place, go-to-page, the catalog, bookmarks and copying
 * a page's text. Every test begins with start, which writes the book, builds the activity with the
 * shelf's extras and lets StartAppTest.settle run pending work. The helpers after it read the
 * gallery's position and the page tip, click views, and feed raw MotionEvents. Gallery positions
 * count from 0 while the tip counts from 1, so position 0 reads "1/3". Global.isDraw and
 * Global.isNetNote are static and outlive a test, so reset clears them before each one.
 */
package com.cn.vellarex.ebook.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cn.vellarex.ebook.Global;
import com.cn.vellarex.ebook.IfhbBook;
import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.SdCard;
import com.cn.vellarex.ebook.StartAppTest;
import com.cn.vellarex.ebook.database.Database;
import com.cn.vellarex.ebook.view.MyGallery;
import com.cn.vellarex.ebook.view.MyImageView;

/** The reader as the shelf starts it, on a three-page book: cover (no text), pages with text parts t2, t3. */
@RunWith(RobolectricTestRunner.class)
public class ReadActivityTest {
	@Rule
	public SdCard sdcard = new SdCard();

	/**
	 * The same value is written into the book and passed as the freekey extra in start.
	 */
	static final String KEY = "free-key-7";

	@Before
	public void reset() {
		Global.isDraw = false;
		Global.isNetNote = false;
	}

	/**
	 * Writes into Ebook/book/77, the folder whose name matches the book_id extra. All three pages
	 * share one blank image, and only pages 1 and 2 get text, which longPressCopiesThePagesText
	 * relies on. The catalog list shows three rows for these four arguments, so its first argument
	 * is not listed as a row.
	 */
	static File book(SdCard sdcard) throws Exception {
		File f = sdcard.file("Ebook/book/77/b.ifhb");
		// The SdCard folder has no Ebook/book/77 yet, so the parents are made before the book is
		// written.
		f.getParentFile().mkdirs();
		byte[] png = page();
		return new IfhbBook("2.0", KEY, "").page("0", png).page("1", png).page("2", png)
				.texts("text of page two", "text of page three").catalog("startpage>1", "封面", "第一章…2", "第二章…3")
				.write(f);
	}

	/** A blank page image about the screen's size, so that notes are drawn at scale 1. */
	static byte[] page() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 320 by 440 pixels, and that height is used again in the centring check; PNG is lossless,
		// so the quality of 100 has no effect.
		Bitmap.createBitmap(320, 440, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Starts the reader with the extras EbookActivity's JsToJava.getSrc passes. */
	static ActivityController<ReadActivity> start(SdCard sdcard) throws Exception {
		// The page extra of 1 lands on gallery position 0, shown as 1/3. A position saved under
		// "77" in the default preferences overrides it, as startsAtThePageSavedUnderTheBookId
		// shows.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadActivity.class)
				.putExtra("book_name", book(sdcard).getPath()).putExtra("page", 1).putExtra("total", 3)
				.putExtra("book_id", "77").putExtra("freekey", KEY);
		// setup() takes the activity through create, start and resume before the settle gives its
		// posted work time to run.
		ActivityController<ReadActivity> c = Robolectric.buildActivity(ReadActivity.class, intent).setup();
		StartAppTest.settle(100);
		return c;
	}

	static int page(ReadActivity a) {
		return ((MyGallery) a.findViewById(R.id.gallery)).getSelectedItemPosition();
	}

	static String tip(ReadActivity a) {
		return ((TextView) a.findViewById(R.id.read_page_tip)).getText().toString();
	}

	/**
	 * The settle after the click lets the toast or page change it causes be seen by the next
	 * assertion.
	 */
	static void click(ReadActivity a, int id) throws Exception {
		a.findViewById(id).performClick();
		StartAppTest.settle(100);
	}

	/**
	 * Returns only the most recently shown popup in the application, so callers read it right
	 * after the click that opens it.
	 */
	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Taps row i of a list the way a user does: the list's own click on the row's view. */
	static void tapRow(ListView list, int i) throws Exception {
		// The row view comes fresh from the adapter, and the position doubles as the row id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		StartAppTest.settle(100);
	}

	/**
	 * Down time and event time are both now, with meta state 0. The event is recycled after
	 * dispatch, so nothing may keep a reference to it.
	 */
	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void longPress(View v) throws Exception {
		touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
		// ACTION_UP only comes after the looper clock has moved on, so the view treats the gesture
		// as held, not tapped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800)); // the long-press time
		touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
		StartAppTest.settle(100);
	}

	@Test
	public void readsPagesTurnsThemAndKeepsThePlace() throws Exception {
		ActivityController<ReadActivity> c = start(sdcard);
		ReadActivity a = c.get();
		assertEquals(0, page(a));
		assertEquals("1/3", tip(a));
		assertTrue(((MyGallery) a.findViewById(R.id.gallery)).getSelectedView() instanceof MyImageView);

		// Previous on position 0 leaves the page where it is and only shows the first-page toast.
		// The two nexts then reach position 2, and a third next shows the last-page toast and
		// stays at 2.
		click(a, R.id.btn_prev);
		assertEquals("已经是第一张了", ShadowToast.getTextOfLatestToast());
		click(a, R.id.btn_next);
		click(a, R.id.btn_next);
		assertEquals("3/3", tip(a));
		click(a, R.id.btn_next);
		assertEquals("已经是最后一张了", ShadowToast.getTextOfLatestToast());
		assertEquals(2, page(a));

		// the seek bar, touched at its left end, moves to the first page
		SeekBar bar = (SeekBar) a.findViewById(R.id.read_progress);
		touch(bar, MotionEvent.ACTION_DOWN, 1, bar.getHeight() / 2f);
		touch(bar, MotionEvent.ACTION_UP, 1, bar.getHeight() / 2f);
		// Gives the seek bar's listener time to move the gallery before the page is read.
		StartAppTest.settle(100);
		assertEquals(0, page(a));
		assertEquals("1/3", tip(a));

		click(a, R.id.btn_next);
		// Pausing stores the gallery position, 1 here, not the shown page 2, under the book id
		// "77".
		c.pause();
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(a).getInt("77", -1));
	}

	/** A finger moved quickly across the page, in 80 ms. */
	static void swipe(View v, float from, float to) throws Exception {
		// Three events share one down time: DOWN at from, MOVE halfway at +40 ms and UP at to at
		// +80 ms, all at y 200. For 250 to 50 that gives x 250, 150 and 50. The 400 ms settle lets
		// the fling finish.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 2; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + 40 * i, action, from + (to - from) * i / 2, 200, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		StartAppTest.settle(400);
	}

	@Test
	public void aQuickSwipeTurnsThePageWhicheverPageIsShown() throws Exception {
		ReadActivity a = start(sdcard).get();
		MyGallery g = (MyGallery) a.findViewById(R.id.gallery);
		swipe(g, 250, 50);
		assertEquals(1, page(a));
		// a page made after the first was laid out is centred in the view, where a tap leaves it
		MyImageView v = (MyImageView) g.getSelectedView();
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		// MTRANS_Y is the image's top offset, which should be half the height the scaled page
		// leaves free. For example, a 480-high view at rate 1 would give (480 - 440) / 2 = 20,
		// with 0.5 of tolerance.
		assertEquals((v.getHeight() - 440 * v.getScaleRate()) / 2, m[Matrix.MTRANS_Y], 0.5);
		swipe(g, 250, 50);
		assertEquals(2, page(a));
		// A swipe from left to right goes back a page, from position 2 to 1.
		swipe(g, 50, 250);
		assertEquals(1, page(a));
	}

	@Test
	public void startsAtThePageSavedUnderTheBookId() throws Exception {
		// commit() writes synchronously, so the value is in place before onCreate reads it.
		// Position 2 shows as 3/3.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("77", 2).commit();
		ReadActivity a = start(sdcard).get();
		assertEquals(2, page(a));
		assertEquals("3/3", tip(a));
	}

	@Test
	public void goToPageOpensThePageTypedAndRefusesOneOutOfRange() throws Exception {
		ReadActivity a = start(sdcard).get();
		// Tapping the page tip opens the go-to-page dialog. The number typed there counts from 1,
		// so "3" selects position 2.
		click(a, R.id.read_page_tip);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.page_no)).setText("3");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StartAppTest.settle(100);
		assertEquals(2, page(a));

		click(a, R.id.read_page_tip);
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.page_no)).setText("4");
		// "4" is past the total of 3, so only the error toast appears and the page stays at
		// position 2.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StartAppTest.settle(100);
		assertEquals(a.getString(R.string.input_page_no_error), ShadowToast.getTextOfLatestToast());
		assertEquals(2, page(a));
	}

	@Test
	public void catalogListsTheBooksLinesAndOpensOne() throws Exception {
		ReadActivity a = start(sdcard).get();
		click(a, R.id.go_category_button);
		// The longer wait covers the catalog being read on its own thread before the list is
		// filled.
		StartAppTest.settle(300);
		ListView list = (ListView) popup().getContentView().findViewById(R.id.Cataloglist);
		assertEquals(3, list.getAdapter().getCount());
		// Row 2 is the last entry, and tapping it opens gallery position 2.
		assertEquals("第二章…3", list.getAdapter().getItem(2));
		tapRow(list, 2);
		assertEquals(2, page(a));
		// the thread that read the catalog has ended
		assertEquals(0, StartAppTest.running(ReadActivity.class));
	}

	@Test
	public void bookmarksAreAddedListedOpenedDeletedAndCleared() throws Exception {
		ReadActivity a = start(sdcard).get();
		// Bookmarks are added at positions 1 and 2, each through the popup's add, title and OK,
		// reusing the content view v from the first opening.
		click(a, R.id.btn_next);
		click(a, R.id.go_bookmarks_button);
		View v = popup().getContentView();
		v.findViewById(R.id.addbookmark).performClick();
		((EditText) v.findViewById(R.id.edtBookmarktitle)).setText("mark two");
		v.findViewById(R.id.btnOk).performClick();
		click(a, R.id.btn_next);
		v.findViewById(R.id.addbookmark).performClick();
		((EditText) v.findViewById(R.id.edtBookmarktitle)).setText("mark three");
		v.findViewById(R.id.btnOk).performClick();

		// listed again when the popup opens anew
		click(a, R.id.go_bookmarks_button);
		v = popup().getContentView();
		ListView list = (ListView) v.findViewById(R.id.bookmarkslist);
		// Reopening the popup lists both marks in the order they were added, so row 0 is the first
		// mark, made at position 1.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("mark two", ((TextView) row.findViewById(R.id.textTitle)).getText().toString());
		tapRow(list, 0);
		assertEquals(1, page(a));

		click(a, R.id.go_bookmarks_button);
		v = popup().getContentView();
		list = (ListView) v.findViewById(R.id.bookmarkslist);
		// Edit mode shows each row's delete icon. Deleting row 0 drops the count both in the
		// adapter and in table mark.
		v.findViewById(R.id.editbookmark).performClick();
		row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.imageDelete).getVisibility());
		row.findViewById(R.id.imageDelete).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, marks(a));
		Database db = new Database(a);
		db.open();
		// Adds a row for another book path straight into table mark, so that clearing can be
		// checked to touch this book's rows only.
		db.execSQL("insert into mark(mark,name,page) values(?,?,?)", new String[]{"other", "/other/b.ifhb", "1"});
		v.findViewById(R.id.addbookmark).performClick(); // now "clear all"
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, marks(a));
		// another book's bookmark stays
		assertEquals(1, new BookmarkMgrEx(a, db).getBookmarks("/other/b.ifhb").size());
	}

	/** the book's rows in table mark */
	static int marks(ReadActivity a) {
		return new BookmarkMgrEx(a, new Database(a)).getBookmarks(a.getIntent().getStringExtra("book_name")).size();
	}

	@Test
	public void longPressCopiesThePagesText() throws Exception {
		ReadActivity a = start(sdcard).get();
		MyGallery g = (MyGallery) a.findViewById(R.id.gallery);
		// Position 0 is the cover and has no text, so only the no-text toast appears. After one
		// next, position 1's text "text of page two" goes to the clipboard.
		longPress(g);
		assertEquals("此页没有文本内容！", ShadowToast.getTextOfLatestToast());
		click(a, R.id.btn_next);
		longPress(g);
		assertEquals("已复制", ShadowToast.getTextOfLatestToast());
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("text of page two", cm.getText().toString());
	}
}
