/*
 * Each test starts with both static handles closed. former writes an ebook.db at a chosen schema
 * version holding only the mark table. The tests then open that file through Database and check
 * what they get.
 */
package com.cn.vellarex.ebook.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.cn.vellarex.ebook.utils.DownloadUtils;

/** ebook.db's shared handle, and a database a former version of the app left */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** the handles are static: this test's database, and none left to the next test */
	@Before
	@After
	public void reset() {
		// Both closes run before and after every test, so no test inherits another's open handle.
		new DownloadUtils(app).closeDB();
		DatabaseHelper.closeDB();
	}

	/** ebook.db at the version given, holding only the mark table */
	private void former(int version) {
		File path = app.getDatabasePath("ebook.db");
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		// The file is made with a raw SQLiteDatabase, so only this table exists and its version is
		// set by hand.
		old.execSQL("create table mark (_id INTEGER PRIMARY KEY AUTOINCREMENT, mark text not null , name text not null, page text not null)");
		old.setVersion(version);
		old.close();
	}

	@Test
	public void closingOneUserOfTheHandleLeavesItToTheOthers() {
		Database one = new Database(app);
		one.open();
		Database two = new Database(app);
		two.open();
		DownloadUtils utils = new DownloadUtils(app);
		assertTrue(utils.hasNoInfo("u"));
		// After one.close and utils.closeDB, two still queries: one user's close must not shut the
		// handle for the others, and one can reopen it.
		one.close();
		utils.closeDB();
		two.query("books").close();
		one.open();
		one.query("books").close();
		assertTrue(utils.hasNoInfo("u"));
	}

	@Test
	public void aBooksTableIsAddedToAVersion2Database() {
		former(2);
		Database db = new Database(app);
		db.open();
		// This insert succeeds only if opening the version-2 file created a books table with these
		// columns.
		db.execSQL("insert into books(bookname,bookid,url,dir,license,freekey) values(?,?,?,?,?,?)", new String[] { "n", "1", "u", "d", "l", "k" });
		assertEquals(1, db.query("books").getCount());
	}

	/** a newer version of the app left it */
	@Test
	public void aDatabaseThatCannotBeOpenedThrows() throws Exception {
		former(8);
		Exception[] thrown = { null };
		// The open runs on a daemon thread joined for at most 20 s, so a hang fails the assertion
		// instead of blocking the run. The one-element array carries the exception out of the
		// lambda.
		Thread t = new Thread(() -> {
			try {
				new Database(app).open();
			} catch (SQLiteException e) {
				thrown[0] = e;
			}
		});
		t.setDaemon(true);
		t.start();
		t.join(20000);
		assertTrue(thrown[0] != null);
	}
}
