/*
 * Tests the cache screen against a shadow package manager that plays the system's part. Three
 * sample apps totalling 36 MiB are scanned at start, and a tap on the gauge asks the system to
 * free storage, then rescans. SystemFreesCaches holds static switches, reset before each test,
 * that decide whether clearing frees, fails or is refused, and which package's size query throws.
 * calls counts how many clears were requested. Each test gives the looper virtual time so the
 * delayed size replies and the rescan can finish.
 */
package jp.co.solretro.speedcachecleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageStats;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.ProgressBar;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.co.solretro.speedcachecleaner.fragment.CacheClearFragment;

@Config(shadows = CacheClearTest.SystemFreesCaches.class)
public class CacheClearTest extends AppTest {

	/**
	 * The system's part: sizes are measured one app after another, and freeStorageAndNotify frees
	 * every app's cache (or fails), then reports. Either call can also be refused.
	 */
	@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class SystemFreesCaches extends ShadowApplicationPackageManager {
		/**
		 * When true, a clear sets every registered cache size to 0 and reports success.
		 */
		static boolean frees;
		/**
		 * When true, freeStorageAndNotify throws SecurityException before changing anything.
		 */
		static boolean refusesClear;
		/**
		 * Name of the package whose size query throws SecurityException. null means every size can
		 * be read.
		 */
		static String refusedSizeOf;
		/**
		 * Number of freeStorageAndNotify calls, refused ones included.
		 */
		static int calls;
		/**
		 * Number of size replies still waiting. Each new request is delayed 100 ms per pending
		 * reply, counting itself.
		 */
		static int measuring;

		@Implementation
		protected void getPackageSizeInfoAsUser(String packageName, int userId, Object observer) {
			if (packageName.equals(refusedSizeOf)) {
				throw new SecurityException(packageName);
			}
			// Example: three requests in a row raise measuring to 1, 2 and 3, so the replies come
			// at 100, 200 and 300 ms. Each reply lowers measuring and then lets the base shadow
			// answer from its stored stats.
			new Handler(Looper.getMainLooper()).postDelayed(() -> {
				measuring--;
				super.getPackageSizeInfoAsUser(packageName, userId, observer);
			}, 100L * ++measuring);
		}

		@Implementation
		protected void freeStorageAndNotify(long size, IPackageDataObserver observer) {
			calls++;
			if (refusesClear) {
				throw new SecurityException("CLEAR_APP_CACHE");
			}
			if (frees) {
				// This is the static map the base shadow answers size queries from, so zeroing it
				// makes the rescan read 0 bytes.
				Map<String, PackageStats> stats =
						ReflectionHelpers.getStaticField(ShadowPackageManager.class, "packageStatsMap");
				for (PackageStats s : stats.values()) {
					s.cacheSize = 0;
				}
			}
			try {
				// Reports success equal to frees. With frees false the caches stay as they were
				// and the app sees a failed clear.
				observer.onRemoveCompleted(null, frees);
			} catch (RemoteException e) {
				// The observer is a local object that is not expected to throw; if it does, the
				// test fails.
				throw new AssertionError(e);
			}
		}
	}

	@Before
	public void systemAnswers() {
		// These fields are static and outlive a test, so each one is set back to the plain case:
		// no freeing, no refusal, every size readable.
		SystemFreesCaches.frees = false;
		SystemFreesCaches.refusesClear = false;
		SystemFreesCaches.refusedSizeOf = null;
		SystemFreesCaches.calls = 0;
		SystemFreesCaches.measuring = 0;
	}

	private void installSampleApps() {
		installApp("com.example.a", 10 * MB);
		installApp("com.example.b", 20 * MB);
		installApp("com.example.c", 6 * MB);
	}

	private SoundPool sounds() {
		return ReflectionHelpers.getField(CacheClearFragment.getInstance(), "soundPool");
	}

	@Test
	public void startScansTheInstalledAppsCaches() {
		installSampleApps();
		startMain();

		// 10 + 20 + 6 MiB = 36 MiB, shown with two decimals.
		assertEquals("36.00 MB", text(R.id.textCacheSize));
		// Three sample apps are installed but four are counted, so the count includes one package
		// the test device already had.
		assertEquals("App num: 4", text(R.id.textStatus));
		// (100 MiB - 36 MiB) / 100 MiB, counted up on the gauge
		assertEquals("64", text(R.id.perTextView));
		assertFalse(visible(R.id.waitLayout));
		// Both progress bars end at 4, the same as the package count.
		assertEquals(4, ((ProgressBar) main.findViewById(R.id.mainProgressBar)).getProgress());
		assertEquals(4, ((ProgressBar) main.findViewById(R.id.progressBar)).getProgress());
		// The first slice of pg holds the free percentage as a float: 64, within 0.01.
		assertEquals(64f, CacheClearFragment.getInstance().pg.getSlices().get(0).getValue(), 0.01f);
		assertTrue(main.findViewById(R.id.per).isEnabled());
	}

