package com.solsarix.bible.luther;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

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

	/**
	 * Screens start a task through a raw TrackInfoTask field too, as execute(uri) or execute(afd),
	 * which passes an Object[]; so the array is not cast here, only its one element.
	 */
	@Override
	protected final R doInBackground(P... params) {
		return load(params[0]);
	}

	/** Runs in the background. The result goes to the listener on the UI thread. */
	abstract R load(P source);

	/** Frees what the retriever holds, once the tags are read or could not be. */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// Nothing more to free
		}
	}
}
