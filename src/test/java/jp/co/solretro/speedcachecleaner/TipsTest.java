/*
 * Tests the tips tab, which reads assets/appcleanTec.json into MainActivity's list and shows it in
 * TecDisplayFragment. It steps from categories into tips and back out through back, the return
 * button and the cache tab. TipsAsset's fields are static and nothing resets them, so each test
 * sets replaced itself. The error test also calls resetProcess between rounds so the list is
 * loaded again.
 */
package jp.co.solretro.speedcachecleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.AssetManager;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import jp.co.solretro.speedcachecleaner.fragment.CacheClearFragment;
import jp.co.solretro.speedcachecleaner.fragment.TecDisplayFragment;

@Config(shadows = TipsTest.TipsAsset.class)
public class TipsTest extends AppTest {

	/** Serves assets/appcleanTec.json as the test says: as shipped, missing, or with other text. */
	@Implements(value = AssetManager.class, isInAndroidSdk = false)
	public static class TipsAsset extends ShadowArscAssetManager14 {
		/**
		 * When false, every asset, this one included, comes from the real files.
		 */
		static boolean replaced;
		/**
		 * Text served in place of the file when replaced is true. null makes open throw
		 * FileNotFoundException.
		 */
		static String json;
		@RealObject AssetManager realAssets;

		@Implementation
		protected InputStream open(String fileName, int accessMode) throws IOException {
			if (!replaced || !fileName.equals("appcleanTec.json")) {
				// The @Direct reflector calls AssetManager's own open and skips this shadow, so
				// the call does not come back here.
				return reflector(AssetOpener.class, realAssets).open(fileName, accessMode);
			}
			if (json == null) {
				throw new FileNotFoundException(fileName);
			}
			// Encoded as UTF-8 so the Japanese text survives the round trip.
			return new ByteArrayInputStream(json.getBytes("UTF-8"));
		}
	}

	@ForType(AssetManager.class)
	interface AssetOpener {
		@Direct
		InputStream open(String fileName, int accessMode) throws IOException;
	}

	private ListView tips() {
		return (ListView) main.findViewById(R.id.tecListView);
	}

	private String row(int position, int textId) {
		ListAdapter adapter = tips().getAdapter();
		return ((TextView) adapter.getView(position, null, tips()).findViewById(textId)).getText().toString();
	}

	private void tapRow(int position) {
		// Calls the list's OnItemClickListener, which is the fragment, with this position. The row
		// view is null because the fragment does not use it.
		tips().performItemClick(null, position, position);
		idle(0);
	}

	@Test
	public void tipsTabShowsCategoriesThenTheirTipsAndStepsBack() {
		TipsAsset.replaced = false;
		startMain();
		click(R.id.buttonTecFragment);

		assertTrue(TecDisplayFragment.getInstance().isAdded());
		assertTrue(visible(R.id.returnBtn));
		// The shipped file has three big categories, and the second one holds three tips.
		assertEquals(3, tips().getCount());
		assertEquals("キャッシュの基本", row(0, android.R.id.text1));

		tapRow(1);
		assertEquals(3, tips().getCount());
		assertEquals("使わないアプリを消す", row(0, android.R.id.text1));
		assertEquals("長く使っていないアプリをアンインストールすると容量が空きます。", row(0, android.R.id.text2));

		// On the small list, back returns to the big list without showing the exit dialog.
		main.onBackPressed();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("キャッシュの基本", row(0, android.R.id.text1));

		// From a small list the return button first goes back to the big list. A second press
		// leaves the tips for the cache screen.
		tapRow(2);
		click(R.id.returnBtn);
		assertTrue(TecDisplayFragment.getInstance().isAdded());
		assertEquals("電池を長持ちさせる", row(2, android.R.id.text1));

		click(R.id.returnBtn);
		assertTrue(CacheClearFragment.getInstance().isAdded());
		assertFalse(TecDisplayFragment.getInstance().isAdded());
		assertFalse(visible(R.id.returnBtn));
	}

	@Test
	public void missingOrMalformedTipsShowOneErrorEntry() {
		TipsAsset.replaced = true;
		// No file at all, and a file cut off in the middle of an object that fails to parse.
		String[] files = { null, "{\"inputData\": [ {\"categoryBig\": \"x\" " };
		String[] shown = { "JSONファイルがありません: IOException", "JSONデータに誤りがあります: JSONException" };
		for (int i = 0; i < files.length; i++) {
			// Each round starts fresh: statics are cleared here, and the previous activity is
			// closed at the end of the round.
			resetProcess();
			TipsAsset.json = files[i];
			startMain();
			click(R.id.buttonTecFragment);

			assertEquals(1, tips().getCount());
			assertEquals(shown[i], row(0, android.R.id.text1));
			// The error entry has no small list, so tapping it leaves the same single row.
			tapRow(0);
			assertEquals(shown[i], row(0, android.R.id.text1));
			closeApp();
			controller = null;
		}
	}

	@Test
	public void cacheTabBringsTheGaugeBack() {
		TipsAsset.replaced = false;
		startMain();
		click(R.id.buttonTecFragment);
		assertTrue(visible(R.id.rightLine));
		assertFalse(visible(R.id.leftLine));

		click(R.id.buttonCleanFragment);
		// The cache tab puts the CacheClearFragment singleton back in the container, the underline
		// moves from right to left, and the return button hides.
		assertSame(CacheClearFragment.getInstance(),
				main.getFragmentManager().findFragmentById(R.id.layouFragmetChange));
		assertTrue(visible(R.id.leftLine));
		assertFalse(visible(R.id.rightLine));
		assertFalse(visible(R.id.returnBtn));
	}

	@Test
	public void recreatedScreenShowsTheGaugeAloneAndTheTabsStillSwitch() {
		TipsAsset.replaced = false;
		startMain();
		click(R.id.buttonTecFragment);

		controller.recreate();
		main = controller.get();
		idle(5000);
		ViewGroup container = (ViewGroup) main.findViewById(R.id.layouFragmetChange);
		// After recreate the container holds one child, the gauge, even though the tips tab was
		// showing before.
		assertEquals(1, container.getChildCount());
		assertSame(CacheClearFragment.getInstance(),
				main.getFragmentManager().findFragmentById(R.id.layouFragmetChange));

		click(R.id.buttonTecFragment);
		assertTrue(TecDisplayFragment.getInstance().isAdded());
		assertTrue(visible(R.id.returnBtn));
		// Switching tabs after recreate still replaces the fragment rather than adding one, so
		// there is still only one child.
		assertEquals(1, container.getChildCount());
	}
}
