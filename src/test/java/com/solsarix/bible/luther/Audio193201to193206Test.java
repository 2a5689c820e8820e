package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Track info where the tags cannot be read, as Audio193201, Audio193204 and Audio193206 alone
 * handle it: an asset that cannot be opened gives Audio193201's toast, or the track's own title in
 * Audio193204 and Audio193206; no item gives the screen's own toast. The progress dialog goes
 * either way.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio193201to193206Test {
	@Test
	public void trackInfoOfAnAssetThatCannotBeOpenedOrOfNoItem() throws Exception {
		AudioHost host = new AudioHost();
		try {
			Audio193201 audio193201 = host.open(Audio193201.class);
			host.run();
			trackInfoOfAMissingAsset(host, audio193201);
			assertNull(shadowOf(audio193201).getDialogById(3));
			assertEquals(audio193201.getString(R.string.error_get_track_info_open_failed),
					ShadowToast.getTextOfLatestToast());
			noItem(host, audio193201);
			assertEquals(audio193201.getString(R.string.error_get_track_info_audio_item_null),
					ShadowToast.getTextOfLatestToast());

			Audio193204 audio193204 = host.open(Audio193204.class);
			host.run();
			noItem(host, audio193204);
			assertEquals(audio193204.getString(R.string.error_could_not_get_selected_item),
					ShadowToast.getTextOfLatestToast());
			for (AndromoActivity screen : Arrays.asList(audio193204, host.open(Audio193206.class))) {
				host.run();
				trackInfoOfAMissingAsset(host, screen);
				assertNull(shadowOf(screen).getDialogById(3));
				Dialog dialog = ShadowDialog.getLatestDialog();
				assertEquals(screen.getClass().getSimpleName(), "First track",
						((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
			}
		} finally {
			host.close();
		}
	}

	/** Points the first track at an asset that is not there and asks for its track info. */
	private static void trackInfoOfAMissingAsset(AudioHost host, AndromoActivity screen) throws Exception {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		((PlaylistAdapter) list.getAdapter()).getItem(0).uri = "missing.wav";
		RoboMenuItem trackInfo = new RoboMenuItem(0);
		trackInfo.setGroupId(6);
		screen.onContextItemSelected(trackInfo);
		host.run();
	}

	/** Shows the progress dialog with no track asked for, as after a restore without one. */
	private static void noItem(AudioHost host, AndromoActivity screen) throws Exception {
		screen.showDialog(3);
		host.run();
		assertNull(shadowOf(screen).getDialogById(3));
	}
}
