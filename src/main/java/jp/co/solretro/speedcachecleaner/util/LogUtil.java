/*
 * Sends verbose, info and error messages to android.util.Log under one shared tag, so the app's
 * output can be filtered together.
 */
package jp.co.solretro.speedcachecleaner.util;

import android.util.Log;

/**
 * アプリ共通のログ出力
 */
public class LogUtil {
	private static final String TAG = "SpeedCacheCleaner";

	public static void v(String msg) {
		Log.v(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
