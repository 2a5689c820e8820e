package com.solsarix.bible.luther;

import android.os.AsyncTask;

/**
 * A background fetch of what the track info dialog shows. Each subclass takes its listener in its
 * constructor and calls it on the UI thread. A screen keeps the running task in its trackInfoTask
 * field and calls cancel(true) when the progress dialog is cancelled or the screen is destroyed;
 * a cancelled task calls its listener no more.
 *
 * @param <P> what the task reads: a stream URL, a file URI or an asset's file descriptor
 * @param <R> what the task delivers to its listener
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
	/** The listener given to the subclass constructor. */
	final Object listener;

	TrackInfoTask(Object listener) {
		this.listener = listener;
	}
}
