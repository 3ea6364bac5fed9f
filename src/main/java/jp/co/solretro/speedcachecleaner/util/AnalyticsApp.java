/*
 * Application subclass that creates one Google Analytics tracker per TrackerName on first request.
 * It keeps that tracker for the life of the process.
 */
package jp.co.solretro.speedcachecleaner.util;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Google Analytics のトラッカーを保持する Application
 */
public class AnalyticsApp extends Application {

	// Google Analytics のプロパティID
	private static final String PROPERTY_ID = "UA-00000000-1";

	public enum TrackerName {
		APP_TRACKER, // このアプリで使うトラッカー
	}

	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Synchronized so that two first calls for the same name cannot both create a tracker. Every
	 * later call returns the cached one.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			Tracker t = GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID);
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}
}
