/*
 * Boots the manifest's launcher activity under Robolectric on the emptied storage folder, with
 * helpers other tests reuse. settle drains the main looper repeatedly while background threads
 * run. running counts an owner's inner-class threads still alive, and startLauncher finds and
 * starts the launcher. The test prints the activity, its WebView URL and the toasts, and saves a
 * PNG when the system property "screen" names a file. It then checks the activity class, the book
 * path and the shelf page.
 */
package com.cn.vellarex.ebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

/**
 * Starts the app the way its host does: the launcher activity from the manifest, its start-up threads
 * let run. Run alone (see README), it prints what the screen shows and saves a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
	@Rule
	public SdCard sdcard = new SdCard();

	/** Lets the main looper and the activity's own threads run for up to the given time. */
	public static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The do-while idles at least once even for zero millis. The last idle after the deadline
		// runs whatever was posted during the final sleep.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The threads of owner's inner classes still running, after letting them end for up to 5 s. */
	public static int running(Class<?> owner) throws InterruptedException {
		int n = 0;
		// settle(50) runs after each count, so each of the up to 100 rounds waits at least 50 ms.
		// The last count is returned, 0 once no such thread remains.
		for (int i = 0; i < 100; i++, settle(50)) {
			n = 0;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// The prefix owner + "$" matches threads whose class is nested in owner, including
				// anonymous subclasses. Plain Thread instances are not counted.
				if (t.getClass().getName().startsWith(owner.getName() + "$")) {
					n++;
				}
			}
			if (n == 0) {
				break;
			}
		}
		return n;
	}

	public static Activity startLauncher() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Restricting the intent to this package leaves only the app's own launcher activities,
		// and the first one found is started.
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		// setup takes the activity through create, start and resume and makes it visible. The
		// settle afterwards lets its start-up threads run.
		Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
		settle(1500);
		return activity;
	}

	@Test
	public void launcherShowsTheShelfPage() throws Exception {
		Activity activity = startLauncher();
		WebView web = (WebView) activity.findViewById(R.id.web);
		String url = web.getUrl();
		System.out.println("screen: " + activity.getClass().getName() + " web=" + url);
		System.out.println("toasts shown: " + ShadowToast.shownToastCount() + ", the last: " + ShadowToast.getTextOfLatestToast());
		String png = System.getProperty("screen");
		if (png != null) {
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream(new File(png));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("screen saved: " + png);
		}
		assertEquals(EbookActivity.class, activity.getClass());
		assertEquals(sdcard.file("Ebook/book/ParseData.jar").getPath(), Global.bookpaths + "ParseData.jar");
		assertEquals("file:///android_asset/shelf1.html", url);
	}
}
