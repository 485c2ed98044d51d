/*
 * Tests BrowserfilesActivity on files written to the emptied storage folder. browse starts it with
 * a path and an optional flag extra, click taps a list entry by its "name", and swipe sends a
 * horizontal press and release. Without a flag, tapping a folder of images opens ShowPPTActivity
 * and tapping a file sends a view intent. With flag "local" or "path", tapping a file returns its
 * path and finishes the picker.
 */
package com.cn.vellarex.ebook.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.SdCard;
import com.cn.vellarex.ebook.ppt.ShowPPTActivity;

/** The file browser in its three modes, and the slide viewer it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserfilesActivityTest {
	@Rule
	public SdCard sdcard = new SdCard();

	private File png(String path, int w) throws Exception {
		File file = sdcard.file(path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// Each image is w by 10 pixels and encoded as PNG whatever the file's extension.
		Bitmap.createBitmap(w, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	private static Activity browse(String flag, File path) {
		Intent intent = new Intent().putExtra("path", path.getPath());
		if (flag != null)
			intent.putExtra("flag", flag);
		return Robolectric.buildActivity(BrowserfilesActivity.class, intent).setup().get();
	}

	private static void click(Activity a, String name) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("name"))) {
				// The click goes by position with a null view, so no row view has to exist.
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no " + name);
	}

	/**
	 * A press at x = from and a release at x = to 200 ms later, both at y = 50. Going from 300 to
	 * 100 moves left and shows the next slide; 100 to 300 shows the previous one.
	 */
	private static void swipe(View view, float from, float to) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, to, 50, 0));
	}

	@Test
	public void browsingOpensASlideFolderAndSwipesThroughIt() throws Exception {
		// Three files are written, yet the index never passes 1, so only two of them are shown as
		// slides.
		png("Ebook/slides/0.gif", 5);
		png("Ebook/slides/1.png", 11);
		png("Ebook/slides/2.png", 22);
		Activity browser = browse(null, sdcard.file("Ebook"));

		click(browser, "slides");
		Intent show = shadowOf(browser).getNextStartedActivity();
		assertEquals(ShowPPTActivity.class.getName(), show.getComponent().getClassName());
		ShowPPTActivity ppt = Robolectric.buildActivity(ShowPPTActivity.class, show).setup().get();
		ViewFlipper flipper = (ViewFlipper) ppt.findViewById(R.id.viewFlipper);

		swipe(flipper.getChildAt(0), 300, 100);
		assertEquals(1, ppt.mIndexHelpPic);
		// The flipper still holds one child, so the shown slide replaces the old one rather than
		// being added.
		assertEquals(1, flipper.getChildCount());
		swipe(flipper.getChildAt(0), 300, 100);
		// At the last slide a further swipe only shows a toast and leaves the index at 1; the
		// first slide behaves the same way below.
		assertEquals("已经是最后一页了", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ppt.mIndexHelpPic);
		swipe(flipper.getChildAt(0), 100, 300);
		assertEquals(0, ppt.mIndexHelpPic);
		swipe(flipper.getChildAt(0), 100, 300);
		assertEquals("已经是第一页了", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ppt.mIndexHelpPic);
	}

	@Test
	public void pickingModesReturnThePathAndBrowsingOpensTheFile() throws Exception {
		File doc = png("Ebook/docs/a.png", 5);
		// Both picking flags behave alike: the folder is entered and shown in the path view, the
		// file's path comes back with RESULT_OK, and the picker finishes.
		for (String flag : new String[] { "local", "path" }) {
			Activity picker = browse(flag, sdcard.file("Ebook"));
			click(picker, "docs");
			assertEquals(sdcard.file("Ebook/docs").getPath(), ((TextView) picker.findViewById(R.id.path)).getText().toString());
			click(picker, "a.png");
			assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
			assertEquals(doc.getPath(), shadowOf(picker).getResultIntent().getStringExtra("path"));
			assertTrue(picker.isFinishing());
		}

		Activity browser = browse(null, sdcard.file("Ebook/docs"));
		// file_dict_return moves up one folder, here from Ebook/docs to Ebook.
		browser.findViewById(R.id.file_dict_return).performClick();
		assertEquals(sdcard.file("Ebook").getPath(), ((TextView) browser.findViewById(R.id.path)).getText().toString());
		click(browser, "docs");
		click(browser, "a.png");
		Intent view = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertEquals(doc.getPath(), view.getData().getPath());

		// a folder that is missing, two levels deep: 上一级 climbs to the first one there is
		Activity missing = browse(null, sdcard.file("Ebook/none/deeper"));
		assertEquals("无法打开文件夹：" + sdcard.file("Ebook/none/deeper").getPath(), ShadowToast.getTextOfLatestToast());
		missing.findViewById(R.id.file_dict_return).performClick();
		missing.findViewById(R.id.file_dict_return).performClick();
		// Two steps up from Ebook/none/deeper land on Ebook, and click then throws unless docs is
		// listed there.
		assertEquals(sdcard.file("Ebook").getPath(), ((TextView) missing.findViewById(R.id.path)).getText().toString());
		click(missing, "docs");
	}
}
