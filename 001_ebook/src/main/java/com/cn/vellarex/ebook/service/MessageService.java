/*
 * Holds a runtime battery receiver for the lifetime of the service: it is registered in onCreate
 * and unregistered in onDestroy.
 */
package com.cn.vellarex.ebook.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.cn.vellarex.ebook.BatteryChange;

/**
 * 开机启动的后台服务，运行期间监听电量变化
 */
public class MessageService extends Service
{
	/**
	 * Must equal the app's package for getIntent to name this service.
	 */
	private static final String PACKAGE = "com.cn.vellarex.ebook";
	private BatteryChange batteryChange = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// ACTION_BATTERY_CHANGED only reaches receivers registered at run time.
		batteryChange = new BatteryChange();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(Intent.ACTION_BATTERY_OKAY);
		registerReceiver(batteryChange, filter);
	}

	@Override
	public void onDestroy()
	{
		// The null check and reset keep a second onDestroy from unregistering twice, which Android
		// rejects.
		if (batteryChange != null)
		{
			unregisterReceiver(batteryChange);
			batteryChange = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// null means the service cannot be bound; it runs only when started.
		return null;
	}

	public static Intent getIntent()
	{
		// The service is named by package and class, since implicit service Intents are refused.
		Intent intent = new Intent();
		intent.setClassName(PACKAGE, MessageService.class.getName());
		return intent;
	}
}
