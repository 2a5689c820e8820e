package com.solsarix.bible.luther;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteResultCallback {
		void onResult(boolean deleted);
	}

	private final DeleteResultCallback callback;

	public FileDeleteTask(DeleteResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		this.callback.onResult(deleted);
	}
}
