/*
 * Stand-in for the Crashlytics crash-report service, which is not served here.
 * start() does nothing: no crash reports are collected or sent.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
	public static void start(Context context) {
	}
}
