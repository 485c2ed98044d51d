/*
 * Runs the notepad's upload against a local SiteServer that writes the rows it receives under its
 * folder; setUp starts it on a temporary folder and tearDown stops it. The test fills the Global
 * login fields and writes a note through the add and upload buttons. It then waits for the toast
 * the upload posts and reads the stored row back. It also covers an empty site address and an
 * empty note.
 */
package com.cn.vellarex.ebook.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.widget.EditText;

import com.cn.vellarex.ebook.EbookActivity;
import com.cn.vellarex.ebook.Global;
import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.SdCard;
import com.cn.vellarex.ebook.SiteServer;
import com.cn.vellarex.ebook.StartAppTest;

/** The notepad's upload to the site, against the stand-in stubs/Site.java. */
@RunWith(RobolectricTestRunner.class)
public class NotepadActivitySiteTest {
	@Rule
	public SdCard sdcard = new SdCard();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SiteServer site;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own server and its own folder.
		site = new SiteServer(tmp.getRoot(), "u1 p1");
	}

	@After
	public void tearDown() {
		site.stop();
	}

	private static void waitForToast(String text) throws Exception {
		// Polls up to 100 times, settling 100 ms each (about 10 s), because the toast comes from a
		// background upload.
		for (int i = 0; i < 100 && !ShadowToast.showedToast(text); i++) {
			StartAppTest.settle(100);
		}
		assertTrue("toast " + text, ShadowToast.showedToast(text));
	}

	private static void write(NotepadActivity activity, String text) {
		// Each note starts with add, so the edit holds a fresh note before upload.
		activity.findViewById(R.id.notepad_add).performClick();
		((EditText) activity.findViewById(R.id.notepad_edit)).setText(text);
		activity.findViewById(R.id.notepad_upload).performClick();
	}

	@Test
	public void uploadSendsTheNoteToTheSite() throws Exception {
		// signed in, as the shelf leaves it
		EbookActivity.isLogin = true;
		Global.dimainUrl = "http://" + site.domain();
		Global.database = "db";
		Global.uid = Global.user = "u1";
		Global.run_id = "r1";
		NotepadActivity activity = Robolectric.buildActivity(NotepadActivity.class).setup().get();

		write(activity, "今天 复习\n第三章");
		waitForToast("云同步成功");

		// The row is read as GBK. Its fields are tab-separated, and in c2 the space became &nbsp;
		// and the newline became </br>.
		String row = new String(Files.readAllBytes(new File(site.dir, "site/book_remark.txt").toPath()), "GBK");
		assertEquals("docno=1\tuser=u1\tc1=notepad\tc3=u1\tc1d=note\tc4=\tc2=今天&nbsp;复习</br>第三章\n", row);
		// the upload's thread ends once it has sent the result
		assertEquals(0, StartAppTest.running(NotepadActivity.class));

		// without a site address the note can't go
		Global.dimainUrl = "";
		write(activity, "再写一条");
		waitForToast("请登陆后再上传");

		// Reset so the next check reads only this toast.
		ShadowToast.reset();
		// Upload right after add, with nothing typed, is refused at once, so no wait is needed
		// before reading the toast.
		activity.findViewById(R.id.notepad_add).performClick();
		activity.findViewById(R.id.notepad_upload).performClick();
		assertEquals("没有作下任何信息", ShadowToast.getTextOfLatestToast());
	}
}
