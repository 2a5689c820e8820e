package com.solsarix.bible.luther;

import android.net.Uri;

/**
 * Checks and display texts for the URLs that the web screens are asked to load.
 */
public final class UriChecks {
	/** Where the web screens' own pages live. */
	private static final String ASSET_PREFIX = "file:///android_asset/";
	/** Display texts longer than this are cut by shorten. */
	private static final int MAX_DISPLAY_LENGTH = 60;

	private UriChecks() {
	}

	/**
	 * True for a link to a screen of this app (scheme "andromo"), which IntentHelper.openAppLink
	 * opens.
	 */
	public static boolean isAppLink(Uri uri) {
		return "andromo".equalsIgnoreCase(uri.getScheme());
	}

	/**
	 * The text that names the URI in a message such as R.string.failed_to_open_url: the URI with
	 * its escapes decoded.
	 */
	public static String describe(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/**
	 * Shortens a display text: a page of the app loses the asset folder prefix, and a text that is
	 * still too long is cut with an ellipsis.
	 */
	public static String shorten(String text) {
		if (text.startsWith(ASSET_PREFIX)) {
			text = text.substring(ASSET_PREFIX.length());
		}
		if (text.length() > MAX_DISPLAY_LENGTH) {
			text = text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
		}
		return text;
	}

	/**
	 * A tel: URI as the dialer takes it: "tel://555 123" becomes "tel:555123" (slashes before the
	 * number and spaces in it are dropped).
	 */
	public static Uri toDialUri(Uri uri) {
		String number = uri.getSchemeSpecificPart().replaceAll("^/+", "").replaceAll("\\s", "");
		return Uri.fromParts("tel", number, null);
	}

	/**
	 * True for a URI that the WebView loads itself even when links open in other apps: a page of
	 * the app (file:///android_asset/...) or an about: page.
	 */
	public static boolean isInternal(Uri uri) {
		return uri.toString().startsWith(ASSET_PREFIX) || "about".equalsIgnoreCase(uri.getScheme());
	}
}
