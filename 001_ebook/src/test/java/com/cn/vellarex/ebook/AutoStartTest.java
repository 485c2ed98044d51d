/*
 * Checks that a boot-completed broadcast leads to a start request for MessageService, named
 * explicitly by this app's package and class.
 */
package com.cn.vellarex.ebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Intent;

import com.cn.vellarex.ebook.service.MessageService;

@RunWith(RobolectricTestRunner.class)
public class AutoStartTest {
	@Rule
	public SdCard sdcard = new SdCard();

	@Test
	public void bootStartsTheMessageService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		StartAppTest.settle(0);
		// Robolectric records started services instead of running them; the first recorded one
		// must be MessageService.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MessageService.class.getName(), started.getComponent().getClassName());
		assertEquals(app.getPackageName(), started.getComponent().getPackageName());
	}
}
