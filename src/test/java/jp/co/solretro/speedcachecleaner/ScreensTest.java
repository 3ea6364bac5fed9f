/*
 * Tests screens reached from MainActivity: the three-page help dialog, and the settings screen
 * whose switches store seFlag and alermFlag and set or cancel the daily alarm. It also covers the
 * 22:00 Tokyo reminder, whose broadcast posts a notification that opens MainActivity, and the
 * confirmation shown before exit. Each test starts with AppTest's fresh statics and default
 * settings unless it stores a setting before startMain.
 */
package jp.co.solretro.speedcachecleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.co.solretro.speedcachecleaner.activity.CustomSettingActivity;
import jp.co.solretro.speedcachecleaner.activity.MainActivity;

public class ScreensTest extends AppTest {

	/**
	 * Returns the shadow of the application's AlarmManager. The tests peek at its next scheduled
	 * alarm.
	 */
	private static ShadowAlarmManager alarms() {
		Context app = RuntimeEnvironment.getApplication();
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void helpShowsThreePagesAndOkCloses() {
		startMain();
		click(R.id.helpBtn);
		Dialog help = ShadowDialog.getLatestDialog();
		TextView title = (TextView) help.findViewById(R.id.helpTitle);
		View next = help.findViewById(R.id.dialogNext);
		View back = help.findViewById(R.id.dialogBack);
		assertEquals(main.getString(R.string.help_title1), title.getText().toString());
		// On page 1 the back button is INVISIBLE.
		assertEquals(View.INVISIBLE, back.getVisibility());

		// Two nexts reach page 3 and two backs return to page 1, where back is hidden again. The
		// dialog stays open throughout.
		next.performClick();
		next.performClick();
		assertEquals(main.getString(R.string.help_title3), title.getText().toString());
		back.performClick();
		assertEquals(main.getString(R.string.help_title2), title.getText().toString());
		back.performClick();
		assertEquals(main.getString(R.string.help_title1), title.getText().toString());
		assertEquals(View.INVISIBLE, back.getVisibility());
		assertTrue(help.isShowing());

		// Three nexts from page 1: the third press, on page 3, closes the dialog.
		next.performClick();
		next.performClick();
		next.performClick();
		assertFalse(help.isShowing());
	}

	@Test
	public void settingsSwitchesStoreTheFlagsAndSetOrCancelTheAlarm() {
		startMain();
		click(R.id.settingBtn);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(CustomSettingActivity.class.getName(), started.getComponent().getClassName());

		ActivityController<CustomSettingActivity> settings =
				Robolectric.buildActivity(CustomSettingActivity.class, started).setup();
		CustomSettingActivity screen = settings.get();
		Switch se = (Switch) screen.findViewById(R.id.seSwitch);
		Switch alerm = (Switch) screen.findViewById(R.id.alermSwitch);
		// Defaults with nothing stored: sound effects off, reminder on.
		assertFalse(se.isChecked());
		assertTrue(alerm.isChecked());

		se.performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("seFlag", false));
		alerm.performClick();
		// Turning the reminder off also cancels the alarm set at start, so nothing is left
		// scheduled.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("alermFlag", true));
		assertNull(alarms().peekNextScheduledAlarm());
		alerm.performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("alermFlag", false));
		// Turning it back on schedules a repeating alarm again, with a one-day interval.
		assertEquals(AlarmManager.INTERVAL_DAY, alarms().peekNextScheduledAlarm().getIntervalMs());

		// The action-bar home item finishes the settings screen.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertTrue(screen.isFinishing());
		settings.pause().stop().destroy();
	}

	@Test
	public void dailyReminderIsSetForTheNext22InTokyoAndNotifies() {
		startMain();
		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// The trigger time, read in Tokyo time, must be exactly 22:00:00.
		Calendar at = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(22, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, at.get(Calendar.MINUTE));
		assertEquals(0, at.get(Calendar.SECOND));
		// It must lie in the future and at most one day ahead, so it is the next 22:00. Example:
		// at 23:00 Tokyo time the trigger is 23 hours away.
		long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
		assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());

		// Firing delivers the alarm's broadcast, and idle(0) runs the receiver. The posted
		// notification's content intent must target MainActivity.
		alarms().fireAlarm(alarm);
		idle(0);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification posted = shadowOf(nm).getAllNotifications().get(0);
		Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void reminderOffSetsNoAlarm() {
		// Stored before startMain, so the start path finds the reminder already off and schedules
		// nothing.
		setSetting("alermFlag", false);
		startMain();
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void backOnTheCacheScreenAsksBeforeExiting() {
		startMain();
		// Back on the cache screen asks first. The negative button keeps the activity, and the
		// positive button finishes it.
		main.onBackPressed();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertFalse(main.isFinishing());

		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(main.isFinishing());
	}
}
