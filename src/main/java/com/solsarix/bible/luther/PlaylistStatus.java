package com.solsarix.bible.luther;

/**
 * What a playlist manager is doing or last did. Stored by name in the manager's preferences (key
 * "STATUS") and sent by name in its broadcasts; UNKNOWN means nothing is stored.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	/** Loaded a saved playlist no older than the max age. */
	FRESH,
	/** The saved playlist is older than the max age (or from the future), so it was not used. */
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
