package com.solsarix.bible.luther;

/**
 * Holds the listener of StreamInfoTask.
 */
public final class MediaCallbacks {
	private MediaCallbacks() {
	}

	/**
	 * Receives a stream's status on the UI thread.
	 */
	public interface Listener {
		/**
		 * Called last, once per task. The metadata is TrackMetadata2.empty() when the status page
		 * gave nothing usable.
		 */
		void onMetadata(TrackMetadata2 metadata);

		/**
		 * Called before onMetadata when the status page could not be used. The URL is the one the
		 * task was executed with. StreamInfoTask.ERROR_BAD_PAGE and ERROR_NO_PAGE mean that asking
		 * again is useless; any other code is transient.
		 */
		void onError(String streamUrl, int code);
	}
}
