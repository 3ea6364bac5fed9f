/*
 * Reports screen views and events to a Google Analytics tracker taken from the application, which
 * must be an AnalyticsApp or the cast fails. Subclasses set a screen name, and optionally a custom
 * dimension, before sending. Each send puts that name on the tracker and clears it afterwards.
 * onStart and onStop report the activity lifecycle to GoogleAnalytics.
 */
package jp.co.solretro.speedcachecleaner.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.co.solretro.speedcachecleaner.util.AnalyticsApp;

public class BaseActivity extends FragmentActivity {
	
	protected String mScreenName;
	protected boolean mCustomDimentionFlag;
	protected int mCustomIndex;
	protected String mCustomName;
	
	//カスタムディメンションを設定する場合のみ、呼び出されます
	//  継承先：super.setCustomDimention(1, "Google Analytics V2");
	protected void setCustomDimention(int index, String name) {
		mCustomIndex = index;
		mCustomName = name;
	}

	//ページ（アクティビティ）の名前をセットします
	public void setScreenName(final String screenName) {
		mScreenName = screenName;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	//画面解析データ送信
	protected void sendScreenAnalytics() {
		Tracker t = ((AnalyticsApp) this.getApplication()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
		t.setScreenName(mScreenName);
		// Index 0 is the unset default and means no custom dimension. The index is checked first,
		// so mCustomName is read only once an index has been set.
		if ((mCustomIndex == 0) || (mCustomName.length() == 0)) {
			t.send(new HitBuilders.ScreenViewBuilder().build());
		} else {
			t.send(new HitBuilders.ScreenViewBuilder()
			.setCustomDimension(mCustomIndex, mCustomName)
			.build());
		}
		// Clearing the name keeps it from carrying over to later hits sent through the same
		// tracker.
		t.setScreenName(null);
	}
	
	//イベント解析データ送信
	//	継承先：sendEventAnalytics("カテゴリー", "アクション", "ラベル");
	public void sendEventAnalytics(String category, String action, String label) {
		Tracker t = ((AnalyticsApp) this.getApplication()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
		t.setScreenName(mScreenName);
		t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
		t.setScreenName(null);
	}
	
	//ディスプレイ機能を有効にする
	public void enableDisplayFeatures () {
		AnalyticsApp  application = (AnalyticsApp) getApplication ();
		Tracker  tracker = application.getTracker (AnalyticsApp.TrackerName. APP_TRACKER);
		// This is the same APP_TRACKER instance that the send methods use.
		tracker.enableAdvertisingIdCollection (true);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	 
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	 
}
