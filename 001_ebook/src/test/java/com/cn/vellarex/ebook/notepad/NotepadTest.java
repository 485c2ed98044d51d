/*
 * Tests the note screens against the real Database, cleared of books and notepad rows before each
 * test. InformationNoteActivity groups .npd note files under downloaded books. NotepadActivity
 * stores typed notes and hands drawings to FingerActivity through startActivityForResult with
 * request code 808. finger() replays that request as a real FingerActivity, and returnResult()
 * feeds its result back to the pad, so the whole round trip runs in the JVM. The last test
 * resolves the launcher entry and checks the two tabs of ShelfNotepadActivity.
 */
package com.cn.vellarex.ebook.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.cn.vellarex.ebook.Global;
import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.SdCard;
import com.cn.vellarex.ebook.StartAppTest;
import com.cn.vellarex.ebook.database.Database;
import com.cn.vellarex.ebook.notebook.NoteBookTest;
import com.cn.vellarex.ebook.read.ReadActivity;

/** Notes by book (InformationNoteActivity), the notepad with its drawing screen, and their tabs. */
@RunWith(RobolectricTestRunner.class)
public class NotepadTest {
	@Rule
	public SdCard sdcard = new SdCard();

	private Database db;

	@Before
	public void clearTables() {
		db = new Database(RuntimeEnvironment.getApplication());
		db.open();
		db.execSQL("delete from books", null);
		db.execSQL("delete from notepad", null);
	}

