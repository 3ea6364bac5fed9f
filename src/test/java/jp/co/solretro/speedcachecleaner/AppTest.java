/*
 * Base for the Robolectric tests. Before each test it clears process-wide statics. It offers
 * helpers to install packages with known cache sizes, store boolean settings, start MainActivity,
 * and read, click or check views. Installs and settings must happen before startMain, because the
 * first scan runs inside it; every helper after that reads from main.
 */
package jp.co.solretro.speedcachecleaner;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import jp.co.solretro.speedcachecleaner.activity.MainActivity;
import jp.co.solretro.speedcachecleaner.fragment.CacheClearFragment;
import jp.co.solretro.speedcachecleaner.fragment.TecDisplayFragment;

/** Starts MainActivity as Android does, on a device with sample apps whose caches are known. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * One mebibyte, 1,048,576 bytes. Cache sizes in the tests are written as multiples of it.
	 */
	protected static final long MB = 1024 * 1024;

	protected ActivityController<MainActivity> controller;
	protected MainActivity main;

	@Before
	public void resetProcess() {
		// The app keeps these for the process; each test is a new process.
		ReflectionHelpers.setStaticField(CacheClearFragment.class, "cache", null);
		ReflectionHelpers.setStaticField(TecDisplayFragment.class, "tec", null);
		MainActivity.appcleanTecDTOList = null;
	}

	@After
	public void closeApp() {
		if (controller != null) {
			// Takes the activity through destroy so its teardown runs before the next test. Tests
			// that close it themselves set controller to null to skip this.
			controller.pause().stop().destroy();
		}
	}

	protected void installApp(String packageName, long cacheBytes) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		PackageStats stats = new PackageStats(packageName);
		stats.cacheSize = cacheBytes;
		// addPackage registers both the package and the stats that later size queries for it will
		// report.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info, stats);
	}

	protected void setSetting(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(key, value).commit();
	}

	protected MainActivity startMain() {
		// setup takes the activity through create, start, postCreate, resume and visible.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		// Advances the paused main looper by 5 s of virtual time so that delayed work, such as the
		// cache scan, finishes before the assertions run.
		idle(5000);
		return main;
	}

	protected static void idle(long millis) {
		// Runs only the looper tasks that fall due within millis. idle(0) runs just the ones
		// already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	protected void click(int id) {
		main.findViewById(id).performClick();
		// Runs whatever the click posted to the main looper, so the caller sees its effects.
		idle(0);
	}

	protected boolean visible(int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
