/*
 * Puts a PlaylistAdapter in a RecyclerView inside a bare activity, with listeners that record the
 * positions tapped and long-pressed. It then swaps in a three-track playlist whose second track is
 * current and playing. The tests check the bound text, which row is marked as current, and that a
 * tap and a long press each reach their listener with the row's position.
 */
package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
	/**
	 * Positions passed to the tap listener, in the order they arrive.
	 */
	private final List<Integer> clicks = new ArrayList<>();
	/**
	 * Positions passed to the context-menu listener; each call also checks that it received a
	 * menu.
	 */
	private final List<Integer> menus = new ArrayList<>();
	private RecyclerView recycler;

	/** A screen's list as the screens set it up: the adapter first without a playlist, then the playlist swapped in. */
	@Before
	public void showList() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		this.recycler = new RecyclerView(activity);
		this.recycler.setLayoutManager(new LinearLayoutManager(activity));
		// The adapter starts with no playlist; the row layout given last supplies the view ids
		// that the tests look up.
		PlaylistAdapter adapter = new PlaylistAdapter(activity, position -> this.clicks.add(position),
				(ContextMenu menu, int position) -> {
					assertNotNull(menu);
					this.menus.add(position);
				}, null, R.layout.audio_list_row_audio193309);
		this.recycler.setAdapter(adapter);
		activity.setContentView(this.recycler);
		Playlist playlist = new Playlist.PlaylistBuilder("Test", "Test/playlist_1")
				.addTracks(new String[] {"a.mp3", "b.mp3", "c.mp3"}, new String[] {"Genesis 1", "Genesis 2", "Genesis 3"},
						new String[] {"One", "Two", "Three"}, new String[] {"asset", "asset", "asset"})
				.build();
		// Current index 1 together with the Playing state is what makes row 1 the activated row
		// with a visible indicator.
		playlist.setCurrentIndex(1);
		playlist.playerState = AudioService.PlaybackState.Playing;
		adapter.setPlaylist(playlist);
		// Drains the main looper so the layout pass after the playlist swap binds all three rows.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(int position) {
		return this.recycler.getLayoutManager().findViewByPosition(position);
	}

	@Test
	public void bindsTitlesAndMarksTheCurrentRow() {
		assertEquals(3, this.recycler.getChildCount());
		assertEquals("Genesis 3", ((TextView) row(2).findViewById(R.id.audio_row_title)).getText().toString());
		assertEquals("Three", ((TextView) row(2).findViewById(R.id.audio_row_description)).getText().toString());
		// Only the current row is activated, and the other rows hide the indicator.
		assertTrue(row(1).isActivated());
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.audio_row_indicator).getVisibility());
		assertFalse(row(0).isActivated());
		assertEquals(View.GONE, row(0).findViewById(R.id.audio_row_indicator).getVisibility());
	}

	@Test
	public void tapAndLongPressReachTheScreen() {
		row(2).performClick();
		assertEquals(Arrays.asList(2), this.clicks);
		// A long press goes to the menu listener and not to the tap listener, so clicks keeps only
		// the single 2.
		row(0).performLongClick();
		assertEquals(Arrays.asList(0), this.menus);
	}
}
