/*
 * Opens Audio193197 and checks that track info of an asset takes the title and album from the
 * file's tags, and that a track without tags keeps its own title. Tags are handed to Robolectric's
 * shadow retriever for the asset's data source. trackInfo fires the track-info context item (group
 * 6) for a row, runs the host and returns the latest dialog.
 */
package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio193197, opened from the launcher: the rule of its own that track info of a file names the
 * track by its title tag.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio193197Test {
	private AudioHost host;
	private Audio193197 screen;

	@Before
	public void open() throws Exception {
		this.host = new AudioHost();
		this.screen = this.host.open(Audio193197.class);
		this.host.run();
	}

	@After
	public void close() {
		this.host.close();
	}

	private Dialog trackInfo(int position) throws Exception {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		this.screen.onContextItemSelected(item);
		this.host.run();
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void trackInfoTakesTheTitleTagAndFallsBackToTheTrackTitle() throws Exception {
		// The transform names a file descriptor source by its offset, so the tags added below
		// match the source the screen builds from the same asset's descriptor and offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = this.screen.getAssets().openFd("Audio193197/playlist_6/track1.wav");
		DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample album");

		Dialog dialog = trackInfo(0);
		assertEquals("Tagged title", text(dialog, R.id.title_text));
		assertEquals("Sample album", text(dialog, R.id.album_text));
		// Robolectric prepares a managed dialog only when it creates it
		this.screen.removeDialog(2);

		// No tags were added for position 1, so the dialog shows the track's own title.
		assertEquals("Second track", text(trackInfo(1), R.id.title_text));
	}
}
