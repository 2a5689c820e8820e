/*
 * Robolectric tests for two screens. Audio193289's track info prefers a file's title tag and falls
 * back to the track's title when the file has none. Audio193292 reloads its saved playlist or
 * expands it afresh. Each test gets a new AudioHost before it runs and closes it after;
 * trackInfoTitle drives the long-press menu as a user would. The playlist test looks in the string
 * that host.run returns for the manager's LOAD and EXPAND entries.
 */
package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * What only these screens have: Audio193289 shows a file's tags through its own nested callback,
 * title tag first; Audio193292 has a playlist manager of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio193289And193292Test {
	/**
	 * Prefix of the playlist manager's entries in the string host.run returns, as in
	 * "Audio193292_PlaylistManager:LOAD ".
	 */
	private static final String PM = "Audio193292_PlaylistManager:";
	private AudioHost host;

	@Before
	public void start() throws Exception {
		this.host = new AudioHost();
	}

	@After
	public void close() {
		this.host.close();
	}

	/** Long-presses a row and picks "Track info"; returns the title the dialog shows. */
	private String trackInfoTitle(AndromoActivity screen, int row) throws Exception {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// findViewByPosition returns null for a row that is not laid out, so only rows already on
		// screen can be used here.
		list.getLayoutManager().findViewByPosition(row).createContextMenu(menu);
		MenuItem info = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 6) {
				info = menu.getItem(i);
			}
		}
		screen.onContextItemSelected(info);
		this.host.run();
		String title = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
		// Robolectric prepares a managed dialog only when it creates it
		screen.removeDialog(2);
		return title;
	}

	@Test
	public void audio193289ShowsTheTitleTagElseTheTrackTitle() throws Exception {
		Audio193289 screen = this.host.open(Audio193289.class);
		this.host.run();
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = screen.getAssets().openFd("Audio193289/playlist_36/track1.wav");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
				afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");

		assertEquals("Tagged title", trackInfoTitle(screen, 0));
		// Only the first asset got a title tag, so row 1 falls back to the track's own title.
		assertEquals("Second track", trackInfoTitle(screen, 1));
	}

	@Test
	public void audio193292PlaylistIsLoadedWhileFreshAndExpandedWhenStaleOrUnreadable() throws Exception {
		Audio193292 screen = this.host.open(Audio193292.class);
		String run = this.host.run();
		// On a first open the run both loads and expands, and it leaves the playlist saved to the
		// file checked below; the run string doubles as the failure message.
		assertTrue(run, run.contains(PM + "LOAD ") && run.contains(PM + "EXPAND "));
		File saved = screen.getFileStreamPath("Audio193292_playlist.json");
		assertTrue(saved.exists());

		this.host.open(Audio193292.class);
		run = this.host.run();
		assertTrue(run, run.contains(PM + "LOAD ") && !run.contains(PM + "EXPAND "));

		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		// Backdates the saved timestamp by 2 * 24 * 3600 * 1000 = 172,800,000 ms, two days, which
		// the manager must treat as stale and expand again.
		json.put("timestamp", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
		Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
		this.host.open(Audio193292.class);
		run = this.host.run();
		assertTrue(run, run.contains(PM + "LOAD ") && run.contains(PM + "EXPAND "));

		// A lone brace is not valid JSON; the unreadable file must still lead to a load, an
		// expansion and a full list of five tracks, saved anew.
		Files.write(saved.toPath(), "{".getBytes("UTF-8"));
		Audio193292 again = this.host.open(Audio193292.class);
		run = this.host.run();
		assertTrue(run, run.contains(PM + "LOAD ") && run.contains(PM + "EXPAND "));
		assertEquals(5, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals(PlaylistStatus.SAVED, Audio193292_PlaylistManager.getStatus(again));
	}
}
