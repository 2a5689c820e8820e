/*
 * Checks how four audio screens react when the asset behind a track's info cannot be opened. A
 * shared helper opens each screen through AudioHost, points its private playlist field at a folder
 * named missing, then long-presses the first row, picks the menu item in group 6 and runs the
 * services that started. The test expects a toast from Audio193293 and an alert holding the error
 * text and the track title from Audio193304. From the other two it expects an info dialog with the
 * title but a hidden artist line.
 */
package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Track info of an asset that cannot be opened, which each of Audio193293, Audio193294,
 * Audio193304 and Audio193306 answers in its own way.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioAssetInfoFailureTest {
	/** Opens the screen, moves its playlist to a folder that does not exist, asks for the first track's info. */
	private static AndromoActivity infoOfFirstTrackWithoutItsAsset(AudioHost host, Class<? extends AndromoActivity> type)
			throws Exception {
		AndromoActivity screen = host.open(type);
		host.run();
		// getDeclaredField looks only in the given class, not its superclasses, so each type
		// passed in must declare a Playlist field named playlist itself.
		Field playlist = type.getDeclaredField("playlist");
		playlist.setAccessible(true);
		((Playlist) playlist.get(screen)).folder = "missing";

		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list.getLayoutManager().findViewByPosition(0).createContextMenu(menu);
		// Group 6 marks the track info entry; if several items share it the last one wins, and if
		// none does, info stays null.
		MenuItem info = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 6) {
				info = menu.getItem(i);
			}
		}
		screen.onContextItemSelected(info);
		// Delivers the intents the selection started, so the toast or dialog exists by the time
		// the caller checks it.
		host.run();
		return screen;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void toastAlertOrInfoWithoutTags() throws Exception {
		AudioHost host = new AudioHost();
		try {
			AndromoActivity screen = infoOfFirstTrackWithoutItsAsset(host, Audio193293.class);
			assertEquals(screen.getString(R.string.error_getting_track_info), ShadowToast.getTextOfLatestToast());

			// Each call opens a fresh screen on the same host, so getLatestDialog returns this
			// screen's alert.
			screen = infoOfFirstTrackWithoutItsAsset(host, Audio193304.class);
			Dialog alert = ShadowDialog.getLatestDialog();
			assertTrue(alert.isShowing());
			assertEquals(screen.getString(R.string.error_could_not_get_track_info) + "\n\nFirst track",
					text(alert, android.R.id.message));

			// Both screens are expected to show the info dialog anyway, titled from the playlist.
			for (Class<? extends AndromoActivity> type : new Class[] { Audio193294.class, Audio193306.class }) {
				infoOfFirstTrackWithoutItsAsset(host, type);
				Dialog dialog = ShadowDialog.getLatestDialog();
				assertTrue(type.getName(), dialog.isShowing());
				assertEquals("First track", text(dialog, R.id.title_text));
				assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
			}
		} finally {
			host.close();
		}
	}
}
