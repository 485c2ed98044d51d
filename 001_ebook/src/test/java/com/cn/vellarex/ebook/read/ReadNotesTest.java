/*
 * Exercises the reader's note layer: lines, rectangles, highlights, free lines, tags and links
 * drawn with the note tool bar. The notes are saved to a per-page .npd file, loaded again by a
 * fresh reader, and then edited, hidden, cleared and opened in RNotepadActivity. Helpers come from
 * ReadActivityTest, so every reader opens the same three-page book with id 77. Gallery position 1
 * keeps its notes in Ebook/book/77/2.npd, named after the shown page number. onNotedPage writes
 * such a file and a saved position before the reader starts. Note hit tests use the image matrix
 * of the last draw, so tap draws a frame first and tapPage maps page points through that matrix.
 */
package com.cn.vellarex.ebook.read;

import static com.cn.vellarex.ebook.read.ReadActivityTest.click;
import static com.cn.vellarex.ebook.read.ReadActivityTest.page;
import static com.cn.vellarex.ebook.read.ReadActivityTest.popup;
import static com.cn.vellarex.ebook.read.ReadActivityTest.start;
import static com.cn.vellarex.ebook.read.ReadActivityTest.tapRow;
import static com.cn.vellarex.ebook.read.ReadActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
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
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.vellarex.ebook.Global;
import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.SdCard;
import com.cn.vellarex.ebook.StartAppTest;
import com.cn.vellarex.ebook.entity.Shape;
import com.cn.vellarex.ebook.view.MyGallery;
import com.cn.vellarex.ebook.view.MyImageView;
import com.cn.vellarex.ebook.view.TagEditor;

/** Notes on a page of the reader: drawn with the note tools, saved, loaded again, edited. */
@RunWith(RobolectricTestRunner.class)
public class ReadNotesTest {
	@Rule
	public SdCard sdcard = new SdCard();

	@Before
	public void reset() {
		Global.isDraw = false;
		Global.isNetNote = false;
	}

	static MyImageView pageView(ReadActivity a) {
		// The gallery's selected view is the page's MyImageView, which holds the note shapes in
		// mStack.
		return (MyImageView) ((MyGallery) a.findViewById(R.id.gallery)).getSelectedView();
	}

	/** A finger drawn over the page from (x1,y1) to (x2,y2). */
	static void drag(ReadActivity a, float x1, float y1, float x2, float y2) throws Exception {
		View g = a.findViewById(R.id.gallery);
		touch(g, MotionEvent.ACTION_DOWN, x1, y1);
		// The middle point lies 3 pixels below the straight line between the ends. For 40,60 to
		// 200,62 the points are 40,60, then 120,64, then 200,62.
		touch(g, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2 + 3);
		touch(g, MotionEvent.ACTION_MOVE, x2, y2);
		touch(g, MotionEvent.ACTION_UP, x2, y2);
		StartAppTest.settle(50);
	}

