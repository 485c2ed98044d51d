/*
 * Drives the Wi-Fi images screen end to end under Robolectric with native graphics. open() reaches
 * the screen the way a user does, through the shelf page's JavaScript interface, and waits until
 * the screen's UDP helper has bound its socket. send() then fires PNG bytes built by png() at the
 * loopback port. slots() renders the images view into a bitmap and samples the centre of each of
 * eight equal horizontal bands. The tests check that slots fill in arrival order, that a datagram
 * that is not an image takes no slot, and that destroying the screen frees the port and the
 * multicast lock.
 */
package com.cn.vellarex.ebook.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.view.View;
import android.webkit.WebView;

import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.SdCard;
import com.cn.vellarex.ebook.StartAppTest;

/** The Wi-Fi images screen: images sent as UDP datagrams to port 19211 fill its eight slots. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	@Rule
	public SdCard sdcard = new SdCard();

	/**
	 * Builds a size by size bitmap of one flat colour and encodes it losslessly as PNG, so a pixel
	 * sampled in the drawn slot can equal the colour exactly.
	 */
	private static byte[] png(int color, int size) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * A fresh unbound socket sends one datagram to loopback and is closed at once. UDP gives no
	 * delivery acknowledgement, so callers must wait for the screen to pick the datagram up, which
	 * slots() does by settling first.
	 */
	private static void send(byte[] data) throws Exception {
		DatagramSocket socket = new DatagramSocket();
		socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 19211));
		socket.close();
	}

	/** Opens the screen from the shelf page's wifi image, as the app does, once it listens. */
	private static ActivityController<MainActivity> open() throws Exception {
		// The shelf activity hosts the WebView whose "notes" interface the page's script calls;
		// getSrc with the wifi image URL is what opens this screen.
		Activity shelf = StartAppTest.startLauncher();
		Object notes = shadowOf((WebView) shelf.findViewById(R.id.web)).getJavascriptInterface("notes");
		Method getSrc = notes.getClass().getMethod("getSrc", String.class);
		// setAccessible lets the reflective call go through even when the interface class itself
		// is not public.
		getSrc.setAccessible(true);
		getSrc.invoke(notes, "file:///android_asset/images/wifi.jpg");
		// getSrc is expected to have started MainActivity; its intent is replayed here, with
		// setup() driving create, start and resume.
		Intent intent = shadowOf(shelf).getNextStartedActivity();
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
		Object helper = ReflectionHelpers.getField(screen.get(), "udpHelper");
		// The helper binds its socket on another thread, so this polls up to 100 times at 20 ms
		// (about 2 s) before asserting; a datagram sent before the bind would be lost.
		for (int i = 0; i < 100 && ReflectionHelpers.getField(helper, "datagramSocket") == null; i++) {
			Thread.sleep(20);
		}
		assertNotNull(ReflectionHelpers.getField(helper, "datagramSocket"));
		return screen;
	}

	/** The colours in the middle of the eight slots, as the screen draws them. */
	private static int[] slots(Activity screen) throws Exception {
		// Lets the receive thread and the main looper deliver pending images before the view is
		// drawn.
		StartAppTest.settle(200);
		View view = screen.findViewById(R.id.imagesview);
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		int[] colors = new int[8];
		for (int i = 0; i < 8; i++) {
			// Slot i is band i of eight equal bands stacked down the view, sampled at the centre
			// row height*(2i+1)/16; for a 480-pixel view, slot 0 is read at y=30 and slot 7 at
			// y=450.
			colors[i] = shot.getPixel(view.getWidth() / 2, view.getHeight() * (2 * i + 1) / 16);
		}
		return colors;
	}

	@Test
	public void sentImagesFillTheSlotsUntilTheScreenCloses() throws Exception {
		ActivityController<MainActivity> screen = open();
		send(png(Color.RED, 8));
		int[] colors = slots(screen.get());
		// Only the first slot is filled so far; an empty slot draws white.
		assertEquals(Color.RED, colors[0]);
		assertEquals(Color.WHITE, colors[1]);
		send(png(Color.BLUE, 8));
		colors = slots(screen.get());
		assertEquals(Color.RED, colors[0]);
		assertEquals(Color.BLUE, colors[1]);
		assertEquals(Color.WHITE, colors[7]);

		// The sleep gives the listener thread time to end before the port and the lock are
		// checked.
		screen.pause().stop().destroy();
		Thread.sleep(200);
		// the listener let go of the port, and of the multicast lock it took for the next datagram
		new DatagramSocket(19211).close();
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
	}

	@Test
	public void imagesArrivingTogetherKeepTheirOwnBytesAndNoImageIsSkipped() throws Exception {
		ActivityController<MainActivity> screen = open();
		// Three datagrams go out back to back: a valid image, plain text that decodes to no
		// bitmap, and a larger image. The checks below fail if a later packet's bytes replace an
		// earlier one's or if the text takes a slot.
		send(png(Color.RED, 8));
		send("not an image".getBytes());
		send(png(Color.GREEN, 64));
		// Extra wait so all three datagrams are handled before slots() settles and draws.
		Thread.sleep(200);
		int[] colors = slots(screen.get());
		assertEquals(Color.RED, colors[0]);
		assertEquals(Color.GREEN, colors[1]);
		// Slot 2 staying white shows the text datagram used no slot.
		assertEquals(Color.WHITE, colors[2]);
		screen.pause().stop().destroy();
	}
}
