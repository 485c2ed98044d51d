/*
 * Runs readbook.main twice on one temporary file: first with a 32-character licence, expecting it
 * appended to the file, then with the path alone, expecting that licence printed.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class ReadbookTest {

	@Test
	public void commandLineAppendsLicenceThenPrintsLast32Bytes() throws Exception {
		File f = File.createTempFile("book", ".ifhb");
		f.deleteOnExit();
		Files.write(f.toPath(), "page data".getBytes());
		String licence = "0123456789abcdef0123456789ABCDEF";

		readbook.main(new String[] { f.getPath(), licence });
		assertEquals("page data" + licence, new String(Files.readAllBytes(f.toPath())));

		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			readbook.main(new String[] { f.getPath() });
		} finally {
			// Restored in finally so a throwing main cannot leave System.out captured for later
			// tests.
			System.setOut(old);
		}
		assertEquals(licence, out.toString().trim());
	}
}
