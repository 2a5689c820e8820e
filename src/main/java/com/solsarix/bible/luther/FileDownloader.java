/*
 * Downloads one URL per queued intent to a file on the IntentService worker thread and reports
 * each stage as a local broadcast. A start intent flows through onHandleIntent into downloadFile,
 * and these steps run in order: resolve the target path, take a Wi-Fi lock, open the connection,
 * check the content type and stream the body to disk. Cancel requests arrive on the main thread in
 * onStartCommand and only set flags. The download loop sees those flags through the listener's
 * onProgress.
 */
package com.solsarix.bible.luther;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	public static final String ACTION_CANCEL = "com.solsarix.bible.luther.FileDownloader.action.CANCEL";

	private static final int CONN_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 60000;

	public static final String BROADCAST_DOWNLOADING = "com.solsarix.bible.luther.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "com.solsarix.bible.luther.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_CANCELLED = "com.solsarix.bible.luther.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.solsarix.bible.luther.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_DOWNLOADED = "com.solsarix.bible.luther.FileDownloader.broadcast.DOWNLOADED";

	public static final String EXTRA_FROM_URI = "com.solsarix.bible.luther.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.solsarix.bible.luther.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.solsarix.bible.luther.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.solsarix.bible.luther.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.solsarix.bible.luther.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.solsarix.bible.luther.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.solsarix.bible.luther.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.solsarix.bible.luther.extra.ERROR_MESSAGE";
	public static final String EXTRA_TIMESTAMP = "com.solsarix.bible.luther.extra.TIMESTAMP";
	
	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read or set them on the main thread.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	
	LocalBroadcastManager broadcastManager;
	BroadcastProgressListener progressListener;
	
	/**
	 * Bridges NetworkUtils progress callbacks to BROADCAST_PROGRESS; its own cancelled flag is set
	 * from the main thread.
	 */
	final class BroadcastProgressListener implements NetworkUtils.ProgressListener {
		
		private String fromUri;
		private Intent intent;
		private long totalBytes;
		
		boolean cancelled;
		
		BroadcastProgressListener(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}
		
		@Override
		public final int getBufferSize() {
			// The buffer is 5% of the total size but never below 2097152 bytes: 100000000 total
			// bytes gives 5000000, while 1000000 gives 50000, so 2097152 is used.
			return Math.max((int)(0.05 * totalBytes), 2097152);
		}

		@Override
		public final boolean onProgress(long downloadedBytes) {
			if (!cancelled) {
				sendProgressBroadcast(fromUri, downloadedBytes, totalBytes, intent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	};
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Flags both the service and the active listener, so a download still running learns of
		// the stop on its next progress callback.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_CANCEL)) {
					String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
					long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
					// a cancel request older than the running download is ignored
					boolean notOlder = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
					// A null URI cancels whatever is running, while an empty URI never matches
					// anything.
					if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && notOlder)) {
						cancelled = true;
						if (progressListener != null) {
							progressListener.cancelled = true;
						}
						sendCancelledBroadcast(this.fromUri, intent);
						stopSelf();
					}
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0); 
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		// Both the source URI and the target path are required; the error broadcast then carries a
		// null URI if the source was missing.
		if (fromUri == null || toPath == null) {
			sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
		} else {		
			File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			
			// Cancellation wins over success, so a download stopped midway reports CANCELLED
			// rather than DOWNLOADED.
			if (cancelled) {
				sendCancelledBroadcast(fromUri, intent);
				return;
			}
			
			// A null file means downloadFile has already sent the error broadcast.
			if (file != null) {
				sendDownloadedBroadcast(fromUri, file.getAbsolutePath(), intent);
			}
		
		}
	}
	
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		
		if (fromUri == null || toPath == null) {
			return null;
		}

		File toFile = new File(toPath);
		// When the target is a directory, a file name guessed from the URL is appended to it.
		if (toFile.isDirectory()) {
			String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName != null) {
				toFile = new File(toFile, fileName);
			} else {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename)); 
			}
		}
		// With overwrite off, an existing file is returned without any network access, and the
		// caller still reports it as DOWNLOADED.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}
		
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (wifiLock != null) {
				// Without reference counting, the single release in finally frees the lock however
				// it was acquired.
				wifiLock.setReferenceCounted(false);
				try {
			   wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			toPath = toFile.getAbsolutePath();
			sendDownloadingBroadcast(fromUri, toPath, intent);
	
			// The listener gets its own copy of the intent, so progress broadcasts carry the
			// caller's original extras.
			this.progressListener = new BroadcastProgressListener(fromUri, new Intent(intent));
			BroadcastProgressListener listener = this.progressListener;
			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection connection = NetworkUtils.openConnection(
				fromUri,
				acceptHeader,
				null,
				CONN_TIMEOUT,
				READ_TIMEOUT);
	
			if (connection != null) {
				if (unacceptableMimeTypes != null && NetworkUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
					connection.disconnect();
					// FileNotFoundException is an IOException, so a rejected content type goes
					// through the same catch as network errors and ends in an error broadcast.
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				NetworkUtils.writeToFile(connection, toFile, listener);
			}
			
			return toFile;
		} catch (IOException e) {
			e.printStackTrace();
			sendErrorBroadcast(fromUri, e.getMessage(), intent);
		} finally {
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		
		return null;
	}

	private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			// The original extras are copied first so the keys set below overwrite any caller
			// values with the same names. Receivers can still match the broadcast to their
			// request, for example by EXTRA_TIMESTAMP.
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendDownloadingBroadcast(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendDownloadedBroadcast(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendErrorBroadcast(String fromUri, String error, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, error);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}
}
