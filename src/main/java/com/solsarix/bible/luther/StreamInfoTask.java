package com.solsarix.bible.luther;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the status of a Shoutcast stream from the 7.html page on the stream's host and port. The
 * page's body is one line, currentListeners,status,peakListeners,maxListeners,uniqueListeners,
 * bitrate,songTitle, usually wrapped in HTML tags.
 */
public final class StreamInfoTask extends TrackInfoTask<String, TrackMetadata2> {
	/** The page is there but its body is not the status line. */
	public static final int ERROR_BAD_PAGE = -1;
	/** The server could not be reached or read, or failed for now. */
	public static final int ERROR_IO = -2;
	/** The stream has no status page. */
	public static final int ERROR_NO_PAGE = -3;

	private static final int TIMEOUT_MILLIS = 15000;
	/** The status line is short; a longer answer is not the page. */
	private static final int MAX_PAGE_CHARS = 8192;

	private String streamUrl;
	private int error;

	public StreamInfoTask(MediaCallbacks.Listener listener) {
		super(listener);
	}

	@Override
	TrackMetadata2 load(String streamUrl) {
		this.streamUrl = streamUrl;
		try {
			URL page = new URL(new URL(this.streamUrl), "/7.html");
			if (!page.getProtocol().startsWith("http")) {
				this.error = ERROR_NO_PAGE;
				return null;
			}
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			try {
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				// Shoutcast answers other clients with the stream itself
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					this.error = (code >= 500 ? ERROR_IO : ERROR_NO_PAGE);
					return null;
				}
				TrackMetadata2 metadata = parse(readPage(connection));
				if (metadata == null) {
					this.error = ERROR_BAD_PAGE;
				}
				return metadata;
			} finally {
				connection.disconnect();
			}
		} catch (MalformedURLException e) {
			this.error = ERROR_NO_PAGE;
		} catch (IOException e) {
			this.error = ERROR_IO;
		}
		return null;
	}

	@Override
	protected void onPostExecute(TrackMetadata2 metadata) {
		MediaCallbacks.Listener listener = (MediaCallbacks.Listener) this.listener;
		if (metadata == null) {
			listener.onError(this.streamUrl, this.error);
			metadata = TrackMetadata2.empty();
		}
		listener.onMetadata(metadata);
	}

	private static String readPage(HttpURLConnection connection) throws IOException {
		StringBuilder page = new StringBuilder();
		Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
		try {
			char[] buffer = new char[1024];
			int n;
			while (page.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) != -1) {
				page.append(buffer, 0, n);
			}
		} finally {
			reader.close();
		}
		return page.toString();
	}

	/**
	 * Returns the status in the page, or null when the page holds none. The song title may itself
	 * hold commas.
	 */
	static TrackMetadata2 parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new TrackMetadata2(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
				numbers[5], fields[6]);
	}
}
