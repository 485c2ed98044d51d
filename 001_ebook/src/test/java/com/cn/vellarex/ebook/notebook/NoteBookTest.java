/*
 * Exercises the notebook shelf and its paged editor as a user would, against the real Database and
 * a fresh SdCard rule directory. Each test clears the notebook and books tables. It then either
 * fills the grid from rows it inserts, or opens pages through the intent that padAdd or a grid
 * click starts and replays that intent with startPages. The static helpers longPress, draw and
 * swipe send raw touch sequences and advance the main looper; NotepadTest reuses longPress and
 * draw. Page text is checked through the .npd files written when the pages are destroyed, and
 * again after reopening from the same directory.
 */
package com.cn.vellarex.ebook.notebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.cn.vellarex.ebook.Global;
import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.SdCard;
import com.cn.vellarex.ebook.StartAppTest;
import com.cn.vellarex.ebook.database.Database;
import com.cn.vellarex.ebook.read.ReadActivity;

/** Notebooks (NoteBookActivity) and their pages (ViewFlowActivity), run as the user runs them. */
@RunWith(RobolectricTestRunner.class)
public class NoteBookTest {
	@Rule
	public SdCard sdcard = new SdCard();

	/**
	 * The shelf controller is built in start() but set up only inside each test, so the rows a
	 * test inserts first are what its grid loads.
	 */
	private ActivityController<NoteBookActivity> shelf;
	private NoteBookActivity notebooks;
	private Database db;

	@Before
	public void start() throws Exception {
		// the launcher sets the screen size the handwriting pad is cut to
		Global.screenx = 320;
		Global.screeny = 470;
		shelf = Robolectric.buildActivity(NoteBookActivity.class);
		notebooks = shelf.get();
		// A second Database handle on the activity's context is used for inserts and counts.
		// Clearing both tables keeps rows from another test out of the grid and out of the book
		// picker.
		db = new Database(notebooks);
		db.open();
		db.execSQL("delete from notebook", null);
		db.execSQL("delete from books", null);
	}

