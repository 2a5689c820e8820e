/*
 * Opens Audio193195 in an AudioHost, asks for track info of its second track and checks that an
 * asset without tags gives the could-not-get-metadata toast and still shows a dialog. That dialog
 * is titled with the track's own title, and its artist line is hidden. The host opens the screen
 * before each test and is closed after it.
 */
package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio193195, opened from the launcher: the rule of its own that track info follows for a file
 * without tags.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio193195Test {
	private AudioHost host;
	private Audio193195 screen;

	@Before
	public void open() throws Exception {
		this.host = new AudioHost();
		this.screen = this.host.open(Audio193195.class);
		this.host.run();
	}

	@After
	public void close() {
		this.host.close();
	}

	@Test
	public void trackInfoOfAnUntaggedAssetSaysSoAndShowsTheTrack() throws Exception {
		// Position 1 is the second track, and group 6 is the menu group that the screen takes as
		// track info.
		RoboMenuItem trackInfo = new RoboMenuItem(1);
		trackInfo.setGroupId(6);
		this.screen.onContextItemSelected(trackInfo);
		this.host.run();

		assertEquals(this.screen.getString(R.string.error_could_not_get_metadata), ShadowToast.getTextOfLatestToast());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Second track", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
	}
}
