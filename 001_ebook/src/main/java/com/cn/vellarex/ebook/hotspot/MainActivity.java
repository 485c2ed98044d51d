/*
 * Starts a UdpHelper on its own thread and receives its images through the handler on the main
 * thread. Each decoded image goes into the next of eight slots of the ImagesView.
 */
package com.cn.vellarex.ebook.hotspot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cn.vellarex.ebook.R;

/**
 * 接收局域网广播来的图片，依次显示在八个位置上
 */
public class MainActivity extends Activity
{
	private ImagesView imagesView = null;
	private UdpHelper udpHelper = null;
	private int index = 0;

	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (msg.what == 1)
			{
				Bundle data = msg.getData();
				byte[] image = data.getByteArray("image");
				int len = data.getInt("len");
				// Only the first len bytes of the array are decoded. Bytes that are not an image
				// give null and are dropped without moving the slot.
				Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, len);
				if (bitmap != null)
				{
					imagesView.setBitmap(bitmap, index);
					// Slots run 0..7 and wrap: after slot 7 the next image goes to 0, replacing
					// the oldest.
					index = (index + 1) % 8;
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotmain);
		imagesView = (ImagesView) findViewById(R.id.imagesview);
		WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		udpHelper = new UdpHelper(manager, handler);
		new Thread(udpHelper).start();
	}

	@Override
	protected void onDestroy()
	{
		udpHelper.setIsThreadDisable(true);
		super.onDestroy();
	}
}
