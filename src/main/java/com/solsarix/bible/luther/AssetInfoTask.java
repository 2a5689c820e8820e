package com.solsarix.bible.luther;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset. The caller opens the asset; the task closes it.
 */
public final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
	public AssetInfoTask(MetadataCallback callback) {
		super(callback);
	}

	@Override
	TrackMetadata load(AssetFileDescriptor afd) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return TrackMetadata.read(retriever);
		} catch (RuntimeException e) {
			// Not a file the retriever can read
			return null;
		} finally {
			release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				// Already closed
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		((MetadataCallback) this.listener).onMetadataLoaded(metadata);
	}
}
