package com.solsarix.bible.luther;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's default ringtone, notification or alarm sound (extra RINGTONE_TYPE, a
 * RingtoneManager type). The track (extra AUDIO_ITEM) is copied from the app's assets (under the
 * playlist folder of extra AUDIO_FOLDER) or from its URL into the shared Ringtones,
 * Notifications or Alarms folder, entered in the MediaStore and set with RingtoneManager. The
 * result goes back by local broadcast: RINGTONE_SET, or ERROR when anything failed.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.solsarix.bible.luther.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String result = PREFIX + "ERROR";
		try {
			AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
			String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
			int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			Uri soundUri = copyToMediaStore(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
			result = PREFIX + "RINGTONE_SET";
		} catch (IOException | RuntimeException e) {
			// A missing track, no storage or no permission to change the settings: ERROR
		}
		Intent reply = new Intent(result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/** Copies the track into the shared folder of the sound type and returns its MediaStore uri. */
	private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
		String fileName = Uri.parse(item.uri).getLastPathSegment();
		String directory = (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0 ? item.title : fileName));
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri soundUri;
		// The track is opened first: one that cannot be read leaves no entry behind
		InputStream in = openTrack(item, folder);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Written through the MediaStore, hidden from other apps until complete
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				values.put(MediaStore.MediaColumns.IS_PENDING, 1);
				soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (soundUri == null) {
					throw new IOException("Cannot add " + fileName + " to the MediaStore");
				}
				try {
					copy(in, resolver.openOutputStream(soundUri));
				} catch (IOException e) {
					resolver.delete(soundUri, null, null);
					throw e;
				}
				values.clear();
				values.put(MediaStore.MediaColumns.IS_PENDING, 0);
				resolver.update(soundUri, values, null, null);
			} else {
				File directoryFile = Environment.getExternalStoragePublicDirectory(directory);
				directoryFile.mkdirs();
				File file = new File(directoryFile, fileName);
				copy(in, new FileOutputStream(file));
				// A copy set before has the same path: its old entry goes
				Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
				resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				soundUri = resolver.insert(contentUri, values);
				if (soundUri == null) {
					throw new IOException("Cannot add " + fileName + " to the MediaStore");
				}
			}
		} finally {
			in.close();
		}
		return soundUri;
	}

	/** An asset from assets/&lt;folder&gt;/ (the assets' top when folder is empty), else the URL. */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		return new URL(item.uri).openStream();
	}

	/** Copies in to out and closes out. */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}
