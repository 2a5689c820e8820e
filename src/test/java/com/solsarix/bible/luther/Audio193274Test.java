package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * The one track-info rule of Audio193274 that no other screen has: an asset that cannot be opened
 * is named in an error toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio193274Test {
	@Test
	public void trackInfoOfAnAssetThatCannotBeOpenedIsAToastNamingIt() throws Exception {
		AudioHost host = new AudioHost();
		try {
			Audio193274 screen = host.open(Audio193274.class);
			host.run();
			RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
			((PlaylistAdapter) list.getAdapter()).getItem(0).uri = "missing.wav";

			RoboMenuItem trackInfo = new RoboMenuItem(0);
			trackInfo.setGroupId(Menu.FIRST + 5);
			screen.onContextItemSelected(trackInfo);
			host.run();
			assertEquals(screen.getString(R.string.error_unable_to_extract_metadata, "missing.wav"),
					ShadowToast.getTextOfLatestToast());
		} finally {
			host.close();
		}
	}
}
