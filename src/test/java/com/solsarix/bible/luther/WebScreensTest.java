/*
 * Walks R.array.activity_000_classes, skipping entries whose simple name doesn't start with
 * "Html", and clicks each web screen in the launcher list. It checks that the started intent names
 * that class and builds the screen from it. The screen's title must match the list item, and its
 * WebView must have loaded a URL; an asset URL must name an existing asset.
 */
package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every web screen of R.array.activity_000_classes opens from the launcher and loads its page. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
	private static final String ASSETS = "file:///android_asset/";

	@Test
	public void everyWebScreenOpensFromTheLauncherAndLoadsItsPage() throws Exception {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
		int screens = 0;
		for (int i = 0; i < classes.length; i++) {
			// The simple name is the part after the last dot.
			if (!classes[i].substring(classes[i].lastIndexOf('.') + 1).startsWith("Html")) {
				continue;
			}
			list.performItemClick(null, i, i);
			Intent intent = shadowOf(launcher).getNextStartedActivity();
			assertEquals(classes[i], intent.getComponent().getClassName());
			// asSubclass throws if a listed Html class isn't an AndromoActivity.
			AndromoActivity screen = Robolectric.buildActivity(Class.forName(classes[i]).asSubclass(AndromoActivity.class), intent).setup().get();
			assertEquals(classes[i], list.getItemAtPosition(i), screen.getTitle());
			WebView webView = (WebView) screen.findViewById(R.id.webView1);
			String url = shadowOf(webView).getLastLoadedUrl();
			assertNotNull(classes[i], url);
			if (url.startsWith(ASSETS)) {
				// open throws if the asset doesn't exist; URLs outside the assets aren't fetched.
				screen.getAssets().open(url.substring(ASSETS.length())).close();
			}
			screens++;
		}
		// Guards against a run that checks no screen at all.
		assertTrue(screens > 0);
	}
}
