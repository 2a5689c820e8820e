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
 * Audio193209 and Audio193211 get their track info through their nested listeners and runnables
 * (once piece files): a stream's status, an asset's tags, an asset that cannot be opened and no
 * item at all.
 */
@RunWith(RobolectricTestRunner.class)
public class NestedTrackInfoTest {
	@Test
	public void trackInfoOfAStreamAnAssetAMissingAssetOrNoItem() throws Exception {
		AudioHost host = new AudioHost();
		try {
			DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
			for (Class<? extends AndromoActivity> type : Arrays.asList(Audio193209.class, Audio193211.class)) {
				AndromoActivity screen = host.open(type);
				host.run();
				RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
				String folder = type.getSimpleName() + (type == Audio193209.class ? "/playlist_14/" : "/playlist_15/");
				AssetFileDescriptor afd = screen.getAssets().openFd(folder + "track1.wav");
				ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample artist");
				afd.close();

				Dialog dialog = trackInfo(host, screen, list, 0);
				assertEquals("First track", text(dialog, R.id.title_text));
				assertEquals("Sample artist", text(dialog, R.id.artist_text));
				done(screen, dialog);

				dialog = trackInfo(host, screen, list, 3);
				assertTrue(type.getSimpleName(), text(dialog, R.id.title_text).endsWith("Evening hymn"));
				assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Online"));
				done(screen, dialog);

				((PlaylistAdapter) list.getAdapter()).getItem(1).uri = "missing.wav";
				dialog = trackInfo(host, screen, list, 1);
				assertEquals("Second track", text(dialog, R.id.title_text));
				assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
				assertEquals(View.VISIBLE, dialog.findViewById(R.id.description_text).getVisibility());
				done(screen, dialog);

				screen.showDialog(3);
				AudioHost.idle();
				assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
				screen.finish();
			}
		} finally {
			host.close();
		}
	}

	/** Long-presses the row and picks its track info entry, as the user does. */
	private static Dialog trackInfo(AudioHost host, AndromoActivity screen, RecyclerView list, int position)
			throws Exception {
		list.scrollToPosition(position);
		AudioHost.idle();
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list.getLayoutManager().findViewByPosition(position).createContextMenu(menu);
		MenuItem info = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 6) {
				info = menu.getItem(i);
			}
		}
		screen.onContextItemSelected(info);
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
