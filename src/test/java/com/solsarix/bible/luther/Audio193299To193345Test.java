/*
 * Checks that the track info dialogs of Audio193299, Audio193330 and Audio193345 each put a
 * different tag in the year row: the genre for two of them and the title tag for Audio193330.
 * Audio193299 also shows the file name in its description row. The helper trackInfo opens each
 * screen on the one shared host, tags its first asset with both genre and title, and opens the
 * dialog through the row's context menu.
 */
package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The tag callbacks of Audio193299, Audio193330 and Audio193345 (once piece files) fill the year
 * row with another tag: the genre, or in Audio193330 the title tag; Audio193299 shows the track's
 * location in the description row.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio193299To193345Test {
	@Test
	public void theYearRowShowsTheScreensOwnTag() throws Exception {
		AudioHost host = new AudioHost();
		try {
			// Set once for all three screens; keying by offset lets each screen's later descriptor
			// for an asset find the tags given here.
			DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
			Dialog dialog = trackInfo(host, Audio193299.class, "playlist_42");
			assertEquals("Hymn", text(dialog, R.id.year_text));
			assertEquals("track1.wav", text(dialog, R.id.description_text));
			assertEquals("Tagged title", text(trackInfo(host, Audio193330.class, "playlist_55"), R.id.year_text));
			assertEquals("Hymn", text(trackInfo(host, Audio193345.class, "playlist_68"), R.id.year_text));
		} finally {
			host.close();
		}
	}

	/** Tags the screen's first asset and opens its track info as the user does. */
	private static Dialog trackInfo(AudioHost host, Class<? extends AndromoActivity> type, String folder)
			throws Exception {
		AndromoActivity screen = host.open(type);
		host.run();
		// Each screen keeps its assets under its own class name and playlist folder, for example
		// Audio193330/playlist_55/track1.wav.
		AssetFileDescriptor afd = screen.getAssets().openFd(type.getSimpleName() + "/" + folder + "/track1.wav");
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Hymn");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
		// The tags are keyed by the string the transform produced, so the descriptor can be closed
		// once they are added.
		afd.close();

		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list.getLayoutManager().findViewByPosition(0).createContextMenu(menu);
		MenuItem info = null;
		for (int i = 0; i < menu.size(); i++) {
			// Group 6 is Menu.FIRST + 5, the track info entry.
			if (menu.getItem(i).getGroupId() == 6) {
				info = menu.getItem(i);
			}
		}
		screen.onContextItemSelected(info);
		host.run();
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
