/*
 * Stand-in for the Adfurikun interstitial ad SDK, which is not served here. It has no ad to
 * show: showIntersAd tells its listener so through onAdfurikunIntersAdError, and the caller
 * goes on.
 */
package jp.tjkapp.adfurikunsdk;

import android.app.Activity;

public class AdfurikunIntersAd {
	public static final int ERROR_NO_AD = 1;

	/**
	 * Every argument is ignored and nothing is stored, whereas the real SDK registers this setting
	 * for later showIntersAd calls.
	 */
	public static void addIntersAdSetting(Activity activity, String appId, String title, int frequency,
			int maxCount, String closeText, String customText) {
	}

	public static void showIntersAd(Activity activity, int position, OnAdfurikunIntersAdFinishListener listener) {
		listener.onAdfurikunIntersAdError(ERROR_NO_AD, 0);
	}
}
