package com.solsarix.bible.luther;

/**
 * The item updates that the audio cache accepts. AudioCacheService implements it over its current
 * AudioCacheMap; each key is the item's URI.
 */
public interface PendingTask {

	/**
	 * Stores the item's progress (its remembered playback position); the screens reset it to 0.
	 */
	void setItemProgress(String key, int progress);

	void setItemProgressAndState(String key, int progress, CacheItem.CacheState state);

	void setItemState(String key, CacheItem.CacheState state);

	/**
	 * Marks whether the item's file has been downloaded in full. The state is left as it is.
	 */
	void setItemDownloaded(String key, boolean downloaded);

	/**
	 * Told of every change to an item, with the item's state after the change.
	 */
	interface StatusListener {
		void setItemState(String key, CacheItem.CacheState state);
	}
}
