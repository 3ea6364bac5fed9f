/*
 * Stand-in for the PopAd ad SDK, which is not served here. show() has no ad to show and does
 * nothing.
 */
package jp.inc.nagisa.popad;

import android.app.Activity;

public class PopAd {
	public static void show(Activity activity, String actionTag) {
	}
}
