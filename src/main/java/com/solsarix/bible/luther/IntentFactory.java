package com.solsarix.bible.luther;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Makes the URIs that the web screens hand to other apps.
 */
public final class IntentFactory {
	/** The extra of an intent: URI that names the page to open when no app takes the intent. */
	private static final String BROWSER_FALLBACK_URL = "browser_fallback_url";

	private IntentFactory() {
	}

	/**
	 * Fixes the URI if needed before it is handed to another app. The code names the kind of
	 * link (5432 tel, sms, smsto and market; 5418 mailto and geo; 5383 vnd.youtube); none of these
	 * needs a change, so the URI is returned as it is.
	 */
	public static Uri prepare(Uri uri, int code) {
		return uri;
	}

	/**
	 * The URI to open in another app: for an intent: URI its data, or else its
	 * browser_fallback_url; any other URI as it is.
	 *
	 * @throws URISyntaxException if an intent: URI can't be read or names nothing to open
	 */
	public static Uri toExternalUri(Uri uri) throws Exception {
		if (!"intent".equalsIgnoreCase(uri.getScheme())) {
			return uri;
		}
		Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
		if (intent.getData() != null) {
			return intent.getData();
		}
		String fallback = intent.getStringExtra(BROWSER_FALLBACK_URL);
		if (fallback == null) {
			throw new URISyntaxException(uri.toString(), "no data and no " + BROWSER_FALLBACK_URL);
		}
		return Uri.parse(fallback);
	}
}
