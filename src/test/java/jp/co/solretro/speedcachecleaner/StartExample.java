/*
 * Prints, rather than asserts, the cache total, app count and percentage that the launcher screen
 * shows for three sample packages. It does not extend AppTest, so no statics are reset and the
 * activity is never destroyed. The printed values depend only on the sizes below and on the
 * packages the test device already has.
 */
package jp.co.solretro.speedcachecleaner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Android's part, played by Robolectric. Resolves the launcher activity from the
 * manifest, installs sample apps with cache sizes (the device's data), starts the activity, lets
 * the scan finish and prints what the screen shows. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		String[] names = { "com.example.browser", "com.example.camera", "com.example.maps" };
		// 25 MiB, 12 MiB + 345,678 bytes, and 3 MiB: 26,214,400 + 12,928,590 + 3,145,728 =
		// 42,288,718 bytes, about 40.33 MiB in total.
		long[] cacheBytes = { 25L * 1024 * 1024, 12L * 1024 * 1024 + 345678, 3L * 1024 * 1024 };
		for (int i = 0; i < names.length; i++) {
			PackageInfo info = new PackageInfo();
			info.packageName = names[i];
			PackageStats stats = new PackageStats(names[i]);
			stats.cacheSize = cacheBytes[i];
			shadowOf(pm).addPackage(info, stats);
			System.out.println("sample app " + names[i] + ": cache " + cacheBytes[i] + " bytes");
		}

		// setPackage limits the query to this app, so get(0) is the app's own launcher activity.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo resolved = pm.queryIntentActivities(launcher, 0).get(0);
		System.out.println("launcher activity: " + resolved.activityInfo.name);
		Class<? extends Activity> launcherClass =
				Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
		// The same 5 s of virtual time that AppTest.startMain allows, enough for the delayed size
		// replies to arrive.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		System.out.println("textCacheSize: " + text(activity, R.id.textCacheSize));
		System.out.println("textStatus:    " + text(activity, R.id.textStatus));
		System.out.println("perTextView:   " + text(activity, R.id.perTextView) + " %");
	}

	private static CharSequence text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText();
	}
}
