/*
 * Checks that what SettingActivity stores reaches the rest of the app: preference values set here
 * are what the next launch logs in with, and the skin picked in its gallery is what the notebook
 * shelf draws as its background. Before each test the database helper is closed and the static
 * Global.index is reset, so one test's state cannot leak into the next. A test that starts a
 * SiteServer keeps it in site so that stop can shut it down.
 */
package com.cn.vellarex.ebook.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.Gallery;

import com.cn.vellarex.ebook.EbookActivity;
import com.cn.vellarex.ebook.Global;
import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.SdCard;
import com.cn.vellarex.ebook.SiteServer;
import com.cn.vellarex.ebook.StartAppTest;
import com.cn.vellarex.ebook.database.DatabaseHelper;
import com.cn.vellarex.ebook.notebook.NoteBookActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingActivityTest {
	@Rule
	public SdCard sdcard = new SdCard();
	private SiteServer site;

	@Before
	public void reset() {
		DatabaseHelper.closeDB();
		// Global.index is static and set by a gallery click, so it is reset before each test.
		Global.index = -1;
	}

	@After
	public void stop() {
		if (site != null)
			site.stop();
	}

	@Test
	public void changedSettingsAreWhatTheNextLoginUses() throws Exception {
		// The second argument pairs the same user and password that the preferences below are set
		// to.
		site = new SiteServer(sdcard.file("site"), "zhang pw1");
		SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
		// what each preference's dialog does on OK
		((EditTextPreference) setting.findPreference("user")).setText("zhang");
		((EditTextPreference) setting.findPreference("passwd")).setText("pw1");
		((ListPreference) setting.findPreference("dimain")).setValue(site.domain());
		((EditTextPreference) setting.findPreference("database")).setText("db1");
		setting.finish();

		// A fresh launch must read the saved preferences rather than any values held by the
		// settings screen.
		StartAppTest.startLauncher();
		StartAppTest.settle(2000);
		assertTrue(EbookActivity.isLogin);
		assertEquals("zhang", Global.uid);
		assertEquals("http://" + site.domain(), Global.dimainUrl);
		assertEquals("db1", Global.database);
	}

	@Test
	public void pickedSkinIsWhatTheNotebookShelfDraws() throws Exception {
		sdcard.file("Ebook/skin").mkdirs();
		FileOutputStream out = new FileOutputStream(sdcard.file("Ebook/skin/wood.png"));
		// The 40-pixel width is what the shelf background is checked against after the pick.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
		Gallery gallery = (Gallery) setting.getListView().findViewById(R.id.gallery);
		// Two entries: the one skin file plus a default at position 0.
		assertEquals(2, gallery.getAdapter().getCount());

		// Position 1 is the skin file, so Global.index becomes 1.
		gallery.performItemClick(null, 1, 1);
		assertEquals(1, Global.index);
		assertEquals("已更换书架皮肤", ShadowToast.getTextOfLatestToast());
		View grid = drawnGrid();
		assertEquals(40, ((BitmapDrawable) grid.getBackground()).getBitmap().getWidth());

		gallery.performItemClick(null, 0, 0);
		// Picking position 0 leaves the grid without a bitmap background.
		assertFalse(drawnGrid().getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void aSkinThatIsNoImageIsListedBlank() throws Exception {
		sdcard.file("Ebook/skin").mkdirs();
		FileOutputStream out = new FileOutputStream(sdcard.file("Ebook/skin/broken.png"));
		out.write("not an image".getBytes());
		out.close();
		SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Gallery gallery = (Gallery) setting.getListView().findViewById(R.id.gallery);
		// A file that is not an image is still listed, so the gallery keeps two children.
		assertEquals(2, gallery.getChildCount());
	}

	private static View drawnGrid() {
		NoteBookActivity notebooks = Robolectric.setupActivity(NoteBookActivity.class);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View grid = notebooks.findViewById(R.id.gridview);
		// The grid may not be laid out, and Math.max keeps both bitmap sides at least 1, since
		// createBitmap rejects zero sizes.
		grid.draw(new Canvas(Bitmap.createBitmap(Math.max(1, grid.getWidth()), Math.max(1, grid.getHeight()),
				Bitmap.Config.ARGB_8888)));
		return grid;
	}
}
