package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The one track-info rule of Audio193285 that no other screen has: without an item, the fetching
 * dialog closes with a toast saying the selected track could not be got.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio193285Test {
	@Test
	public void trackInfoWithoutAnItemClosesTheFetchWithAToast() throws Exception {
		AudioHost host = new AudioHost();
		try {
			Audio193285 screen = host.open(Audio193285.class);
			host.run();

			screen.showDialog(3);
			AudioHost.idle();
			assertNull(shadowOf(screen).getDialogById(3));
			assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
		} finally {
			host.close();
		}
	}
}