	@Test
	public void gridListsAddsAndDeletesNotebooks() throws Exception {
		db.execSQL("insert into notebook(title,dir,img,bookname) values(?,?,?,?)",
				new String[] { "旧本", sdcard.file("Ebook/book/旧本").getPath(), "", "" });
		shelf.setup();
		StartAppTest.settle(300);
		GridView grid = (GridView) notebooks.findViewById(R.id.gridview);
		// The inserted row plus the built-in notebook, which always comes first.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("原笔记", text(grid, 0));
		assertEquals("旧本", text(grid, 1));

		// padAdd starts the pages for a newly made notebook directory and adds that notebook to
		// the grid at once.
		notebooks.padAdd(null);
		Intent open = shadowOf(notebooks).getNextStartedActivity();
		assertEquals(ViewFlowActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(new File(open.getStringExtra("dir")).isDirectory());
		// A fresh notebook carries an empty hasLink extra.
		assertEquals("", open.getStringExtra("hasLink"));
		assertEquals(3, grid.getAdapter().getCount());
		StartAppTest.settle(100);
		// the notebooks stand clear of the shelf's right end piece
		for (int i = 0; i < grid.getChildCount(); i++)
			assertTrue(grid.getChildAt(i).getRight() <= grid.getWidth() - Global.rightW);

		// the built-in notebook is kept; another one goes after asking
		longPress(grid, 0);
		// Long-pressing the built-in notebook opens no dialog, so the latest dialog is still null
		// at this point.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		longPress(grid, 2);
		// Confirming removes the notebook padAdd made at position 2. The grid keeps 2 entries but
		// the table only 1 row, because the built-in notebook is not a table row.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StartAppTest.settle(100);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(1, count("select * from notebook"));

		// padReturn closes the shelf.
		notebooks.padReturn(null);
		assertTrue(notebooks.isFinishing());
	}

	@Test
	public void pagesKeepTheirTextAcrossSwipesAndReopening() throws Exception {
		shelf.setup();
		notebooks.padAdd(null);
		Intent open = shadowOf(notebooks).getNextStartedActivity();
		ActivityController<ViewFlowActivity> pages = startPages(open);
		View flow = pages.get().findViewById(R.id.viewflow);
		page(flow).setText("第一页的字");
		// Swiping -1 moves to page 2, whose title shows its number.
		swipe(flow, -1);
		assertEquals("第2页", ((TextView) flow.findViewById(R.id.div_title)).getText().toString());
		page(flow).setText("second\nline");
		swipe(flow, 1);
		// Swiping back still shows page 1's text, so text is kept per page and not per reused
		// view.
		assertEquals("第一页的字", page(flow).getText().toString());
		// Destroying the pages writes them out, and the settle gives the write time to finish;
		// page 1 lands in 1.npd under the notebook directory.
		pages.pause().stop().destroy();
		StartAppTest.settle(300);
		assertTrue(new File(open.getStringExtra("dir"), "1.npd").length() > 0);

		pages = startPages(open);
		flow = pages.get().findViewById(R.id.viewflow);
		// Compared trimmed, since the text read back from the file may carry whitespace around it.
		assertEquals("第一页的字", page(flow).getText().toString().trim());
		swipe(flow, -1);
		assertEquals("second\nline", page(flow).getText().toString().trim());
		// 2 pages read + 20 blank; landing on the last one adds 5 more
		assertEquals(22, pages.get().adapter.getCount());
		// From page 2, twenty more swipes land on page 22, the last of the 22, and that grows the
		// adapter from 22 to 27.
		for (int i = 1; i < 21; i++) {
			swipe(flow, -1);
		}
		assertEquals("第22页", ((TextView) flow.findViewById(R.id.div_title)).getText().toString());
		assertEquals(27, pages.get().adapter.getCount());
	}

	@Test
	public void backWithoutANotebookDirLeavesThePages() throws Exception {
		// An intent with no extras at all; onBackPressed must still finish the activity.
		ActivityController<ViewFlowActivity> pages = startPages(new Intent());
		pages.get().onBackPressed();
		assertTrue(pages.get().isFinishing());
	}

	@Test
	public void newPagesOfANotebookWithAppendedPagesTakeNumbersOfTheirOwn() throws Exception {
		File dir = sdcard.file("Ebook/book/合并");
		dir.mkdirs();
		// Three pages are written first, including -1.npd, which lies outside the 1..n numbering.
		// Each file holds a flag, the text, a size and a colour on one line.
		for (String n : new String[] { "1", "2", "-1" }) {
			Files.write(new File(dir, n + ".npd").toPath(), ("<flag>unupload</flag><text><-1 -1> 页" + n
					+ " </text><size>20.0</size><color>-65536.0</color>\n").getBytes());
		}
		ActivityController<ViewFlowActivity> pages = startPages(new Intent().putExtra("dir", dir.getPath()).putExtra("hasLink", ""));
		View flow = pages.get().findViewById(R.id.viewflow);
		// 1, 2, -1, then the blank pages
		for (int i = 0; i < 4; i++) {
			// Four swipes from page 1 pass pages 1, 2 and -1 and stop on the first blank page, the
			// fourth position.
			swipe(flow, -1);
		}
		page(flow).setText("新的一页");
		pages.pause().stop().destroy();
		StartAppTest.settle(300);
		// The new page does not overwrite 1.npd, which still holds its old text; it is saved under
		// its position number as 4.npd.
		assertTrue(new String(Files.readAllBytes(new File(dir, "1.npd").toPath())).contains("页1"));
		assertTrue(new String(Files.readAllBytes(new File(dir, "4.npd").toPath())).contains("新的一页"));
	}

	@Test
	public void handwritingOnTheBuiltInNotebookBecomesThePagePicture() throws Exception {
		shelf.setup();
		StartAppTest.settle(300);
		GridView grid = (GridView) notebooks.findViewById(R.id.gridview);
		// Clicking the first grid item opens the built-in notebook, whose intent carries type 1.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent open = shadowOf(notebooks).getNextStartedActivity();
		assertEquals(1, open.getIntExtra("type", 0));
		ActivityController<ViewFlowActivity> pages = startPages(open);
		View flow = pages.get().findViewById(R.id.viewflow);
		// After the stroke and the idle pause draw() gives, the pad's content becomes a picture:
		// the edit text holds the PNG path covered by one ImageSpan, and that file exists with
		// data.
		draw(flow.findViewById(R.id.notebook_fingerView));
		Editable written = ((EditText) flow.findViewById(R.id.notebook_fingerEditText)).getText();
		assertEquals(1, written.getSpans(0, written.length(), ImageSpan.class).length);
		String png = written.toString();
		assertTrue(png, png.endsWith(".png") && new File(png).length() > 0);
		pages.pause().stop().destroy();
		StartAppTest.settle(300);

		// Reopened from the same intent, the page restores the path and rebuilds the image span.
		pages = startPages(open);
		flow = pages.get().findViewById(R.id.viewflow);
		EditText text = (EditText) flow.findViewById(R.id.notebook_fingerEditText);
		assertEquals(png, text.getText().toString());
		assertEquals(1, text.getText().getSpans(0, text.length(), ImageSpan.class).length);
		// The delete button clears both the picture and its path.
		flow.findViewById(R.id.notebook_delete).performClick();
		assertEquals("", text.getText().toString());
	}

	@Test
	public void pageLinkedToADownloadedBookOpensItsPageInTheReader() throws Exception {
		// A book row with id 77, start page 3 and flag downloaded, pointing at an empty file under
		// Ebook/book/77; the file only has to exist for the reader to be started.
		File book = sdcard.file("Ebook/book/77/b.ifhb");
		book.getParentFile().mkdirs();
		book.createNewFile();
		db.execSQL("insert into books(bookname,bookid,url,dir,startpage,totalpage,pageurl,flag,freekey) values(?,?,?,?,?,?,?,?,?)",
				new String[] { "书一", "77", book.getPath(), book.getParent(), "3", "20", "", "downloaded", "k" });
		shelf.setup();
		notebooks.padAdd(null);
		ActivityController<ViewFlowActivity> pages = startPages(shadowOf(notebooks).getNextStartedActivity());
		ViewFlowActivity activity = pages.get();
		View flow = activity.findViewById(R.id.viewflow);
		// On an unlinked page the first click toasts and offers the downloaded books to link; here
		// there is a single one.
		flow.findViewById(R.id.div_page).performClick();
		StartAppTest.settle(100);
		assertEquals("关联书籍", ShadowToast.getTextOfLatestToast());
		AlertDialog books = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, books.getListView().getCount());
		// Choosing it writes a notebook row titled and named after the book, with the book's
		// folder as its dir.
		shadowOf(books).clickOnItem(0);
		StartAppTest.settle(100);
		assertEquals(1, count("select * from notebook where title='书一' and bookname='书一' and dir='" + book.getParent() + "'"));

		// Once the page is linked, the same click starts ReadActivity with the book's path, id and
		// start page.
		flow.findViewById(R.id.div_page).performClick();
		Intent read = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
		assertEquals(book.getPath(), read.getStringExtra("book_name"));
		assertEquals(3, read.getIntExtra("page", 0));
		assertEquals("77", read.getStringExtra("book_id"));
		// page 1 (1.npd) is the reader's position 0
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("77", -1));

