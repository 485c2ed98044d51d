/*
 * Checks ParseData.parse against book files built by the IfhbBook test helper. Stored pages are
 * asked for by page number, and page text by t plus a number, read back as GBK. A 2.3 book is
 * built with a licence tail that is then cut off, and it decodes only after verifyfile is given
 * that licence. An unknown page and a missing file both come back as empty arrays.
 */
package com.cn.vellarex.ebook.parse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.cn.vellarex.ebook.IfhbBook;

@RunWith(RobolectricTestRunner.class)
public class ParseDataTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The same KEY goes to the builder and to parse, so the key that encodes a book also decodes
	 * it.
	 */
	private static final String KEY = "device-key-1";
	private static final String HTML = "<html><body>page one</body></html>";

	private ParseData parseData() {
		return new ParseData(RuntimeEnvironment.getApplication());
	}

	@Test
	public void decodesCoverPagesAndTextOfAnOldBook() throws Exception {
		File book = new IfhbBook("2.0", KEY, "")
				.page("0", IfhbBook.GIF).page("1", HTML)
				.texts("the text of page two", "the text of page three")
				.write(tmp.newFile("b.ifhb"));
		ParseData pd = parseData();

		// Page "0" comes back byte for byte, and "t2" and "t3" return the first and second strings
		// given to texts(), so text ids start at 2 in this book.
		assertArrayEquals(IfhbBook.GIF, pd.parse(book.getPath(), "0", "7", KEY));
		assertEquals(HTML, new String(pd.parse(book.getPath(), "1", "7", KEY)));
		assertEquals("the text of page two", new String(pd.parse(book.getPath(), "t2", "7", KEY), "GBK"));
		assertEquals("the text of page three", new String(pd.parse(book.getPath(), "t3", "7", KEY), "GBK"));
	}

	@Test
	public void newBookDecodesOnlyWithItsLicenceTail() throws Exception {
		String licence = "0123456789abcdef0123456789abcdef";
		File book = new IfhbBook("2.3", KEY, licence).page("0", IfhbBook.GIF).write(tmp.newFile("b.ifhb"));
		// the book is written with its tail; cut it off to have the file as the site sends it
		byte[] all = java.nio.file.Files.readAllBytes(book.toPath());
		// Drops the last 32 bytes, the licence's length.
		java.nio.file.Files.write(book.toPath(), Arrays.copyOf(all, all.length - licence.length()));
		ParseData pd = parseData();
		// Without its tail the page does not decode to the GIF.
		assertFalse(Arrays.equals(IfhbBook.GIF, pd.parse(book.getPath(), "0", "7", KEY)));

		pd.verifyfile(book.getPath(), licence);

		assertArrayEquals(IfhbBook.GIF, pd.parse(book.getPath(), "0", "7", KEY));
	}

	@Test
	public void unknownPageAndMissingFileGiveEmptyArrays() throws Exception {
		File book = new IfhbBook("2.0", KEY, "").page("0", IfhbBook.GIF).write(tmp.newFile("b.ifhb"));
		ParseData pd = parseData();

		// Page 5 was never written, so it yields an empty array.
		assertEquals(0, pd.parse(book.getPath(), "5", "7", KEY).length);
		// A path with no file behind it yields an empty array as well.
		assertEquals(0, pd.parse(new File(tmp.getRoot(), "none.ifhb").getPath(), "0", "7", KEY).length);
	}
}
