/*
 * Checks two track-info behaviours on real screens opened through AudioHost. Each test opens a
 * screen and lets the host run its start-up. It then registers one tag for the first asset of the
 * screen's playlist folder with Robolectric's metadata retriever shadow. Finally it long-presses
 * the first row, selects the track-info entry and reads the dialog that follows. The fixture sets
 * the data-source key rule before each test and closes the host after it.
 */
package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info rules that only some of the audio screens have: Audio193217 shows a file's tags
 * through its own callback classes, and Audio193223 prefers a file's title tag to the track title.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTrackInfoRulesTest {
	private AudioHost host;

	@Before
	public void tagTheFirstAsset() throws Exception {
		this.host = new AudioHost();
		// Keys every file-descriptor data source by its start offset alone. The data source built
		// in tag() and the one the screen builds from its own descriptor for the same asset then
		// share one key.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	@After
	public void close() {
		this.host.close();
	}

	/**
	 * Attaches one tag to track1.wav of the given asset folder. The key is built through the same
	 * transform the fixture installs, which is why the transform must be set before this runs.
	 */
	private void tag(AndromoActivity screen, String folder, int key, String value) throws Exception {
		AssetFileDescriptor afd = screen.getAssets().openFd(folder + "/track1.wav");
		ShadowMediaMetadataRetriever.addMetadata(
				DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), key, value);
	}

	/** Long-presses the first row and picks "Track info". */
	private Dialog trackInfoOfFirstRow(AndromoActivity screen) throws Exception {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list.getLayoutManager().findViewByPosition(0).createContextMenu(menu);
		MenuItem info = null;
		for (int i = 0; i < menu.size(); i++) {
			// The entry with group id 6 is taken as the track-info entry. If several match, the
			// last one wins; if none match, info stays null.
			if (menu.getItem(i).getGroupId() == 6) {
				info = menu.getItem(i);
			}
		}
		screen.onContextItemSelected(info);
		// Lets the host run the work the selection started before the latest dialog is read. A
		// selection that showed no dialog would return whatever dialog was shown last.
		this.host.run();
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void audio193217ShowsTagsAndClosesTheFetchWhenThereIsNoItem() throws Exception {
		Audio193217 screen = this.host.open(Audio193217.class);
		this.host.run();
		tag(screen, "Audio193217/playlist_19", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample album");

		Dialog dialog = trackInfoOfFirstRow(screen);
		assertTrue(dialog.isShowing());
		assertEquals("First track", text(dialog, R.id.title_text));
		assertEquals("Sample album", text(dialog, R.id.album_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		// The screen's fetch field is already cleared once the dialog is up.
		assertNull(screen.trackInfoTask);
		// Removes managed dialog 2 so that a later request builds it again rather than reusing
		// this one.
		screen.removeDialog(2);

		// With no item chosen, asking for dialog 3 leaves no dialog under that id and shows only
		// the unable-to-get-track-info toast.
		screen.showDialog(3);
		AudioHost.idle();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void audio193223PrefersTheTitleTag() throws Exception {
		Audio193223 screen = this.host.open(Audio193223.class);
		this.host.run();
		tag(screen, "Audio193223/playlist_21", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");

		assertEquals("Tagged title", text(trackInfoOfFirstRow(screen), R.id.title_text));
	}
}
