package com.solsarix.bible.luther;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the tags of a track that is neither an asset nor a live stream: a remote http(s) file, or
 * a file on the device given by its path.
 */
public final class FileInfoTask extends TrackInfoTask<String, TrackMetadata> {
	public FileInfoTask(MetadataCallback callback) {
		super(callback);
	}

	@Override
	TrackMetadata load(String uri) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			String lower = uri.toLowerCase(Locale.US);
			if (lower.startsWith("http://") || lower.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return TrackMetadata.read(retriever);
		} catch (RuntimeException e) {
			// No such file, or not one the retriever can read
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		((MetadataCallback) this.listener).onMetadataLoaded(metadata);
	}
}
