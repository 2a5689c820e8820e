package com.solsarix.bible.luther;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers for FileDownloader.
 */
public final class NetworkUtils {

	/**
	 * Told how a download goes while writeToFile copies it.
	 */
	public interface ProgressListener {
		/** The size of each chunk copied; asked after setTotalBytes. */
		int getBufferSize();

		/** Called after each chunk; returning true cancels the download. */
		boolean onProgress(long downloadedBytes);

		/** The size of the download, or 0 when the server does not tell it. */
		void setTotalBytes(long totalBytes);
	}

	/** Added to a file's path while it is being written. */
	static final String TEMP_SUFFIX = ".tmp";

	private NetworkUtils() {
	}

	/**
	 * Opens and connects an HTTP connection that follows redirects. The accept header and user
	 * agent are sent when not null.
	 */
	public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		if (!(connection instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP address: " + url);
		}
		HttpURLConnection c = (HttpURLConnection) connection;
		c.setConnectTimeout(connectTimeoutMs);
		c.setReadTimeout(readTimeoutMs);
		c.setInstanceFollowRedirects(true);
		if (acceptHeader != null) {
			c.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			c.setRequestProperty("User-Agent", userAgent);
		}
		c.connect();
		return c;
	}

	/**
	 * Whether the answer's content type, without its parameters, is one of the given types.
	 */
	public static boolean hasUnacceptableContentType(HttpURLConnection c, Collection<String> mimeTypes) {
		String contentType = c.getContentType();
		if (contentType == null) {
			return false;
		}
		int semicolon = contentType.indexOf(';');
		String type = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.US);
		for (String mimeType : mimeTypes) {
			if (type.equals(mimeType.trim().toLowerCase(Locale.US))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the answer's body into a file beside the target and puts it in the target's place
	 * once complete. A cancelled or failed copy leaves no file.
	 */
	public static void writeToFile(HttpURLConnection c, File file, ProgressListener listener) throws IOException {
		File temp = new File(file.getPath() + TEMP_SUFFIX);
		boolean complete = false;
		try {
			long totalBytes = 0;
			String length = c.getHeaderField("Content-Length");
			if (length != null) {
				try {
					totalBytes = Math.max(Long.parseLong(length.trim()), 0);
				} catch (NumberFormatException e) {
					totalBytes = 0;
				}
			}
			listener.setTotalBytes(totalBytes);

			InputStream in = c.getInputStream();
			try {
				OutputStream out = new FileOutputStream(temp);
				try {
					byte[] buffer = new byte[listener.getBufferSize()];
					long downloadedBytes = 0;
					boolean cancelled = false;
					int count;
					while (!cancelled && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						downloadedBytes += count;
						cancelled = listener.onProgress(downloadedBytes);
					}
					complete = !cancelled;
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			if (complete) {
				if ((file.exists() && !file.delete()) || !temp.renameTo(file)) {
					complete = false;
					throw new IOException("Unable to write " + file.getPath());
				}
			}
		} finally {
			c.disconnect();
			if (!complete) {
				temp.delete();
			}
		}
	}
}
