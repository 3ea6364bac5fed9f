/*
 * Checks two pieces of app wiring. The first is the Google Analytics hits recorded when the main
 * screen opens and help is tapped, read back from the SDK's own database. The second is event
 * delivery through the shared bus held by BusHolder. storedHits polls because the SDK writes its
 * hits after a delay.
 */
package jp.co.solretro.speedcachecleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.co.solretro.speedcachecleaner.bus.BusHolder;

public class AnalyticsAndBusTest extends AppTest {

	/** The hit strings that Google Analytics has stored for sending, waiting up to 10 s for count. */
	private static List<String> storedHits(int count) throws InterruptedException {
		// Hits are read from the SDK's SQLite file: the hit_string column of table hits2, sorted
		// by hit_id so that row 0 is the first hit stored.
		File db = RuntimeEnvironment.getApplication().getDatabasePath("google_analytics_v4.db");
		List<String> hits = new ArrayList<String>();
		// Runs at most 100 rounds, each giving 100 ms of looper time plus 100 ms of real sleep. It
		// stops early once count hits are present; otherwise it returns whatever it found,
		// possibly fewer.
		for (int tries = 0; tries < 100 && hits.size() < count; tries++) {
			idle(100);
			Thread.sleep(100);
			if (!db.exists()) {
				continue;
			}
			// Each round rereads the whole table into an empty list, so hits always holds the
			// latest snapshot and never duplicates.
			hits.clear();
			SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			Cursor c = sql.rawQuery("SELECT hit_string FROM hits2 ORDER BY hit_id", null);
			while (c.moveToNext()) {
				hits.add(c.getString(0));
			}
			c.close();
			sql.close();
		}
		return hits;
	}

	private String encoded(int stringId) throws Exception {
		// Hit strings are URL-encoded, so the expected resource text is encoded the same way in
		// UTF-8 before the contains checks.
		return URLEncoder.encode(main.getString(stringId), "UTF-8");
	}

	@Test
	public void screenViewsAndEventsLandInTheAnalyticsStore() throws Exception {
		// The SDK keeps its singleton across Robolectric's per-test reset.
		ReflectionHelpers.setStaticField(Class.forName("com.google.android.gms.analytics.internal.zzf"), "zzQn", null);
		// Opening MainActivity should record one screen view, and tapping help should record one
		// event, for exactly two hits.
		startMain();
		click(R.id.helpBtn);

		List<String> hits = storedHits(2);
		assertEquals(2, hits.size());
		assertTrue(hits.get(0).contains("t=screenview"));
		// In the hit string, cd carries the screen name, and ec, ea and el carry the event
		// category, action and label.
		assertTrue(hits.get(0).contains("cd=" + encoded(R.string.analytics_screens_main)));
		assertTrue(hits.get(1).contains("t=event"));
		assertTrue(hits.get(1).contains("ec=" + encoded(R.string.analytics_event_category_settinggroup)));
		assertTrue(hits.get(1).contains("ea=" + encoded(R.string.analytics_event_category_tutorial)));
		assertTrue(hits.get(1).contains("el=" + encoded(R.string.analytics_event_label_touch)));
	}

	static class Receiver {
		final List<String> got = new ArrayList<String>();

		@Subscribe
		public void on(String event) {
			got.add(event);
		}
	}

	@Test
	public void busDeliversPostedEventsToRegisteredReceivers() {
		Receiver receiver = new Receiver();
		BusHolder.get().register(receiver);
		// Otto calls the @Subscribe method on(String) during post, so got already holds the event
		// when post returns.
		BusHolder.get().post("cleaned");
		BusHolder.get().unregister(receiver);
		// Posted after unregister, so it must not arrive. The size of 1 checked below proves it.
		BusHolder.get().post("after");
		assertEquals(1, receiver.got.size());
		assertEquals("cleaned", receiver.got.get(0));
	}
}
