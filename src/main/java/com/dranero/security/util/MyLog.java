package com.dranero.security.util;

import android.util.Log;

import com.dranero.security.BuildConfig;

/**
 * Log that only writes in debug builds.
 */
public class MyLog {

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, msg);
		}
	}
}
