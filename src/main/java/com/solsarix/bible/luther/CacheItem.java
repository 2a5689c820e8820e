package com.solsarix.bible.luther;

/**
 * One entry of the audio cache, as a copy: changing its fields changes nothing in the cache.
 */
public class CacheItem {

	/**
	 * NONE: not known to the cache. READY: registered, with no file. QUEUED, DOWNLOADING,
	 * DOWNLOADED, CANCELLED and ERROR follow a download; PLAYING, STREAMING, PAUSED and STOPPED
	 * are set by the screens while the item plays.
	 */
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/** The item's URI. */
	public String key = "";
	public CacheState state = CacheState.NONE;
	/** True when the file at fileName was downloaded in full. */
	public boolean downloaded;
	/** Where the item's file is stored; AudioCacheService.getItemPath resolves it. */
	public String fileName = "";
	/** The remembered playback position. */
	public int progress;

	static CacheItem createEmpty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.key = this.key;
		item.state = this.state;
		item.downloaded = this.downloaded;
		item.fileName = this.fileName;
		item.progress = this.progress;
		return item;
	}
}