	@Test
	public void notesByBookOpenTheReaderAtTheNotedPage() throws Exception {
		// With no books and no notes, the empty view carries its message.
		ActivityController<InformationNoteActivity> none = Robolectric.buildActivity(InformationNoteActivity.class).setup();
		assertEquals("没有任何笔记信息", ((TextView) none.get().findViewById(R.id.list_empty)).getText().toString());

		File dir = sdcard.file("Ebook/book/77");
		dir.mkdirs();
		File book = new File(dir, "b.ifhb");
		book.createNewFile();
		// The note numbers 10 and 2 sort differently as text and as numbers; the list below shows
		// 2 before 10.
		for (String n : new String[] { "10", "2" }) {
			FileWriter w = new FileWriter(new File(dir, n + ".npd"));
			w.write("<flag>unupload</flag><text><10 10> note </text><size>20.0</size><color>-65536.0</color>\n");
			w.close();
		}
		// Book 78 has a folder with no notes, and its .ifhb file is never created; only book 77
		// forms a group.
		sdcard.file("Ebook/book/78").mkdirs();
		addBook("书一", "77", book, dir);
		addBook("书二", "78", new File(sdcard.file("Ebook/book/78"), "c.ifhb"), sdcard.file("Ebook/book/78"));
		InformationNoteActivity notes = Robolectric.buildActivity(InformationNoteActivity.class).setup().get();
		StartAppTest.settle(300);
		ExpandableListView list = (ExpandableListView) notes.findViewById(R.id.list_notes);
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		// The group header counts the note files: two.
		assertEquals("共有笔记2页", ((TextView) list.getChildAt(0).findViewById(R.id.book_count)).getText().toString());
		list.expandGroup(0);
		StartAppTest.settle(100);
		// Child rows follow the expanded group header at index 0.
		View first = list.getChildAt(1);
		// the reader shows position p as page p+1 and keeps its notes in "<p+1>.npd"
		assertEquals("第2页", ((TextView) first.findViewById(R.id.index_text)).getText().toString());
		assertEquals("第10页", ((TextView) list.getChildAt(2).findViewById(R.id.index_text)).getText().toString());
		// Clicking the 2.npd entry saves position 2 - 1 = 1 under key 77 before starting the
		// reader.
		list.performItemClick(first, 1, 0);
		Intent read = shadowOf(notes).getNextStartedActivity();
		assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
		assertEquals(book.getPath(), read.getStringExtra("book_name"));
		assertEquals("77", read.getStringExtra("book_id"));
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(notes).getInt("77", -1));
	}

	@Test
	public void notepadAddsStoresOpensAndDeletesNotes() throws Exception {
		NotepadActivity pad = Robolectric.buildActivity(NotepadActivity.class).setup().get();
		ListView list = (ListView) pad.findViewById(R.id.notepad_list);
		EditText edit = (EditText) pad.findViewById(R.id.notepad_edit);
		// Storing an empty new note adds nothing to the list.
		pad.findViewById(R.id.notepad_add).performClick();
		pad.findViewById(R.id.notepad_store).performClick();
		assertEquals(0, list.getAdapter().getCount());
		pad.findViewById(R.id.notepad_add).performClick();
		// over 15 characters: the title is the first 14
		edit.setText("今日事今日毕,莫待老时空追忆。。");
		pad.findViewById(R.id.notepad_store).performClick();
		StartAppTest.settle(100);
		assertEquals("今日事今日毕,莫待老时空追忆", title(list, 0));

		// Clicking a title shows the editor with the full text.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(View.VISIBLE, pad.findViewById(R.id.notepad).getVisibility());
		assertEquals("今日事今日毕,莫待老时空追忆。。", edit.getText().toString());
		edit.setText("明日事");
		// Back from the editor saves the edit into the same row and returns to the list without
		// finishing the activity.
		pad.onBackPressed();
		StartAppTest.settle(100);
		assertFalse(pad.isFinishing());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("明日事", title(list, 0));

		// A long press hides the editor and asks before deleting.
		NoteBookTest.longPress(list, 0);
		assertEquals(View.GONE, pad.findViewById(R.id.notepad).getVisibility());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StartAppTest.settle(100);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void drawingComesBackAsANewNoteAndAnEmptyOneDeletesIt() throws Exception {
		// FingerActivity sizes its pad from Global.screenx, which the launcher otherwise sets.
		Global.screenx = 320;
		ActivityController<NotepadActivity> controller = Robolectric.buildActivity(NotepadActivity.class).setup();
		NotepadActivity pad = controller.get();
		ListView list = (ListView) pad.findViewById(R.id.notepad_list);
		pad.findViewById(R.id.notepad_add).performClick();
		((EditText) pad.findViewById(R.id.notepad_edit)).setText("文字");
		pad.findViewById(R.id.notepad_store).performClick();
		StartAppTest.settle(100);
		// Opening and storing the text note again adds no row; the count below is 2 only with the
		// drawing.
		list.performItemClick(list.getChildAt(0), 0, 0);
		pad.findViewById(R.id.notepad_store).performClick();

		// The drawing button starts FingerActivity for a result.
		pad.findViewById(R.id.notepad_tuya).performClick();
		FingerActivity finger = finger(pad);
		NoteBookTest.draw(finger.findViewById(R.id.fingerView));
		finger.findViewById(R.id.sendbutton).performClick();
		// The returned value is the PNG path, saved as the content of a second notepad row after
		// the text note.
		String png = returnResult(pad, finger);
		assertTrue(png, png.endsWith(".png") && new File(png).length() > 0);
		Cursor c = db.rawQuery("select content from notepad order by _id", null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("文字", c.getString(0));
		c.moveToNext();
		assertEquals(png, c.getString(0));
		c.close();

		// back leaves the drawing screen without a result
		list.performItemClick(list.getChildAt(1), 1, 0);
		finger = finger(pad);
		finger.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(finger).getResultCode());

		// Reopening the drawing note shows its path covered by one ImageSpan.
		list.performItemClick(list.getChildAt(1), 1, 0);
		finger = finger(pad);
		Editable shown = ((EditText) finger.findViewById(R.id.fingerEditText)).getText();
		assertEquals(png, shown.toString());
		assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
		// Deleting the picture and sending returns an empty value, and that removes the drawing's
		// row, leaving only the text note.
		finger.findViewById(R.id.button_delete).performClick();
		finger.findViewById(R.id.sendbutton).performClick();
		assertEquals("", returnResult(pad, finger));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("文字", title(list, 0));
	}

	@Test
	public void drawingAfterTextNamingAPictureIsListedAsTheDrawing() throws Exception {
		Global.screenx = 320;
		NotepadActivity pad = Robolectric.buildActivity(NotepadActivity.class).setup().get();
		pad.findViewById(R.id.notepad_tuya).performClick();
		FingerActivity finger = finger(pad);
		// typed first, so the cursor is after the text when the drawing goes in
		EditText text = (EditText) finger.findViewById(R.id.fingerEditText);
		text.setText("见图a.png：");
		text.setSelection(text.length());
		NoteBookTest.draw(finger.findViewById(R.id.fingerView));
		finger.findViewById(R.id.sendbutton).performClick();
		String value = returnResult(pad, finger);
		// The value keeps the typed prefix followed by the picture path under the SD card root.
		assertTrue(value, value.startsWith("见图a.png：" + sdcard.file("").getPath()));
		// The list title is only the part after the typed prefix, the picture's path, even though
		// the prefix itself contains a .png name.
		assertEquals(value.substring("见图a.png：".length()), title((ListView) pad.findViewById(R.id.notepad_list), 0));
	}

	@Test
	public void notesAndNotepadTabsHaveALauncherEntry() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		ResolveInfo entry = null;
		// Scans this package's launcher activities for ShelfNotepadActivity; if it appears more
		// than once, the loop keeps the last match.
		for (ResolveInfo ri : found) {
			if (ri.activityInfo.name.equals(ShelfNotepadActivity.class.getName())) {
				entry = ri;
			}
		}
		assertNotNull(entry);
		assertEquals("记事本", entry.loadLabel(RuntimeEnvironment.getApplication().getPackageManager()).toString());
		// Starting with the resolved component gives the activity the same intent the launcher
		// would send.
		main.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
		TabHost tabs = Robolectric.buildActivity(ShelfNotepadActivity.class, main).setup().get().getTabHost();
		ShadowTabHost host = shadowOf(tabs);
		// Tab tags are used as they stand: the notes tab is "refesh" and the notepad tab is
		// "network".
		assertEquals("笔记信息", shadowOf(host.getSpecByTag("refesh")).getIndicatorLabel());
		assertEquals(InformationNoteActivity.class.getName(),
				shadowOf(host.getSpecByTag("refesh")).getContentAsIntent().getComponent().getClassName());
		assertEquals("记事本", shadowOf(host.getSpecByTag("network")).getIndicatorLabel());
		assertEquals(NotepadActivity.class.getName(),
				shadowOf(host.getSpecByTag("network")).getContentAsIntent().getComponent().getClassName());
	}

	/**
	 * Inserts a downloaded book row with start page 1 and 5 pages; url is the .ifhb file and dir
	 * is its folder.
	 */
	private void addBook(String name, String id, File url, File dir) {
		db.execSQL("insert into books(bookname,bookid,url,dir,startpage,totalpage,pageurl,flag,freekey) values(?,?,?,?,?,?,?,?,?)",
				new String[] { name, id, url.getPath(), dir.getPath(), "1", "5", "", "downloaded", "k" });
	}

	private static String title(ListView list, int position) {
		return ((TextView) list.getChildAt(position).findViewById(R.id.notepad_title)).getText().toString();
	}

	/**
	 * Takes the pad's pending startActivityForResult, checks request code 808 and builds
	 * FingerActivity from its intent. If nothing was started, reading requestCode throws.
	 */
	private static FingerActivity finger(NotepadActivity pad) {
		ShadowActivity.IntentForResult started = shadowOf(pad).getNextStartedActivityForResult();
		assertEquals(808, started.requestCode);
		return Robolectric.buildActivity(FingerActivity.class, started.intent).setup().get();
	}

	/**
	 * FingerActivity must already be finishing. Its result code and intent are delivered to the
	 * pad through receiveResult, and the settle lets the pad update its list before the value
	 * extra is returned.
	 */
	private static String returnResult(NotepadActivity pad, FingerActivity finger) throws Exception {
		assertTrue(finger.isFinishing());
		Intent data = shadowOf(finger).getResultIntent();
		shadowOf(pad).receiveResult(new Intent(pad, FingerActivity.class), shadowOf(finger).getResultCode(), data);
		StartAppTest.settle(100);
		return data.getStringExtra("value");
	}
}
