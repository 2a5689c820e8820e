package com.solsarix.bible.luther;

/**
 * Receives the tags read by AssetInfoTask or FileInfoTask, on the UI thread.
 */
public interface MetadataCallback {
	/** The metadata is null when no tags could be read. */
	void onMetadataLoaded(TrackMetadata metadata);
}
