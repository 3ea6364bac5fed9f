/*
 * Tests GetImageActivity on its own, without AppTest. A long press on the save image writes a PNG
 * into the badge folder on external storage, passes it to the media scanner and toasts success. A
 * plain file where that folder should be leads to the failure toast. Two taps open outside pages
 * through ACTION_VIEW intents, and getNextStartedActivity reads each one in order.
 */
package jp.co.solretro.speedcachecleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import jp.co.solretro.speedcachecleaner.activity.GetImageActivity;

@RunWith(RobolectricTestRunner.class)
public class GetImageActivityTest {
	private ActivityController<GetImageActivity> controller;
	private GetImageActivity screen;
	private File folder;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(GetImageActivity.class, new Intent()).setup();
		screen = controller.get();
		// The same folder the activity writes into: the kimo_badge_directory string under external
		// storage.
		folder = new File(Environment.getExternalStorageDirectory(), screen.getString(R.string.kimo_badge_directory));
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	@Test
	public void longPressSavesTheBadgeAsPng() throws Exception {
		screen.findViewById(R.id.saveImageView).performLongClick();

		File png = new File(folder, "kimo_badge_cache.png");
		// A PNG file starts with byte 0x89 followed by the ASCII letters PNG, so bytes 1 to 3 are
		// compared as text.
		byte[] head = new byte[4];
		FileInputStream in = new FileInputStream(png);
		in.read(head);
		in.close();
		assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));
		// The shadow media scanner records every path it was given, and the saved file must be one
		// of them.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(png.getPath()));
		assertEquals(screen.getString(R.string.save_image_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unwritableFolderToastsTheFailure() throws Exception {
		// a plain file where the folder should be
		assertTrue(folder.createNewFile());
		// With a file occupying the folder's path the directory cannot be made, so the save ends
		// in the failure toast instead of an exception.
		screen.findViewById(R.id.saveImageView).performLongClick();
		assertEquals(screen.getString(R.string.save_image_failure), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void missingShareAppOpensItsStorePageAndDeveloperButtonTheDeveloperPage() {
		screen.findViewById(R.id.lineImageView).performClick();
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=jp.naver.line.android", store.getDataString());

		screen.findViewById(R.id.getImageView).performClick();
		Intent developer = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, developer.getAction());
		// Only the developer-page prefix is checked, not the id that follows it.
		assertTrue(developer.getDataString().startsWith("https://play.google.com/store/apps/developer?id="));
	}
}
