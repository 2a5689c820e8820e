/*
 * Drives Audio193309 through Robolectric as a user would and checks its playback, playlist
 * storage, track info, ringtone, download, share and service binding. Each test opens the screen
 * on a fresh AudioHost in open, which also asserts that the first run loaded and expanded the
 * playlist; close shuts the host afterwards. Helpers turn row positions into laid-out views,
 * clicks and context menu picks, each followed by host.run so the services the action started have
 * run before the assertions. host.audioService is read for what is playing. Context actions that
 * the menu does not list are sent as RoboMenuItems, with the row as item id.
 */
package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio193309 opened from the launcher, with its five tracks: two assets, a remote file, a live
 * stream and the one episode of a podcast feed, all but the assets served on localhost:8089.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio193309Test {
	private static final String PM = "Audio193309_PlaylistManager:";
	/**
	 * URL of the third track; the cache service uses it as the key for its download.
	 */
	private static final String REMOTE = "http://localhost:8089/Audio193309/remote.wav";
	private AudioHost host;
	private Audio193309 screen;

	@Before
	public void open() throws Exception {
		this.host = new AudioHost();
		this.screen = this.host.open(Audio193309.class);
		String run = this.host.run();
		assertTrue(run, run.contains(PM + "LOAD ") && run.contains(PM + "EXPAND "));
	}

	@After
	public void close() {
		this.host.close();
	}

	private View row(int position) {
		RecyclerView list = (RecyclerView) this.screen.findViewById(R.id.recycler);
		// findViewByPosition returns null for a row that is not laid out, so the list is scrolled
		// there and the looper idled before the lookup.
		list.scrollToPosition(position);
		AudioHost.idle();
		return list.getLayoutManager().findViewByPosition(position);
	}

	private String text(int id) {
		return ((TextView) this.screen.findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception {
		this.screen.findViewById(id).performClick();
		this.host.run();
	}

	private void tap(int position) throws Exception {
		row(position).performClick();
		this.host.run();
	}

	/** Long-presses a row and picks the context menu entry of that group, as the user does. */
	private void contextMenu(int position, int group) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(this.screen);
		row(position).createContextMenu(menu);
		MenuItem picked = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				picked = menu.getItem(i);
			}
		}
		assertTrue("no context entry of group " + group, picked != null);
		this.screen.onContextItemSelected(picked);
		this.host.run();
	}

	/**
	 * Picks a context action the menu does not offer (download and play 11, delete 19); returns the
	 * services it ran.
	 */
	private String contextAction(int position, int group) throws Exception {
		// The item id carries the row position; the group id picks the action.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		this.screen.onContextItemSelected(item);
		return this.host.run();
	}

	private String current() {
		return this.host.audioService.getCurrentItem().title;
	}

	/** Lets the current track (one minute long) play to its end. */
	private void playToEnd() throws Exception {
		// Advancing 61 seconds rather than 60 makes sure the one-minute track is past its end when
		// the looper clock moves.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		this.host.run();
	}

	@Test
	public void listShowsTheTracksAndTappingOnePlaysIt() throws Exception {
		// Five tracks in order: two assets, the remote file, the live stream and the podcast
		// episode, which is row 4.
		assertEquals(5, ((RecyclerView) this.screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("First episode", ((TextView) row(4).findViewById(R.id.audio_row_title)).getText().toString());

		tap(0);
		assertTrue(this.host.audioService.isPlaying());
		assertEquals("First track", text(R.id.track_title));
		// Each test track is one minute long, so the total reads 1:00.
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, this.screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, this.screen.findViewById(R.id.play).getVisibility());

		click(R.id.pause);
		assertTrue(this.host.audioService.isPaused());
		assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(this.host.audioService.isPlaying());

		assertTrue(shadowOf(this.screen).clickMenuItem(R.id.stop));
		this.host.run();
		assertTrue(this.host.audioService.isStopped());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void nextPreviousAndSeek() throws Exception {
		// Row 1 is the second asset; next moves to row 2, and two previous steps go back to row 0.
		tap(1);
		click(R.id.next);
		assertEquals("Remote track", current());
		assertEquals("Remote track", text(R.id.track_title));
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("First track", current());

		SeekBar seekBar = (SeekBar) this.screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true and 30000 ms, which the screen passes on
		// as a seek; 30000 / 1000 = 30 seconds, shown as 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		AudioHost.idle();
		assertEquals(30, this.host.audioService.getCurrentPosition() / 1000);
		assertEquals("0:30", text(R.id.time_current));
	}

	@Test
	public void trackEndMovesOnUnderEachRepeatModeAndShufflePlaysEachTrackOnce() throws Exception {
		// Row 4 is the last track, so with repeat off its end leaves nothing to play.
		tap(4);
		playToEnd();
		assertTrue("repeat off stops after the last track", this.host.audioService.isStopped());

		// One click turns repeat from off to one track.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, this.host.audioService.getRepeatMode());
		tap(2);
		playToEnd();
		// Under one-track repeat the ended track plays again instead of moving on.
		assertEquals("Remote track", current());

		// A second click changes the mode so that the end of the last track, row 4, wraps to the
		// first.
		click(R.id.indicator_repeat);
		tap(4);
		playToEnd();
		assertEquals("First track", current());

		click(R.id.indicator_shuffle);
		// Five track ends under shuffle must give five distinct titles, so no track repeats before
		// all have played.
		Set<String> played = new HashSet<>();
		for (int i = 0; i < 5; i++) {
			played.add(current());
			playToEnd();
		}
		assertEquals(5, played.size());
	}

	@Test
	public void playlistIsSavedLoadedAgainWhileFreshAndExpandedAgainWhenStale() throws Exception {
		File saved = this.screen.getFileStreamPath("Audio193309_playlist.json");
		assertTrue(saved.exists());

		this.host.open(Audio193309.class);
		String run = this.host.run();
		// A fresh saved file is loaded and saved again without expanding.
		assertTrue(run, run.contains(PM + "LOAD ") && run.contains(PM + "SAVE ") && !run.contains(PM + "EXPAND "));

		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		// 2 * 24 * 3600 * 1000 = 172,800,000 ms makes the saved copy two days old, which must
		// count as stale.
		json.put("timestamp", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
		Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
		Audio193309 again = this.host.open(Audio193309.class);
		run = this.host.run();
		assertTrue(run, run.contains(PM + "LOAD ") && run.contains(PM + "EXPAND "));
		assertEquals(5, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void trackInfoOfAnAssetAndOfALiveStreamOrAToast() throws Exception {
		// Keys asset sources by start offset, so the descriptor the screen opens for row 0 matches
		// the source tagged here.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = this.screen.getAssets().openFd("Audio193309/playlist_46/track1.wav");
		DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		afd.close();
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample artist");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

		contextMenu(0, 6);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// No title tag was given, so the dialog keeps the track's own title.
		assertEquals("First track", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Sample artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("2019", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
		// No album tag was given, so the album row is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
		// Robolectric prepares a managed dialog only when it creates it
		this.screen.removeDialog(2);

		// Row 3 is the live stream; its dialog shows the stream's title and a status line starting
		// with Online.
		contextMenu(3, 6);
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Evening hymn"));
		assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().startsWith("Online"));

		// Showing dialog 3 directly, without going through the context menu, must end in the toast
		// below instead of track details.
		this.screen.showDialog(3);
		AudioHost.idle();
		assertEquals(this.screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ringtoneIsSetOnceTheMissingPermissionsAreGiven() throws Exception {
		// The screens ship with this context entry switched off
		Field enabled = Audio193309.class.getDeclaredField("ringtoneMenuEnabled");
		// The field is private, so reflection must open it before it can be set.
		enabled.setAccessible(true);
		enabled.setBoolean(this.screen, true);
		ShadowAppOpsManager appOps = shadowOf((AppOpsManager) this.host.app.getSystemService(Context.APP_OPS_SERVICE));
		// MODE_ERRORED makes the write-settings check fail, so setting a ringtone first sends the
		// user to the system settings screen.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.host.app.getPackageName(), AppOpsManager.MODE_ERRORED);

		// Group 1 is the ringtone entry, listed only because the field is now true; its confirm
		// button starts the permission steps.
		contextMenu(0, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		AudioHost.idle();
		Intent settings = shadowOf(this.screen).getNextStartedActivity();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		// Allowing the op before the settings result is delivered lets the screen find the
		// permission granted when it returns.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(this.screen).receiveResult(settings, Activity.RESULT_OK, null);

		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		assertEquals(storage[0], shadowOf(this.screen).getLastRequestedPermission().requestedPermissions[0]);
		// Nothing runs while the storage permission is still pending.
		assertEquals("", this.host.run());
		shadowOf(this.host.app).grantPermissions(storage);
		// The result is delivered with request code 1 after storage is granted; only then does the
		// ringtone service run.
		this.screen.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("SetRingtoneService ", this.host.run());
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(this.screen, RingtoneManager.TYPE_RINGTONE) != null);
	}

	@Test
	public void remoteTrackIsDownloadedAndPlayedThenDeleted() throws Exception {
		// The screen has the cache service bound and asks it directly, without a DOWNLOAD intent
		String run = contextAction(2, 11);
		// The download runs first, and then the audio service is told to play.
		assertTrue(run, run.startsWith("FileDownloader AudioService:PLAY "));
		// The cache service is keyed by the remote URL; the path it gives must hold the file just
		// fetched.
		String path = this.host.cacheService.getItemPath(REMOTE);
		assertTrue(new File(path).exists());
		assertTrue(this.host.cacheService.getItem(REMOTE).downloaded);
		assertEquals("Remote track", text(R.id.track_title));

		// Group 19 deletes the cached copy: the file is removed and the item is marked as not
		// downloaded.
		contextAction(2, 19);
		assertFalse(new File(path).exists());
		assertFalse(this.host.cacheService.getItem(REMOTE).downloaded);
	}

	@Test
	public void shareTellsWhatIsPlayingOrTheChosenTrack() throws Exception {
		tap(3);
		// With the live stream playing, the options menu share names it with its URL.
		assertTrue(shadowOf(this.screen).clickMenuItem(R.id.share));
		Intent share = shadowOf(this.screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Live stream http://localhost:8089/Audio193309/stream",
				share.getStringExtra(Intent.EXTRA_TEXT));

		// Group 4 shares the long-pressed row, here the second asset, not the one that is playing.
		contextMenu(1, 4);
		assertEquals("Listening to Second track",
				shadowOf(this.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void stopBeforeTheServicesConnectUnbindsThemAndTheNextStartBindsAgain() throws Exception {
		ShadowApplication app = shadowOf(this.host.app);
		// Connections bound before this controller, those of the host's own screen, are left out
		// of the count.
		List<ServiceConnection> before = new ArrayList<>(app.getBoundServiceConnections());
		ActivityController<Audio193309> controller = Robolectric.buildActivity(Audio193309.class,
				new Intent(this.host.app, Audio193309.class)).create().start();
		List<ServiceConnection> pending = new ArrayList<>(app.getBoundServiceConnections());
		pending.removeAll(before);
		assertEquals("audio and cache binds pending", 2, pending.size());

		// Stopping before the connections arrive must unbind both.
		controller.stop();
		for (ServiceConnection connection : pending) {
			assertFalse(app.getBoundServiceConnections().contains(connection));
		}
		// Starting again and idling binds the same connection objects anew.
		controller.start();
		AudioHost.idle();
		assertTrue(app.getBoundServiceConnections().containsAll(pending));
		// Stop and destroy so this extra screen does not outlive the test.
		controller.stop().destroy();
	}
}
