/*
 * Boot receiver: when the boot-completed broadcast arrives, it starts the message service, then
 * logs the package name and the stored login name. It keeps the receiving context in a field so
 * that monitorBatteryState can register a battery-change listener on it. That listener turns the
 * level, status and health extras into an English sentence and prints it.
 */
package com.cn.vellarex.ebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import com.cn.vellarex.ebook.service.MessageService;

/**
 * 类功能描述：开机启动服务
 * 
 */
public class AutoStart extends BroadcastReceiver {
	private static final String action = "android.intent.action.BOOT_COMPLETED";
	private BroadcastReceiver batteryLevelRcvr;// 剩余电量广播变量
	private IntentFilter batteryLevelFilter;// 剩余电量过滤变量

	@Override
	public void onReceive(Context context, Intent intent) {
		// Stored for monitorBatteryState, which calls registerReceiver on it, so that method must
		// run after onReceive; before then, context is still null.
		this.context = context;
		// Any other action is ignored; the constant matches the system boot-completed action
		// string.
		if (intent.getAction().equals(action)) {
			System.out.println("autostart");
			System.out.println("packagename="+context.getPackageName());
			Intent msgIntent = MessageService.getIntent();
			context.startService(msgIntent);
			
			// Reads the user key from the default shared preferences, falling back to "sb" when it
			// is absent, and only prints the value.
			String loginName = PreferenceManager.getDefaultSharedPreferences(
					context).getString("user", "sb");
			System.out.println(loginName);
		}
	}

	private Context context;

	/* 用于监听电池的剩余电量 */
	private void monitorBatteryState() {
		batteryLevelRcvr = new BroadcastReceiver() {
			// 当剩余电量改变时，剩余电量会包含到intent的extra中
			@Override
			public void onReceive(Context context, Intent intent) {
				StringBuilder sb = new StringBuilder();
				int rawlevel = intent.getIntExtra("level", -1);// 获得当前电量
				int scale = intent.getIntExtra("scale", -1);// 获得总电量
				int status = intent.getIntExtra("status", -1);
				int health = intent.getIntExtra("health", -1);
				int level = -1;// percentage, or -1 for unknown
				// The percentage uses integer division, e.g. raw 45 of scale 200 gives 22; missing
				// or non-positive extras leave level at -1.
				if (rawlevel >= 0 && scale > 0) {
					level = (rawlevel * 100) / scale;
				}
				sb.append("The phone");
				if (BatteryManager.BATTERY_HEALTH_OVERHEAT == health) {
					sb.append("'s battery feels very hot!");
				} else {
					switch (status) {
					case BatteryManager.BATTERY_STATUS_UNKNOWN:
						sb.append("no battery.");
						break;
					case BatteryManager.BATTERY_STATUS_CHARGING:
						sb.append("'s battery");
						// Charging bands: a level up to 33 is reported as low, 34 to 84 as plain
						// charging, and anything above 84 as nearly full.
						if (level <= 33) {// 充电时，当电量小于33%时给出提示信息
							sb.append(" is charging, battery level is low[" + level+"]");
						} else if (level <= 84) {
							sb.append(" is charging.["+level+"]");
						} else {
							sb.append(" will be fully charged.");
						}
						break;
					case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					case BatteryManager.BATTERY_STATUS_DISCHARGING:
						// Discharging or not charging: 0 needs charging now, 1 to 33 is low, and
						// anything else, including -1, just reports the level.
						if (level == 0) {
							sb.append(" needs charging right away.");
						} else if (level > 0 && level <= 33) {// 不充电时，当电量小于33%时提示信息
							sb.append(" is about ready to be recharged, battery level is low["+level+"]");
						}else
						{
							sb.append("'s battery level is["+level+"]");
						}
						break;
					case BatteryManager.BATTERY_STATUS_FULL:
						sb.append(" is fully charged.");
						break;
					default:
						sb.append("'s battery is indescribable!");
						break;
					}
				}
				sb.append(' ');
				System.out.println("autostartbattery="+sb.toString());
			}
		};
		batteryLevelFilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		context.registerReceiver(batteryLevelRcvr, batteryLevelFilter);
	}
}
