/*
 * Drives MessageService's battery receiver with synthetic ACTION_BATTERY_CHANGED broadcasts and
 * reads the warning window from Robolectric's shadow window manager. Each test starts the service
 * first, because the receiver exists only between its create and its destroy. The helpers battery,
 * overlay and text then send a state and read back what is shown.
 */
package com.cn.vellarex.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import com.cn.vellarex.ebook.service.MessageService;

/** The battery warning that MessageService shows over other apps. */
@RunWith(RobolectricTestRunner.class)
public class BatteryChangeTest {
	@Rule
	public SdCard sdcard = new SdCard();

	@After
	public void tearDown() {
		// BatteryChange keeps nopresent in a static field, which outlives a test, so it is put
		// back to false after each one.
		ReflectionHelpers.setStaticField(BatteryChange.class, "nopresent", false);
	}

	private static void battery(int level, int scale, int status, int health) throws Exception {
		// The extra names are the values of BatteryManager's EXTRA_LEVEL, EXTRA_SCALE,
		// EXTRA_STATUS and EXTRA_HEALTH; the charge is level out of scale, so 15 of 50 is 30%.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("level", level).putExtra("scale", scale).putExtra("status", status).putExtra("health", health));
		StartAppTest.settle(0);
	}

	/** The warning window on screen, or null. */
	private static View overlay() {
		ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
		View found = null;
		for (View view : wm.getViews()) {
			if (view.findViewById(R.update_id.battery_info) != null) {
				assertNull("one warning at a time", found);
				found = view;
			}
		}
		return found;
	}

	private static String text() {
		// Assumes a warning is shown; with none, overlay() is null.
		return ((TextView) overlay().findViewById(R.update_id.battery_info)).getText().toString();
	}

	private static ServiceController<MessageService> startService() {
		// create() runs onCreate, which registers the receiver; startCommand(0, 1) passes flags 0
		// and start id 1.
		return Robolectric.buildService(MessageService.class, MessageService.getIntent()).create().startCommand(0, 1);
	}

	@Test
	public void lowBatteryIsWarnedWhileTheServiceRuns() throws Exception {
		ServiceController<MessageService> service = startService();
		battery(20, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
		assertEquals("电量[ 20 ]过低，为了不影响你的使用，请连接电源！", text());
		overlay().findViewById(R.update_id.battery_button).performClick();
		assertNull(overlay());

		// After destroy the receiver is unregistered, so even 10% raises no warning.
		service.destroy();
		battery(10, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
		assertNull(overlay());
	}

	@Test
	public void warningRulesChargingAndStoppingTheWarnings() throws Exception {
		startService();
		battery(15, 50, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
		assertNull("30% is not low", overlay());
		// Overheating is warned about even while charging at 90%.
		battery(90, 100, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_HEALTH_OVERHEAT);
		assertEquals("电池温度过高，请关机一段时间再使用!", text());
		battery(90, 100, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
		assertNull("charging removes it", overlay());

		// 29% and then 28% while not charging: the text must name the latest level, 28.
		battery(29, 100, BatteryManager.BATTERY_STATUS_NOT_CHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
		battery(28, 100, BatteryManager.BATTERY_STATUS_NOT_CHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
		assertEquals("电量[ 28 ]过低，为了不影响你的使用，请连接电源！", text());
		overlay().findViewById(R.update_id.battery_nopresent).performClick();
		assertNull(overlay());
		// After battery_nopresent, neither a 5% charge nor overheating shows anything.
		battery(5, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_OVERHEAT);
		assertNull("no more warnings", overlay());
	}
}
