/*
 * Battery-change receiver that builds a Chinese warning for overheating or for a discharge level
 * under 30 percent, and shows it as a centred overlay window through the application
 * WindowManager. The wm and view fields track the current overlay. A new warning removes the old
 * overlay first, a charging status removes it with no replacement, and the overlay's buttons
 * remove it as well. Once the second button sets the static nopresent flag, no further overlays
 * are shown for the rest of the process.
 */
package com.cn.vellarex.ebook;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 类功能描述：监听电量变化
 * 
 */
public class BatteryChange extends BroadcastReceiver {
	private AlertDialog dialog=null;
	private static final String action = "android.intent.action.BATTERY_CHANGED";
	private WindowManager wm = null;
	private WindowManager.LayoutParams params;
	private LinearLayout view=null;
	/**
	 * Static, so the opt-out set by the battery_nopresent button holds for every instance of this
	 * receiver until the process ends.
	 */
	private static boolean nopresent=false;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(action)) {
			StringBuilder batterysb = new StringBuilder();
			int rawlevel = intent.getIntExtra("level", -1);// 获得当前电量
			int scale = intent.getIntExtra("scale", -1);// 获得总电量
			int status = intent.getIntExtra("status", -1);//获得电池状态
			int health = intent.getIntExtra("health", -1);//电池容量和运行状态
			int level = -1;// percentage, or -1 for unknown
			if (rawlevel >= 0 && scale > 0) {
				// E.g. raw 25 of scale 100 gives 25, which is under 30 and triggers the warning;
				// without the extras, level stays -1, which is also under 30.
				level = (rawlevel * 100) / scale;
			}
			if (BatteryManager.BATTERY_HEALTH_OVERHEAT == health) {
				batterysb.append("电池温度过高，请关机一段时间再使用!");
			} else {
				switch (status) {
				case BatteryManager.BATTERY_STATUS_UNKNOWN:
					break;
				case BatteryManager.BATTERY_STATUS_CHARGING:
					// Once charging starts, any overlay still showing is removed and wm is
					// cleared, so the next warning builds a fresh window.
					if (wm != null) {
						if(view!=null)
							wm.removeView(view);
						wm = null;
					}
					break;
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
					if (level < 30) {
						batterysb.append("电量[ "+level+" ]过低，为了不影响你的使用，请连接电源！");
					}
					break;
				case BatteryManager.BATTERY_STATUS_FULL:
					break;
				default:
					break;
				}
			}
			System.out.println("batteryreceiver="+batterysb.toString());
			if(!nopresent)
			{
			// Only the overheat and low-level branches append text, and both messages are longer
			// than five characters, so this passes exactly when a warning was built.
			if (batterysb.toString().length()>5) {
				// Removing the previous overlay first keeps at most one warning window on screen.
				if (wm != null) {
					if(view!=null)
						wm.removeView(view);
					wm = null;
				}
				if (wm == null) {
					wm = (WindowManager) context.getApplicationContext()
							.getSystemService(Context.WINDOW_SERVICE);
					params = new WindowManager.LayoutParams();
					view = (LinearLayout) LayoutInflater.from(context).inflate(
							R.layout.downloadremote, null);
					TextView battery=(TextView)view.findViewById(R.update_id.battery_info);
					battery.setText(batterysb.toString());
					view.findViewById(R.update_id.battery_button).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							wm.removeView(view);
							wm = null;
						}
					});
					
					view.findViewById(R.update_id.battery_nopresent).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							nopresent=true;
							wm.removeView(view);
							wm = null;
						}
					});
					// TYPE_PHONE draws above other apps; FLAG_NOT_FOCUSABLE together with
					// FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the apps behind
					// it.
					params.type = WindowManager.LayoutParams.TYPE_PHONE;
					params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
							WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
					params.gravity = Gravity.CENTER;
					params.x = 0;
					params.y = 0;
					// 设置窗口的大小（以象素为单位）
					params.width = WindowManager.LayoutParams.WRAP_CONTENT;
					params.height = WindowManager.LayoutParams.WRAP_CONTENT;
					params.format = PixelFormat.RGBA_8888;
					wm.addView(view, params);
				}
			}
			}
		} else if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
			System.out.println("battery_okay");
		}
	}

}
