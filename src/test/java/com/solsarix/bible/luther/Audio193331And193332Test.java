/*
 * Checks the track info of Audio193331 and Audio193332 from the user's side. Both show the title,
 * artist and album tags of a tagged asset. Audio193331 also answers, with toasts of its own, an
 * asset it cannot open and a fetch with no chosen item. The tests share small helpers: tag
 * registers shadow metadata for an asset, trackInfo sends the context pick straight to the screen
 * and returns the latest dialog, and text reads a dialog row.
 */
package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Track-info rules of Audio193331 and Audio193332 alone: both show an asset's own title tag and
 * its artist and album each in its row; Audio193331 names an asset it cannot open, and no item,
 * in its own toasts. (Audio193333's nested pieces are run by NestedTrackInfoTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class Audio193331And193332Test {
	@Test
	public void audio193331And193332ShowTheTagsOfAnAsset() throws Exception {
		AudioHost host = new AudioHost();
		try {
			// Offset keys let each screen's own descriptor for an asset find the tags added by
			// tag.
			DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
			for (Class<? extends AndromoActivity> type : Arrays.asList(Audio193331.class, Audio193332.class)) {
				AndromoActivity screen = host.open(type);
				host.run();
				// Each screen keeps its tracks in its own folder, for example
				// Audio193331/playlist_56/.
				String folder = type.getSimpleName() + (type == Audio193331.class ? "/playlist_56/" : "/playlist_57/");
				tag(screen, folder + "track1.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
				tag(screen, folder + "track1.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
				tag(screen, folder + "track1.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tagged album");

				Dialog dialog = trackInfo(host, screen, 0);
				// The class name in the message shows which screen failed.
				assertEquals(type.getSimpleName(), "Tagged title", text(dialog, R.id.title_text));
				assertEquals("Tagged artist", text(dialog, R.id.artist_text));
				assertEquals("Tagged album", text(dialog, R.id.album_text));
				screen.finish();
			}
		} finally {
			host.close();
		}
	}

	@Test
	public void audio193331ToastsAnAssetItCannotOpenAndNoItem() throws Exception {
		AudioHost host = new AudioHost();
		try {
			Audio193331 screen = host.open(Audio193331.class);
			host.run();
			RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
			((PlaylistAdapter) list.getAdapter()).getItem(0).uri = "missing.wav";
			trackInfo(host, screen, 0);
			assertEquals(screen.getString(R.string.unable_to_get_asset_descriptor), ShadowToast.getTextOfLatestToast());

			// Dialog 3 shown directly has no item to fetch, which the screen reports in the second
			// toast.
			screen.showDialog(3);
			AudioHost.idle();
			assertEquals(screen.getString(R.string.error_could_not_get_metadata), ShadowToast.getTextOfLatestToast());
		} finally {
			host.close();
		}
	}

	private static void tag(AndromoActivity screen, String asset, int key, String value) throws Exception {
		AssetFileDescriptor afd = screen.getAssets().openFd(asset);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
				afd.getStartOffset(), afd.getLength()), key, value);
		// The tags stay keyed by the offset string, so the descriptor can be closed once they are
		// added.
		afd.close();
	}

	/** Picks the track info entry of the row's context menu (group 6, the row as item id). */
	private static Dialog trackInfo(AudioHost host, AndromoActivity screen, int position) throws Exception {
		RoboMenuItem item = new RoboMenuItem(position);
		// Menu.FIRST + 5 = 6, the track info group.
		item.setGroupId(Menu.FIRST + 5);
		screen.onContextItemSelected(item);
		host.run();
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