	@Test
	public void cacheOverTheThresholdShowsZeroPercent() {
		// 150 + 1 = 151 MiB. Against 100 MiB that gives (100 − 151) / 100 = −51 %, which the
		// screen shows as 0, and the gauge stays tappable.
		installApp("com.example.big", 150 * MB);
		installApp("com.example.a", MB);
		startMain();

		assertEquals("151.00 MB", text(R.id.textCacheSize));
		assertEquals("0", text(R.id.perTextView));
		assertTrue(main.findViewById(R.id.per).isEnabled());
	}

	@Test
	public void tapOnTheGaugeClearsTheCachesAndRescans() {
		// frees and seFlag are both on, so the clear succeeds and the normal start and end sounds
		// should play.
		SystemFreesCaches.frees = true;
		setSetting("seFlag", true);
		installSampleApps();
		startMain();

		click(R.id.per);
		// These checks run before any idle, so they describe the screen right after the tap: start
		// sound played, waiting layer shown, gauge and both tabs disabled.
		assertTrue(shadowOf(sounds()).wasResourcePlayed(R.raw.clear_start));
		assertTrue(visible(R.id.waitLayout));
		assertEquals("Cache Cleaning…", text(R.id.waitText));
		assertFalse(main.findViewById(R.id.per).isEnabled());
		assertFalse(main.buttonCleanFragment.isEnabled());
		assertFalse(main.buttonTecFragment.isEnabled());

		// 5 s lets the clear, its reply and the rescan all finish. calls staying at 1 shows the
		// rescan only measures and does not clear again.
		idle(5000);
		assertEquals(1, SystemFreesCaches.calls);
		assertEquals("0.00 MB", text(R.id.textCacheSize));
		assertEquals("100", text(R.id.perTextView));
		assertFalse(visible(R.id.waitLayout));
		assertTrue(main.findViewById(R.id.per).isEnabled());
		assertTrue(main.buttonCleanFragment.isEnabled());
		assertTrue(main.buttonTecFragment.isEnabled());
		assertTrue(shadowOf(sounds()).wasResourcePlayed(R.raw.clear_end));
		// A full clear shows no toast, unlike the two tests below where cache remains.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void cacheLeftAfterClearingShowsTheAlertAndSecretSoundsPlayAfterFiftyTabTaps() {
		setSetting("seFlag", true);
		installSampleApps();
		startMain();
		// Fifty taps on the cache tab switch to the other sound set, which is announced by this
		// toast.
		for (int i = 0; i < 50; i++) {
			click(R.id.buttonCleanFragment);
		}
		assertEquals("Congratulations!!", ShadowToast.getTextOfLatestToast());

		click(R.id.per);
		idle(5000);
		// frees is false here, so 36 MiB stays and delete_alert is shown. With the other sound set
		// active, clear_start is never played.
		assertTrue(shadowOf(sounds()).wasResourcePlayed(R.raw.clean_start2));
		assertTrue(shadowOf(sounds()).wasResourcePlayed(R.raw.clean_end2));
		assertFalse(shadowOf(sounds()).wasResourcePlayed(R.raw.clear_start));
		assertEquals("36.00 MB", text(R.id.textCacheSize));
		assertEquals(main.getString(R.string.delete_alert), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedClearShowsTheCacheLeftAndFreesTheControls() {
		// The clear call throws SecurityException. The screen must still show the remaining cache,
		// hide the waiting layer and enable the controls again.
		SystemFreesCaches.refusesClear = true;
		installSampleApps();
		startMain();

		click(R.id.per);
		idle(5000);
		assertEquals(1, SystemFreesCaches.calls);
		assertEquals("36.00 MB", text(R.id.textCacheSize));
		assertEquals(main.getString(R.string.delete_alert), ShadowToast.getTextOfLatestToast());
		assertFalse(visible(R.id.waitLayout));
		assertTrue(main.findViewById(R.id.per).isEnabled());
		assertTrue(main.buttonTecFragment.isEnabled());
	}

	@Test
	public void appWhoseSizeCannotBeReadIsLeftOut() {
		installSampleApps();
		// Counting it would give 86 MiB. The expected 36 MiB and 4 apps show the unreadable
		// package is skipped and the scan still completes.
		installApp("com.example.locked", 50 * MB);
		SystemFreesCaches.refusedSizeOf = "com.example.locked";
		startMain();

		assertEquals("36.00 MB", text(R.id.textCacheSize));
		assertEquals("App num: 4", text(R.id.textStatus));
		assertFalse(visible(R.id.waitLayout));
	}

	@Test
	public void leavingRightAfterTheTapStartsNoClear() {
		installSampleApps();
		startMain();

		click(R.id.per);
		// The activity is destroyed right after the tap. calls staying at 0 after 5 s shows the
		// clear is not sent during the tap and is not sent after teardown.
		controller.pause().stop().destroy();
		// Cleared so that closeApp does not destroy the activity a second time.
		controller = null;
		idle(5000);
		assertEquals(0, SystemFreesCaches.calls);
	}
}
