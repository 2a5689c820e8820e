package com.solsarix.bible.luther;

/**
 * The status of a Shoutcast stream, as its 7.html page gives it.
 */
public final class TrackMetadata2 {
	private static final TrackMetadata2 EMPTY = new TrackMetadata2(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Non-zero when the stream is online. */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	/** The arguments are in the order of the 7.html page. */
	TrackMetadata2(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The song now playing; "" when the page names none. */
	public String getSongTitle() {
		return this.songTitle;
	}

	/**
	 * The one instance that stands for "no status". Callers compare with it by identity.
	 */
	public static TrackMetadata2 empty() {
		return EMPTY;
	}
}