		// With the file gone the click only toasts and starts nothing.
		book.delete();
		flow.findViewById(R.id.div_page).performClick();
		assertEquals("书籍不存在，请检查SD状态！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * Sets up ViewFlowActivity with the given intent and settles, so its pages are loaded and laid
	 * out before any touch input arrives.
	 */
	private ActivityController<ViewFlowActivity> startPages(Intent open) throws Exception {
		ActivityController<ViewFlowActivity> pages = Robolectric.buildActivity(ViewFlowActivity.class, open).setup();
		StartAppTest.settle(300);
		return pages;
	}

	/**
	 * Number of rows a query returns; the cursor is closed on every call.
	 */
	private int count(String sql) {
		android.database.Cursor c = db.rawQuery(sql, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static EditText page(View flow) {
		return (EditText) flow.findViewById(R.id.div_text);
	}

	@SuppressWarnings("unchecked")
	private static String text(GridView grid, int position) {
		// Grid items are maps, and the label shown for each is stored under the bookname key.
		return (String) ((HashMap<String, Object>) grid.getAdapter().getItem(position)).get("bookname");
	}

	/** Holds a finger on a row past the long-press time. */
	public static void longPress(AbsListView list, int position) {
		// Touches the row's centre, then advances the main looper by one second, longer than the
		// platform's long-press timeout, so the pending long-press fires before ACTION_UP. The
		// coordinates are in the list's own space, which is what dispatchTouchEvent on the list
		// expects.
		View row = list.getChildAt(position);
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/** A stroke on the pad, then the pause after which it is taken as a picture. */
	public static void draw(View pad) {
		// Down at (20,20), move to (60,80), up at (100,40) within 20 ms, then 1.5 s of looper time
		// for the delayed capture to run.
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 80, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 40, 0));
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
	}

	/** A finger swipe over half the flow: -1 to the next page, 1 to the previous one. */
	static void swipe(View flow, int dir) {
		long t = SystemClock.uptimeMillis();
		// For a flow 320 wide, x0=160 and dir -1 gives x1=0: a right-to-left drag of half the
		// width, with one midpoint move at x=80 so the flow sees motion before the up.
		float y = flow.getHeight() / 2f, x0 = flow.getWidth() / 2f, x1 = x0 + dir * flow.getWidth() / 2f;
		flow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
		flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y, 0));
		flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x1, y, 0));
		ShadowLooper.idleMainLooper();
	}
}
