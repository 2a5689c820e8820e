/*
 * Runs one scenario on each of ten audio screens in turn, sharing one AudioHost that is closed at
 * the end even when an assertion fails. For each screen it first tags the first asset track with
 * an artist. It then reads the track-info dialog for row 0 (a tagged asset), for row 3 (a stream)
 * and for row 1 after its uri is pointed at a missing file. Last, it requests the info with no
 * item chosen. Each dialog is dismissed and its managed id removed before the next request.
 */
package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The screens with nested listeners and runnables (once piece files: Audio193209, 193211, 193333,
 * 193336, 193343, and the screens written from their pieces, Audio193192, 193199, 193216, 193284,
 * 193297) get their track info through them: a stream's status, an asset's tags, an asset that
 * cannot be opened (the info without tags) and no item at all.
 */
@RunWith(RobolectricTestRunner.class)
public class NestedTrackInfoTest {
	@Test
	public void trackInfoOfAStreamAnAssetAMissingAssetOrNoItem() throws Exception {
		AudioHost host = new AudioHost();
		try {
			// Keys descriptor data sources by start offset only. The tag added below then matches
			// the data source the screen builds for the same asset.
			DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
			for (Class<? extends AndromoActivity> type : Arrays.asList(Audio193209.class, Audio193211.class,
					Audio193333.class, Audio193336.class, Audio193343.class, Audio193192.class, Audio193199.class,
					Audio193216.class, Audio193284.class, Audio193297.class)) {
				String name = type.getSimpleName();
				AndromoActivity screen = host.open(type);
				host.run();
				RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
				// The playlist folder is the first entry listed under the screen's asset folder.
				// For a screen whose listing starts with playlist_5, this yields the screen name,
				// a slash, playlist_5 and a slash.
				String folder = name + "/" + screen.getAssets().list(name)[0].split("/")[0] + "/";
				AssetFileDescriptor afd = screen.getAssets().openFd(folder + "track1.wav");
				ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample artist");
				// The descriptor is needed only for its offset and length, so it is closed before
				// the screen opens the asset itself.
				afd.close();

				Dialog dialog = trackInfo(host, screen, list, 0);
				assertEquals(name, "First track", text(dialog, R.id.title_text));
				assertEquals(name, "Sample artist", text(dialog, R.id.artist_text));
				done(screen, dialog);

				// Row 3 is expected to be a stream: its title ends with the track name and its
				// status line begins with Online.
				dialog = trackInfo(host, screen, list, 3);
				assertTrue(name, text(dialog, R.id.title_text).endsWith("Evening hymn"));
				assertTrue(name, text(dialog, R.id.shoutcast_text).startsWith("Online"));
				done(screen, dialog);

				((PlaylistAdapter) list.getAdapter()).getItem(1).uri = "missing.wav";
				// With row 1 pointed at a file that does not exist, the dialog still shows the
				// row's own title and description but no artist.
				dialog = trackInfo(host, screen, list, 1);
				assertEquals(name, "Second track", text(dialog, R.id.title_text));
				assertEquals(name, View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
				assertEquals(name, View.VISIBLE, dialog.findViewById(R.id.description_text).getVisibility());
				done(screen, dialog);

				// Asking for dialog 3 with no item chosen gives no info, only the toast.
				screen.showDialog(3);
				AudioHost.idle();
				assertEquals(name, screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
				// The screen is finished before the next type is opened on the same host.
				screen.finish();
			}
		} finally {
			host.close();
		}
	}

	/** Long-presses the row and picks its track info entry, as the user does. */
	private static Dialog trackInfo(AudioHost host, AndromoActivity screen, RecyclerView list, int position)
			throws Exception {
		// Scrolls so the row gets a view and idles so the layout pass places it;
		// findViewByPosition returns null for a row that is not laid out.
		list.scrollToPosition(position);
		AudioHost.idle();
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list.getLayoutManager().findViewByPosition(position).createContextMenu(menu);
		MenuItem info = null;
		for (int i = 0; i < menu.size(); i++) {
			// Group id 6 marks the track-info entry, and if several items match, the last one
			// wins.
			if (menu.getItem(i).getGroupId() == 6) {
				info = menu.getItem(i);
			}
		}
		screen.onContextItemSelected(info);
		// Runs the work the selection started before the latest dialog is read.
		host.run();
		return ShadowDialog.getLatestDialog();
	}

	/** Closes the info dialog; Robolectric prepares a managed dialog only when it creates one, so it goes. */
	private static void done(AndromoActivity screen, Dialog dialog) {
		dialog.dismiss();
		screen.removeDialog(2);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
