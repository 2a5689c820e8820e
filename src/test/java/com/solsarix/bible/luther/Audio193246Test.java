/*
 * Checks through Robolectric that Audio193246's track info dialog shows the title, artist and
 * album tags a file carries, each in its own row, and hides the year row for which the file has no
 * tag. The test opens the screen on an AudioHost and registers shadow metadata for the first
 * asset. It then long-presses the first row, picks the context entry of group 6 and reads the
 * views of the latest dialog.
 */
package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio193246 shows a track's own title tag, when the file has one, in its track info, and
 * takes the tags by name (its listener once had them as four strings in another order).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio193246Test {
	@Test
	public void trackInfoShowsTheFilesOwnTitleAndEachTagInItsRow() throws Exception {
		AudioHost host = new AudioHost();
		try {
			Audio193246 screen = host.open(Audio193246.class);
			host.run();
			// Keys each descriptor-based source by its start offset alone, so the descriptor the
			// screen opens for this asset later matches the one tagged below. It must be set
			// before the DataSource is built.
			DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
			AssetFileDescriptor afd = screen.getAssets().openFd("Audio193246/playlist_23/track1.wav");
			DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
			ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample artist");
			ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample album");

			View row = ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(0);
			ContextMenuBuilder menu = new ContextMenuBuilder(screen);
			row.createContextMenu(menu);
			MenuItem trackInfo = null;
			for (int i = 0; i < menu.size(); i++) {
				// Group 6 is Menu.FIRST + 5, the track info entry; if no item had that group,
				// trackInfo would stay null.
				if (menu.getItem(i).getGroupId() == 6) {
					trackInfo = menu.getItem(i);
				}
			}
			screen.onContextItemSelected(trackInfo);
			host.run();

			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals("Tagged title", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
			assertEquals("Sample artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
			assertEquals("Sample album", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
			// No year tag was added, so the row is hidden rather than left empty.
			assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());
		} finally {
			host.close();
		}
	}
}
