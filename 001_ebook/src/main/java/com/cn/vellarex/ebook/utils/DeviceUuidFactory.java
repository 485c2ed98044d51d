/*
 * Reads the id from its own preferences file once per instance, and creates and stores it only
 * when it is absent.
 */
package com.cn.vellarex.ebook.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * A stable id for this device. It is made once, from ANDROID_ID when the system has one and at
 * random otherwise, and kept in the preferences, so every call and every restart gives the same
 * value.
 */
public class DeviceUuidFactory {
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";

	private String uuid;

	public DeviceUuidFactory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		uuid = prefs.getString(PREFS_DEVICE_ID, null);
		if (uuid == null) {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (androidId != null && androidId.length() > 0) {
				// A name-based UUID, so the same ANDROID_ID always yields the same id, even if the
				// stored copy is lost.
				uuid = UUID.nameUUIDFromBytes(androidId.getBytes()).toString();
			} else {
				uuid = UUID.randomUUID().toString();
			}
			// commit writes synchronously, so the id is stored before the constructor returns.
			prefs.edit().putString(PREFS_DEVICE_ID, uuid).commit();
		}
	}

	public String getDeviceUuid() {
		return uuid;
	}
}
