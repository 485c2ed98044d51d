/*
 * A JUnit rule that runs before each test: it deletes target/sdcard with everything under it,
 * recreates the folder and makes it Robolectric's external storage directory.
 */
package com.cn.vellarex.ebook;

import java.io.File;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app keeps its paths in static fields made once (Global.dirPath, ...), so every test runs on the
 * same external storage folder, emptied before each test.
 */
public class SdCard extends ExternalResource {
	public static final File ROOT = new File("target/sdcard").getAbsoluteFile();

	@Override
	protected void before() {
		delete(ROOT);
		ROOT.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(ROOT.toPath());
	}

	public File file(String path) {
		return new File(ROOT, path);
	}

	private static void delete(File f) {
		// listFiles gives null for a plain file, which ends the recursion. A failed delete is
		// ignored.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}
