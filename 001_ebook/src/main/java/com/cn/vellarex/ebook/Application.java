package com.cn.vellarex.ebook;

import android.os.Handler;
import android.os.Message;

/**
 * 类功能描述：处理与Activity、service交互的消息
 * 
 */
public class Application extends android.app.Application {
	/**
	 * Each handler receives messages for one side: handler for the Activity, serviceHandler for
	 * the service, mainHandler for the main thread.
	 */
	private Handler handler = null;
	private Handler serviceHandler = null;
	private Handler mainHandler = null;

	/**
	 * 推送消息到主线程里
	 * 
	 * @param msg
	 *            消息msg
	 */
	public void despachMainMessage(Message msg) {
		// A message sent before a handler is registered is dropped without notice.
		if (mainHandler != null) {
			mainHandler.sendMessage(msg);
		}
	}

	/**
	 * 推送消息到Activity或者Service中
	 * 
	 * @param msg
	 *            消息msg
	 * @param isService
	 *            是否是服务,true:service false:Activity
	 */
	public void despachMessage(Message msg, boolean isService) {
		if (isService) {
			if (serviceHandler != null) {
				serviceHandler.sendMessage(msg);
			}
		} else {
			if (handler != null) {
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * 推送消息的重载方法，参考上面方法
	 * 
	 * @param msg
	 *            消息id
	 * @param isService
	 *            是否是服务，true:service false:Activity
	 */
	public void despachMessage(int msg, boolean isService) {
		if (isService) {
			if (serviceHandler != null) {
				serviceHandler.sendEmptyMessage(msg);
			}
		} else {
			if (handler != null) {
				handler.sendEmptyMessage(msg);
			}
		}
	}

	/**
	 * 设置Activity和Service的处理类
	 * 
	 * @param handler
	 *            消息处理类
	 * @param isService
	 *            是否是服务 ，true：service false:Activity
	 */
	public void setHandler(Handler handler, boolean isService) {
		if (isService) {
			// Only the first handler registered for each side is kept. The service handler is
			// never cleared, so it can't be replaced.
			if (serviceHandler == null) {
				this.serviceHandler = handler;
			}
		} else {
			if (this.handler == null) {
				this.handler = handler;
			}
		}
	}

	/**
	 * 设置与主线程交互的类
	 * 
	 * @param handler
	 */
	public void setMainHandler(Handler handler) {
		if (mainHandler == null) {
			mainHandler = handler;
		}
	}

	/**
	 * 销毁Activity处理消息的类
	 */
	public void destroyHandler() {
		// Only the Activity handler is cleared, so a new Activity can register its own handler
		// afterwards.
		handler = null;
	}
}
