package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * What only Audio193334 has: it shows a file's title tag before the track's title. (Audio193336's
 * nested pieces are run by NestedTrackInfoTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class Audio193334Test {
	private AudioHost host;

	@Before
	public void start() throws Exception {
		this.host = new AudioHost();
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	@After
	public void close() {
		this.host.close();
	}

	/** Gives one of the screen's assets a tag, as the file would carry it. */
	private static void tag(AndromoActivity screen, String path, int key, String value) throws Exception {
		AssetFileDescriptor afd = screen.getAssets().openFd(path);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
				afd.getStartOffset(), afd.getLength()), key, value);
		afd.close();
	}

	/** Long-presses a row and picks "Track info", as the user does; returns the dialog shown. */
	private Dialog trackInfo(AndromoActivity screen, int row) throws Exception {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.scrollToPosition(row);
		AudioHost.idle();
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list.getLayoutManager().findViewByPosition(row).createContextMenu(menu);
		MenuItem info = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 6) {
				info = menu.getItem(i);
			}
		}
		screen.onContextItemSelected(info);
		this.host.run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Robolectric prepares a managed dialog only when it creates it
		dialog.dismiss();
		screen.removeDialog(2);
		return dialog;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void audio193334ShowsTheTitleTagElseTheTrackTitle() throws Exception {
		Audio193334 screen = this.host.open(Audio193334.class);
		this.host.run();
		tag(screen, "Audio193334/playlist_59/track1.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");

		assertEquals("Tagged title", text(trackInfo(screen, 0), R.id.title_text));
		assertEquals("Second track", text(trackInfo(screen, 1), R.id.title_text));
	}
}
