package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Track info without an item in the screens whose toast for it stood only in a left-out piece:
 * the fetching dialog goes and the user is told, as in Audio193309.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioNoItemTrackInfoTest {
	@Test
	public void theFetchClosesWithAToast() throws Exception {
		AudioHost host = new AudioHost();
		try {
			for (Class<? extends AndromoActivity> type : new Class[] {
					Audio193246.class, Audio193251.class, Audio193261.class, Audio193294.class }) {
				AndromoActivity screen = host.open(type);
				host.run();
				ShadowToast.reset();

				screen.showDialog(3);
				host.run();
				assertNull(type.getName(), shadowOf(screen).getDialogById(3));
				assertEquals(type.getName(), screen.getString(R.string.unable_to_get_track_info),
						ShadowToast.getTextOfLatestToast());
			}
		} finally {
			host.close();
		}
	}
}
