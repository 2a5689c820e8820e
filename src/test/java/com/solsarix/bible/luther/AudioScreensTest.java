/*
 * Walks the launcher's class array and opens each entry whose simple name starts with Audio
 * through AudioHost, then runs the services it started. For each screen it checks that the run log
 * names that screen's _PlaylistManager service with an action, that the list has rows, that
 * tapping the first row plays and that the pause button pauses.
 */
package com.solsarix.bible.luther;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every audio screen of R.array.activity_000_classes, opened from the launcher: its playlist
 * passes through its playlist manager, its tracks are listed, the first one plays and pauses.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
	@Test
	public void everyAudioScreenListsPlaysAndPausesItsTracks() throws Exception {
		AudioHost host = new AudioHost();
		int screens = 0;
		try {
			for (String name : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes)) {
				String simpleName = name.substring(name.lastIndexOf('.') + 1);
				// Entries for other kinds of screen are skipped.
				if (!simpleName.startsWith("Audio")) {
					continue;
				}
				AndromoActivity screen = host.open(Class.forName(name).asSubclass(AndromoActivity.class));
				String run = host.run();
				// The run log goes into the message, so a failure shows which services did run.
				assertTrue(name + ": " + run, run.contains(simpleName + "_PlaylistManager:"));
				RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
				assertTrue(name, list.getAdapter().getItemCount() > 0);

				list.getLayoutManager().findViewByPosition(0).performClick();
				host.run();
				assertTrue(name, host.audioService.isPlaying());
				screen.findViewById(R.id.pause).performClick();
				host.run();
				assertTrue(name, host.audioService.isPaused());
				screens++;
			}
		} finally {
			host.close();
		}
		// Fails if the array held no Audio screen, so an empty loop cannot pass.
		assertTrue(screens > 0);
	}
}