	/** A tap on the page, after a frame is drawn (the note hit tests use the matrix of the last draw). */
	static void tap(ReadActivity a, float x, float y) throws Exception {
		pageView(a).draw(new Canvas());
		View g = a.findViewById(R.id.gallery);
		touch(g, MotionEvent.ACTION_DOWN, x, y);
		touch(g, MotionEvent.ACTION_UP, x, y);
		// apart in time, so that two taps are not a double tap
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** A tap on the tag editor's 完成, at its right end. */
	static void done(TagEditor tag) {
		touch(tag, MotionEvent.ACTION_DOWN, tag.getWidth() - 5, tag.getHeight() / 2f);
		touch(tag, MotionEvent.ACTION_UP, tag.getWidth() - 5, tag.getHeight() / 2f);
	}

	static String kinds(MyImageView v) {
		StringBuilder sb = new StringBuilder();
		// Gives the shapes' class names in stack order, space-separated, and an empty string when
		// there are none, which the delete-all check relies on.
		for (Shape s : v.mStack) {
			sb.append(s.getClass().getSimpleName()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void notesAreDrawnWithEachToolSavedAndLoadedAgain() throws Exception {
		ActivityController<ReadActivity> c = start(sdcard);
		ReadActivity a = c.get();
		// Position 1 is page 2, so the notes below end up in 2.npd.
		click(a, R.id.btn_next);
		StartAppTest.settle(1300); // the page's notes are loaded (here: none) 1.2 s after it is turned to
		click(a, R.id.go_note_button);
		assertEquals(View.VISIBLE, a.findViewById(R.id.mNoteTools).getVisibility());

		click(a, R.id.mNoteLine);
		click(a, R.id.mNoteColor);
		// Picking red and then row 2 of the size list shows up on the page view as colour
		// 0x80ff0000 and a pen width of 10.
		popup().getContentView().findViewById(R.id.mNoteColorDlgToRed).performClick();
		click(a, R.id.mNoteLineSize);
		tapRow((ListView) popup().getContentView().findViewById(R.id.note_line_size_list), 2);
		drag(a, 40, 60, 200, 62);
		assertEquals(0x80ff0000, pageView(a).mColorStyle);
		assertEquals(10f, pageView(a).getmPenWidth(), 0.01);

		click(a, R.id.mNoteRect);
		drag(a, 40, 100, 120, 160);
		click(a, R.id.mNoteHighLt);
		drag(a, 40, 200, 200, 202);
		click(a, R.id.mNoteLiberalLine);
		drag(a, 40, 250, 120, 300);
		// Undo removes the free line just drawn, and the next one replaces it, so the stack holds
		// only one LiberalLine.
		click(a, R.id.mNoteUndoBtn);
		click(a, R.id.mNoteLiberalLine);
		drag(a, 60, 250, 140, 310);

		click(a, R.id.mNoteTag);
		// With the tag tool on, a tap opens the TagEditor at that point, and its done adds a
		// TextLink.
		tap(a, 100, 350);
		TagEditor tag = (TagEditor) a.findViewById(R.id.mTagEditor);
		assertEquals(View.VISIBLE, tag.getVisibility());
		tag.mTagText.setText("my tag");
		done(tag);

		click(a, R.id.mNoteLink);
		// A link drag opens the link dialog. Choosing the web address and OK adds a NoteLink,
		// giving the six kinds in the order drawn.
		drag(a, 150, 100, 250, 160);
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btnHttpLink).performClick();
		((EditText) d.findViewById(R.id.etHttpLink)).setText("http://127.0.0.1/x");
		d.findViewById(R.id.btnNoteLinkEditOK).performClick();
		StartAppTest.settle(50);
		assertEquals("Line Rectangle HighLT LiberalLine TextLink NoteLink", kinds(pageView(a)));

		// Closing the tools writes 2.npd and adds the note's path without its extension,
		// ".../77/2", to the private file unupload.txt.
		click(a, R.id.mNoteCloseBtn);
		File npd = sdcard.file("Ebook/book/77/2.npd");
		assertTrue(npd.exists());
		String unupload = new String(Files.readAllBytes(a.getFileStreamPath("unupload.txt").toPath()));
		assertTrue(unupload, unupload.contains(npd.getParent() + "/2"));

		// a reader opened anew on that page draws them again
		c.pause().stop().destroy();
		ReadActivity b = start(sdcard).get();
		assertEquals(1, page(b));
		StartAppTest.settle(1600);
		assertEquals("Line Rectangle HighLT LiberalLine TextLink NoteLink", kinds(pageView(b)));
	}

	/** A double tap in the page's middle while reading zooms the page in, here to 1.25. */
	static void zoomIn(ReadActivity a) throws Exception {
		View g = a.findViewById(R.id.gallery);
		for (int i = 0; i < 2; i++) {
			touch(g, MotionEvent.ACTION_DOWN, 160, 240);
			touch(g, MotionEvent.ACTION_UP, 160, 240);
			// 100 ms between taps keeps them within one double tap, unlike the 400 ms pause tap
			// leaves.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		StartAppTest.settle(100);
	}

	@Test
	public void aStrokeDrawnStraightDownIsKeptAndFoundByATapOnceSavedAndWhenLoaded() throws Exception {
		ActivityController<ReadActivity> c = start(sdcard);
		ReadActivity a = c.get();
		click(a, R.id.btn_next);
		StartAppTest.settle(1300);
		zoomIn(a);
		click(a, R.id.go_note_button);
		click(a, R.id.mNoteLiberalLine);
		// Every point of this stroke has x 150 (drag only shifts y), so its bounds have zero
		// width. It must still be kept and hit.
		drag(a, 150, 150, 150, 300);
		assertEquals("LiberalLine", kinds(pageView(a)));
		click(a, R.id.mNoteCloseBtn);
		click(a, R.id.go_note_button);
		// In note mode with no tool chosen, a tap on the stroke shows the note menu; the second
		// tap closes it.
		tap(a, 150, 200);
		View menu = a.findViewById(R.id.mNotePopViewContainer);
		assertEquals(View.VISIBLE, menu.getVisibility());
		tap(a, 150, 200); // closes the menu
		click(a, R.id.mNoteCloseBtn);

		c.pause().stop().destroy();
		ReadActivity b = start(sdcard).get();
		StartAppTest.settle(1600);
		click(b, R.id.go_note_button);
		// After reloading, the point 152,180 is 2 page pixels off the stroke and is mapped through
		// the zoomed matrix, so the loaded stroke must be found too.
		tapPage(b, 152, 180, 0);
		assertEquals(View.VISIBLE, b.findViewById(R.id.mNotePopViewContainer).getVisibility());
	}

	@Test
	public void aSavedTagIsFoundOverItsWholeWidthOnAZoomedPage() throws Exception {
		ReadActivity a = onNotedPage(String.format(TAG_LINE, "a tag"));
		zoomIn(a);
		// The tag starts at page x 100 and is 72 wide, so page x 165 lies near its right end.
		tapPage(a, 165, 300, 0); // the tag is 72 wide
		assertEquals(View.VISIBLE, a.findViewById(R.id.mTagEditor).getVisibility());
	}

	/**
	 * One link line of a note file: its rectangle in brackets, a type number and the content.
	 * Tests fill these with String.format.
	 */
	static final String LINK = "<flag>uploaded</flag><link>[%s]<type>%d</type><content>%s</content><color>-65536</color></link>\n";

	@Test
	public void aLinkWithNoAddressOpensNothingAndAFileLinkKeepsItsFile() throws Exception {
		ReadActivity a = onNotedPage(String.format(LINK, "40,100,140,160", 0, "")
				+ String.format(LINK, "40,200,140,260", 1, "file:///sdcard/a.txt"));
		// 90,130 lies inside the first rectangle, whose content is empty, and starts nothing.
		// 90,230 lies inside the second, whose content becomes the started intent's data.
		tapPage(a, 90, 130, 0);
		assertNull(shadowOf(a).getNextStartedActivity());
		tapPage(a, 90, 230, 0);
		assertEquals("file:///sdcard/a.txt", shadowOf(a).getNextStartedActivity().getDataString());
		// Opening and closing the tools saves the page again, and the file link must come back
		// with its type and content unchanged.
		click(a, R.id.go_note_button);
		click(a, R.id.mNoteCloseBtn);
		String saved = new String(Files.readAllBytes(sdcard.file("Ebook/book/77/2.npd").toPath()));
		assertTrue(saved, saved.contains("<type>1</type><content>file:///sdcard/a.txt</content>"));
	}

	/**
	 * A tag line whose text, padded by spaces, is filled in by String.format; its page point
	 * 100,300 is what tapPage aims at.
	 */
	static final String TAG_LINE = "<flag>uploaded</flag><text><100 300> %s </text><size>10.0</size><color>-65536</color>\n";

	/** The reader on page 2/3, whose note file 2.npd holds the given lines, its notes loaded. */
	ReadActivity onNotedPage(String notes) throws Exception {
		File npd = sdcard.file("Ebook/book/77/2.npd");
		npd.getParentFile().mkdirs();
		// The note file is written before the reader starts, and the saved position 1 makes it
		// open on page 2.
		Files.write(npd.toPath(), notes.getBytes());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("77", 1).commit();
		ReadActivity a = start(sdcard).get();
		// Waits past the delayed note load before centring the page.
		StartAppTest.settle(1600);
		centre(a);
		return a;
	}

	/** Taps page point (px, py) plus (dx, 0) on screen. */
	static void tapPage(ReadActivity a, float px, float py, float dx) throws Exception {
		float[] p = { px, py };
		// Maps page coordinates through the page view's current matrix into view coordinates; dx
		// is then added in screen pixels.
		pageView(a).getImageMatrix().mapPoints(p);
		tap(a, p[0] + dx, p[1]);
	}

	/** A tap in the page's middle while reading (twice: it shows, then hides the toolbars) centres the page. */
	static void centre(ReadActivity a) throws Exception {
		tap(a, 160, 240);
		tap(a, 160, 240);
	}

	View menuButton(ReadActivity a, int id) {
		// Looks the id up inside the note menu only, so ids used elsewhere in the layout are not
		// matched.
		return a.findViewById(R.id.mNotePopViewContainer).findViewById(id);
	}

	@Test
	public void aTappedNoteIsEditedRecolouredResizedOrDeletedAndThatIsSaved() throws Exception {
		ReadActivity a = onNotedPage(String.format(TAG_LINE, "old text"));
		click(a, R.id.go_note_button);
		click(a, R.id.mNoteLine);
		drag(a, 40, 60, 200, 62);
		click(a, R.id.mNoteRect);
		drag(a, 40, 100, 120, 160);

		// The line lies at y 60 to 62, so 120,61 hits it and opens its menu. Black is chosen and,
		// after a second tap, size row 0.
		tap(a, 120, 61);
		menuButton(a, R.id.ibtn_color_note).performClick();
		popup().getContentView().findViewById(R.id.mNoteColorDlgToBlk).performClick();
		tap(a, 120, 61);
		menuButton(a, R.id.ibtn_size_note).performClick();
		tapRow((ListView) popup().getContentView().findViewById(R.id.note_line_size_list), 0);
		// 80,130 lies inside the rectangle 40,100 to 120,160, which is then deleted.
		tap(a, 80, 130);
		menuButton(a, R.id.ibtn_del_note).performClick();
		// The tag at page point 100,300 is opened for editing and must show its loaded text.
		tapPage(a, 100, 300, 5);
		menuButton(a, R.id.ibtn_edit_note).performClick();
		TagEditor tag = (TagEditor) a.findViewById(R.id.mTagEditor);
		assertEquals("old text", tag.mTagText.getText().toString());
		tag.mTagText.setText("new text");
		done(tag);
		click(a, R.id.mNoteCloseBtn);

		String saved = new String(Files.readAllBytes(sdcard.file("Ebook/book/77/2.npd").toPath()));
		assertTrue(saved, saved.contains("new text") && !saved.contains("old text") && !saved.contains("<rect>"));
		// An int concatenated to a String prints in decimal, so 0x80000000 appears as -2147483648.
		// Size row 0 is saved as 2.0.
		assertTrue(saved, saved.matches("(?s).*<line>.*<size>2.0</size><color>" + 0x80000000 + "</color>.*"));
	}

	@Test
	public void linksCheckTheirEntryAndOpenAPageOrTheBrowser() throws Exception {
		// Starts at position 0, so these links live on page 1, and a link to page 3 moves the
		// gallery to position 2.
		ReadActivity a = start(sdcard).get();
		StartAppTest.settle(1300);
		centre(a);
		click(a, R.id.go_note_button);
		click(a, R.id.mNoteLink);
		drag(a, 40, 100, 140, 160);
		Dialog d = ShadowDialog.getLatestDialog();
		EditText pageNo = (EditText) d.findViewById(R.id.etPageNo);
		// An empty page number on OK gives the not-null toast and adds no shape.
		pageNo.setText("");
		d.findViewById(R.id.btnNoteLinkEditOK).performClick();
		assertEquals(a.getString(R.string.note_pageno_not_null), ShadowToast.getTextOfLatestToast());
		// "4" is refused while it is being typed: the error toast appears and the field is
		// emptied. A new drag then reopens the dialog for the same rectangle.
		type(pageNo, "4");
		assertEquals(a.getString(R.string.input_page_no_error), ShadowToast.getTextOfLatestToast());
		assertEquals("", pageNo.getText().toString());
		drag(a, 40, 100, 140, 160);
		d = ShadowDialog.getLatestDialog();
		pageNo = (EditText) d.findViewById(R.id.etPageNo);
		pageNo.setText("");
		type(pageNo, "3");
		d.findViewById(R.id.btnNoteLinkEditOK).performClick();

		drag(a, 150, 200, 250, 260);
		d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btnHttpLink).performClick();
		d.findViewById(R.id.btnNoteLinkEditOK).performClick();
		// The rejected entries (empty, then an ftp address) add nothing, so only the two accepted
		// links end up in the stack.
		assertEquals(a.getString(R.string.note_url_not_null), ShadowToast.getTextOfLatestToast());
		drag(a, 150, 200, 250, 260);
		d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btnHttpLink).performClick();
		((EditText) d.findViewById(R.id.etHttpLink)).setText("ftp://127.0.0.1/x");
		d.findViewById(R.id.btnNoteLinkEditOK).performClick();
		assertEquals(a.getString(R.string.note_url_format_error), ShadowToast.getTextOfLatestToast());
		drag(a, 150, 200, 250, 260);
		d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btnHttpLink).performClick();
		((EditText) d.findViewById(R.id.etHttpLink)).setText("http://127.0.0.1/x");
		d.findViewById(R.id.btnNoteLinkEditOK).performClick();
		assertEquals("NoteLink NoteLink", kinds(pageView(a)));
		click(a, R.id.mNoteCloseBtn);

		// 200,230 lies in the web link's rectangle (150..250 by 200..260) and starts an
		// ACTION_VIEW. 90,130 lies in the page link's rectangle and turns to position 2.
		tap(a, 200, 230);
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1/x", browser.getDataString());
		tap(a, 90, 130);
		assertEquals(2, page(a));
	}

	static void type(EditText et, String text) {
		// Moves the cursor to the end and inserts there, so the text arrives as a typed edit.
		et.setSelection(et.length());
		et.getText().insert(et.getSelectionStart(), text);
	}

	@Test
	public void noteListOpensANotedPageHidesShowsAndClearsNotesAndOpensTheNotepad() throws Exception {
		ReadActivity a = onNotedPage(String.format(TAG_LINE, "a note"));
		// From position 0, the note list has a single row, for page 2, and tapping it turns there.
		// The 1600 ms wait lets that page's notes load.
		click(a, R.id.btn_prev);
		click(a, R.id.go_note_list_button);
		View v = popup().getContentView();
		ListView list = (ListView) v.findViewById(R.id.note_list_lv_list);
		assertEquals(1, list.getAdapter().getCount());
		tapRow(list, 0);
		assertEquals(1, page(a));
		StartAppTest.settle(1600);
		assertEquals("TextLink", kinds(pageView(a)));

		click(a, R.id.go_note_list_button);
		v = popup().getContentView();
		// The hide button toggles: pressed once it hides the notes, pressed again it shows them
		// and the note button works again.
		v.findViewById(R.id.btn_view_hide_note).performClick();
		// with notes hidden, the note button only tells so, and the page stays in reading mode
		click(a, R.id.go_note_button);
		assertEquals(a.getString(R.string.view_note_tip), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, a.findViewById(R.id.mNoteTools).getVisibility());
		assertEquals(false, Global.isDraw);
		click(a, R.id.go_note_list_button);
		v = popup().getContentView();
		v.findViewById(R.id.btn_view_hide_note).performClick();
		click(a, R.id.go_note_button);
		assertEquals(View.VISIBLE, a.findViewById(R.id.mNoteTools).getVisibility());

		click(a, R.id.go_note_list_button);
		// Delete all asks first, and only the positive button empties the page's stack.
		popup().getContentView().findViewById(R.id.btn_delete_all_note).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StartAppTest.settle(50);
		assertEquals("", kinds(pageView(a)));

		click(a, R.id.go_note_list_button);
		popup().getContentView().findViewById(R.id.btnMyNote).performClick();
		// The notepad intent carries the book id, the shown page number 2 (not position 1), and
		// the book's folder.
		Intent notepad = shadowOf(a).getNextStartedActivity();
		assertEquals(RNotepadActivity.class.getName(), notepad.getComponent().getClassName());
		assertEquals("77", notepad.getStringExtra("bookid"));
		assertEquals(2, notepad.getIntExtra("pageid", -1));
		assertEquals(sdcard.file("Ebook/book/77").getPath(), notepad.getStringExtra("bookpath"));

		RNotepadActivity n = Robolectric.buildActivity(RNotepadActivity.class, notepad).setup().get();
		StartAppTest.settle(300);
		ListView notes = n.getListView();
		assertEquals(1, notes.getAdapter().getCount());
		View row = notes.getAdapter().getView(0, null, notes);
		// The notepad lists one row, labelled with page 2 and the current-page mark.
		assertEquals("第2页(当前页)", ((TextView) row.findViewById(R.id.notepad_date)).getText().toString());
	}

	@Test
	public void aNewTagDoesNotOverwriteAViewedOneAndTextNotesKeepAnyWords() throws Exception {
		// One tag's text contains "link:" and "rect", words that must survive saving as plain
		// text.
		ReadActivity a = onNotedPage(String.format(TAG_LINE, "see link: rect")
				+ "<flag>uploaded</flag><text><100 400> old tag </text><size>10.0</size><color>-65536</color>\n");
		assertEquals("TextLink TextLink", kinds(pageView(a)));
		// viewing a tag while reading
		tapPage(a, 100, 400, 5);
		TagEditor tag = (TagEditor) a.findViewById(R.id.mTagEditor);
		assertEquals(View.VISIBLE, tag.getVisibility());
		done(tag);
		// then a new one
		click(a, R.id.go_note_button);
		click(a, R.id.mNoteTag);
		tap(a, 200, 250);
		tag.mTagText.setText("new tag");
		done(tag);
		click(a, R.id.mNoteCloseBtn);
		String saved = new String(Files.readAllBytes(sdcard.file("Ebook/book/77/2.npd").toPath()));
		assertTrue(saved, saved.contains("old tag") && saved.contains("new tag") && saved.contains("see link: rect"));
	}

	/**
	 * A non-text note line, kept ahead of the text notes when the notepad rewrites the file.
	 */
	static final String LINE = "<flag>uploaded</flag><line>1 2 3 4</line><size>2.0</size><color>-1</color>\n";

	@Test
	public void theNotepadEditsDeletesAndAddsTheBooksTextNotes() throws Exception {
		File one = sdcard.file("Ebook/book/77/1.npd"), two = sdcard.file("Ebook/book/77/2.npd");
		one.getParentFile().mkdirs();
		// Page 1 also gets a note, so the notepad lists two pages and deleting page 2 can be seen
		// to spare 1.npd.
		Files.write(one.toPath(), String.format(TAG_LINE, "page one").getBytes());
		ReadActivity a = onNotedPage(String.format(TAG_LINE, "a note") + LINE);
		click(a, R.id.go_note_list_button);
		popup().getContentView().findViewById(R.id.btnMyNote).performClick();
		RNotepadActivity n = Robolectric.buildActivity(RNotepadActivity.class, shadowOf(a).getNextStartedActivity())
				.setup().get();
		StartAppTest.settle(300);
		ListView list = n.getListView();
		// The notepad's loading threads must have ended once the list is shown.
		assertEquals("第1页 第2页(当前页) ", pages(list));
		assertEquals(0, StartAppTest.running(RNotepadActivity.class));

		// "本页笔记" opens the page's text notes; back stores the edit
		n.findViewById(R.id.notepad_add).performClick();
		StartAppTest.settle(300);
		// The notepad's edit box is the first child of R.id.notepad and shows the page's tag text.
		EditText box = (EditText) ((ViewGroup) n.findViewById(R.id.notepad)).getChildAt(0);
		assertEquals("a note", box.getText().toString());
		assertEquals(0, StartAppTest.running(RNotepadActivity.class));
		box.setText("edited\nnote");
		n.onBackPressed();
		StartAppTest.settle(300);
		// the storing thread ends once its progress dialog is gone
		assertEquals(0, StartAppTest.running(RNotepadActivity.class));
		assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
		String saved = new String(Files.readAllBytes(two.toPath()));
		// Saving keeps the line note first, stores the newline as &nbsp; inside the text, and
		// drops the old text.
		assertTrue(saved, saved.startsWith(LINE) && saved.contains("> edited&nbsp;note </text>") && !saved.contains("a note"));

		// a long press on a row asks, then deletes
		View row = list.getChildAt(1);
		// Holds row 1, page 2, for 800 ms so it counts as a long press, at a y inside that row.
		touch(list, MotionEvent.ACTION_DOWN, 160, row.getTop() + 10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		touch(list, MotionEvent.ACTION_UP, 160, row.getTop() + 10);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确定删除此页笔记？", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StartAppTest.settle(100);
		// Confirming removes only page 2's note file, and the list falls to page 1 alone.
		assertTrue(!two.exists() && one.exists());
		assertEquals("第1页 ", pages(list));

		// now "本页笔记" adds a note for the page
		n.findViewById(R.id.notepad_add).performClick();
		((EditText) n.findViewById(R.id.notepad_edit)).setText("new\nfor two");
		n.onBackPressed();
		StartAppTest.settle(300);
		assertEquals(0, StartAppTest.running(RNotepadActivity.class));
		saved = new String(Files.readAllBytes(two.toPath()));
		assertTrue(saved, saved.startsWith("<flag>unupload</flag><text><200 100> new&nbsp;for two </text>"));
		assertEquals("第1页 第2页(当前页) ", pages(list));

		// the reader opened again shows it
		ReadActivity b = start(sdcard).get();
		StartAppTest.settle(1600);
		centre(b);
		// The new reader shows the tag with its newline restored from &nbsp;.
		tapPage(b, 200, 100, 5);
		assertEquals("new\nfor two", ((TagEditor) b.findViewById(R.id.mTagEditor)).mTagText.getText().toString());
	}

	static String pages(ListView list) {
		// Each label is followed by a space, so two rows give "a b ".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View r = list.getAdapter().getView(i, null, list);
			sb.append(((TextView) r.findViewById(R.id.notepad_date)).getText()).append(' ');
		}
		return sb.toString();
	}
}
