/*
 * For each guarded screen, opens it with a NAVIGATION_PAGE extra and reads the URL its WebView
 * loaded. A page inside the screen's folder loads as asked, while a parent-folder escape, whether
 * plain, percent-encoded or written with a backslash, must load index.html.
 */
package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The screens with a guard of their own load a NAVIGATION_PAGE from their asset folder only: a
 * page that leaves it gives the start page instead.
 */
@RunWith(RobolectricTestRunner.class)
public class WebGuardsTest {
	/**
	 * Each entry must be an AndromoActivity with webView1 and an asset folder named after its
	 * simple class name.
	 */
	private static final Class<?>[] GUARDED = {Html59552.class, Html59562.class, Html59578.class, Html59582.class, Html59595.class, Html59604.class, Html59611.class};

	private static String open(Class<?> screen, String page) {
		Intent intent = new Intent().setClassName("com.solsarix.bible.luther", screen.getName())
				.putExtra("com.solsarix.bible.luther.NAVIGATION_PAGE", page);
		// setup runs the activity through onCreate and resume, so the load has already happened
		// when its URL is read.
		AndromoActivity activity = Robolectric.buildActivity(screen.asSubclass(AndromoActivity.class), intent).setup().get();
		return shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl();
	}

	@Test
	public void aPageOutsideTheAssetFolderGivesTheStartPage() {
		for (Class<?> screen : GUARDED) {
			String folder = "file:///android_asset/" + screen.getSimpleName();
			assertEquals(folder + "/page2.html", open(screen, "/page2.html"));
			for (String page : new String[] {"/../Html59572/index.html", "/%2E%2E/Html59572/index.html", "/..\\Html59572/index.html"}) {
				// The message names the screen and the page, so a failure shows which pair let the
				// escape through.
				assertEquals(screen.getSimpleName() + " " + page, folder + "/index.html", open(screen, page));
			}
		}
	}
}
