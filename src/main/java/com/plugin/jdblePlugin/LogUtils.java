package com.plugin.jdblePlugin;

import android.util.Log;

/**
 * Log output of both plugins, at error level so it shows in every log filter.
 */
public class LogUtils {

	private static final String TAG = "JdBlePlugin";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void edd(String tag, String msg) {
		Log.e(tag, msg);
	}
}
