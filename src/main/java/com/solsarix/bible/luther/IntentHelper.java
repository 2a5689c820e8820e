package com.solsarix.bible.luther;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the links of the web screens: links to other screens of this app, and URLs for other
 * apps.
 */
public final class IntentHelper {
	/** The extra that names the page a web screen opens instead of its start page. */
	private static final String EXTRA_NAVIGATION_PAGE = "com.solsarix.bible.luther.NAVIGATION_PAGE";

	private IntentHelper() {
	}

	/**
	 * Opens an app link, which names a screen of this app and, if it likes, a page of it:
	 * <pre>andromo://&lt;SimpleClassName&gt;[/&lt;page path&gt;]</pre>
	 * The host is the simple class name of the screen (case is ignored), looked up among the
	 * activity's getActivityClasses(), so only screens of this app are opened. A page path is
	 * passed to the screen in the extra "com.solsarix.bible.luther.NAVIGATION_PAGE", where a web
	 * screen loads it from its own asset folder. For example andromo://Html59572/page2.html starts
	 * Html59572 with the extra "/page2.html", and andromo://Audio193309 starts Audio193309 with
	 * no page.
	 *
	 * @return true if a screen was started, false if the link names none
	 */
	public static boolean openAppLink(AndromoActivity activity, Uri uri) {
		String name = uri.getHost();
		for (String className : activity.getActivityClasses()) {
			if (!className.substring(className.lastIndexOf('.') + 1).equalsIgnoreCase(name)) {
				continue;
			}
			Intent intent = new Intent().setClassName(activity, className);
			String page = uri.getPath();
			if (page.length() > 1) {
				intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
			}
			activity.startActivity(intent);
			return true;
		}
		return false;
	}

	/**
	 * Opens a URL in the app that views it, such as the browser.
	 *
	 * @throws ActivityNotFoundException if no app views it
	 */
	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** The intent for a URI of the given scheme: sms and smsto send a message, others view. */
	public static Intent createIntent(Uri uri, String scheme) {
		if ("sms".equals(scheme) || "smsto".equals(scheme)) {
			return new Intent(Intent.ACTION_SENDTO, uri);
		}
		return new Intent(Intent.ACTION_VIEW, uri);
	}
}
