/*
 * Tests that the ringtone service either copies an asset track into the media store and makes it
 * the default ringtone, or replies with an error and changes nothing when the asset is missing.
 * setUp installs FakeMediaStore under the "media" authority and registers a local receiver for the
 * service's two reply actions. setSound runs the service's onHandleIntent directly and then idles
 * the main looper, so that queued local broadcasts reach the receiver. Each test then compares the
 * recorded replies, the fake's rows and the system default ringtone.
 */
package com.solsarix.bible.luther;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Prefix of every extra and action name; the receiver strips it, so an action ending in
	 * "RINGTONE_SET" is recorded as just "RINGTONE_SET".
	 */
	private static final String S = "com.solsarix.bible.luther.SetRingtoneService.";

	/** The device's MediaStore: rows in memory; the tests register the streams of a row's file. */
	public static class FakeMediaStore extends ContentProvider {
		final Map<Uri, ContentValues> rows = new HashMap<>();

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			Uri row = ContentUris.withAppendedId(uri, this.rows.size() + 1);
			this.rows.put(row, new ContentValues(values));
			return row;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Merges into the row that insert made, so values written later overwrite those given
			// at insert time; the row must already exist.
			this.rows.get(uri).putAll(values);
			return 1;
		}

		@Override
		public String getType(Uri uri) {
			// Answers from the row's MIME_TYPE column, so only inserted rows have a type.
			return this.rows.get(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Gives no cursor; the tests read rows straight from the map.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Action suffixes in arrival order; comparing with List.of checks both the count and the
	 * order.
	 */
	private final List<String> replies = new ArrayList<>();
	private BroadcastReceiver receiver;
	private Application app;
	private FakeMediaStore mediaStore;

	@Before
	public void setUp() throws IOException {
		this.app = RuntimeEnvironment.getApplication();
		this.mediaStore = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
		IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
		filter.addAction(S + "ERROR");
		// The filter also accepts replies carrying the default category; intents with no
		// categories match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		this.receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				SetRingtoneServiceTest.this.replies.add(intent.getAction().substring(S.length()));
			}
		};
		LocalBroadcastManager.getInstance(this.app).registerReceiver(this.receiver, filter);
	}

	@After
	public void tearDown() {
		// Without this, a receiver left from one test would record the replies of the next.
		LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.receiver);
	}

	private void setSound(AudioItem item, String folder, int type) {
		Intent intent = new Intent(this.app, SetRingtoneService.class)
				.putExtra(S + "AUDIO_ITEM", item)
				.putExtra(S + "AUDIO_FOLDER", folder)
				.putExtra(S + "RINGTONE_TYPE", type);
		// The service is created but its onHandleIntent is called on the test thread, so the work
		// is finished when this returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// Local broadcasts are delivered through the main looper; idling delivers them before the
		// assertions read replies.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anAssetTrackBecomesTheRingtone() throws IOException {
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		Uri entry = Uri.parse("content://media/external/audio/media/1");
		// The shadow resolver hands out copy when the service opens an output stream on row 1, so
		// the written bytes can be compared with the asset.
		shadowOf(this.app.getContentResolver()).registerOutputStream(entry, copy);
		setSound(new AudioItem("track1.wav", "Tone", "", AudioItem.Type.ASSET), "Audio193309/playlist_46",
				RingtoneManager.TYPE_RINGTONE);

		assertEquals(List.of("RINGTONE_SET"), this.replies);
		assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(this.app, RingtoneManager.TYPE_RINGTONE));
		ContentValues row = this.mediaStore.rows.get(entry);
		assertEquals("Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
		assertEquals("Ringtones", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		// An IS_PENDING of 0 shows that the row was released once writing ended.
		assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
		try (InputStream asset = this.app.getAssets().open("Audio193309/playlist_46/track1.wav")) {
			assertArrayEquals(asset.readAllBytes(), copy.toByteArray());
		}
	}

	@Test
	public void aMissingTrackRepliesErrorAndAddsNothing() {
		// The missing asset must give only ERROR, no inserted row and no default ringtone.
		setSound(new AudioItem("missing.wav", "Gone", "", AudioItem.Type.ASSET), "Audio193309/playlist_46", RingtoneManager.TYPE_RINGTONE);

		assertEquals(List.of("ERROR"), this.replies);
		assertTrue(this.mediaStore.rows.isEmpty());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.app, RingtoneManager.TYPE_RINGTONE));
	}
}
