package com.solsarix.bible.luther;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A tag the file lacks is null.
 */
public final class TrackMetadata {
	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	public final String genre;

	TrackMetadata(String title, String artist, String album, String year, String genre) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.genre = genre;
	}

	/**
	 * Reads the tags of the retriever's data source. Returns null when the source has none of
	 * them.
	 */
	static TrackMetadata read(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		if (title == null && artist == null && album == null && year == null && genre == null) {
			return null;
		}
		return new TrackMetadata(title, artist, album, year, genre);
	}
}
