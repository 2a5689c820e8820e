/*
 * Shows bundled or configured HTML in a WebView and decides, for each navigation, whether a link
 * stays in the WebView or is handed to another app. onCreate sets up the WebView and installs
 * PageClient, which handles navigation, page events and errors, and ChromeClient, which handles
 * storage quota and geolocation prompts. It then loads a page from the launching intent, from
 * saved state or from a string resource. PageClient's lastUrl and the activity's reloadUrl record
 * where to go after a blank page, a refresh or a retry, and the loading flag links page events to
 * the refresh menu item. A geolocation prompt keeps its callback and origin in fields until
 * onRequestPermissionsResult answers it.
 */
package com.solsarix.bible.luther;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solsarix.bible.luther.AdUnits;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html59610 extends AndromoActivity {
	WebView webView;
	MenuItem refreshItem;
	int menuIndex = -1;
	/**
	 * Last non-blank URL whose load started. Refresh and the Retry button reload it, and failing
	 * URLs are compared against it so that only a failure of the main page triggers the
	 * no-connection handling.
	 */
	private String reloadUrl;
	private int fallbackCode = -1;
	/**
	 * True between onResume and onPause; the no-connection dialog is shown only while this is
	 * true.
	 */
	private boolean resumed;
	/**
	 * Stays false in the shown code, so SMS links go through launchIntent and the branch that
	 * opens other links outside the WebView is not reached.
	 */
	private boolean externalLinks = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it because the
	 * menu can be created after a load has already begun.
	 */
	private boolean loading = false;

	// Geolocation permission support
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * While false, onCreate leaves WebView geolocation untouched and every prompt is denied at
	 * once.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * geoCallback and geoOrigin hold the one pending prompt between ChromeClient and
	 * onRequestPermissionsResult; a new prompt replaces an unanswered one.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Calls a no-argument WebView method by reflection, ignoring any failure.
	 */
    private void invokeWebViewMethod(final String methodName) {
        if (this.webView != null) {
            try {
                // getMethod finds only public methods; if the lookup or the call fails, nothing
                // happens.
                final Method method = WebView.class.getMethod(methodName);
                method.invoke(this.webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
                // do nothing
            }
        }
    }
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html59610_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return checker.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public final void loadAds() {
		super.loadAds();
		// onCreate also loads a banner into the same layout directly.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
	}

	 /**
	  * Routes every navigation through handleUrl and keeps lastUrl, the last URL it handled or
	  * handed off, so that an about:blank navigation can replay it.
	  */
	 final class PageClient extends WebViewClient {
		String lastUrl = "";

		@Override
		@TargetApi(24)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
			Uri url = req.getUrl();
			return handleUrl(view, url);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// A null or empty URL is swallowed (true stops the WebView from loading it) and is
			// stored as lastUrl, which a later about:blank then parses.
			if (null == urlString || urlString.equals("")) {
				lastUrl = urlString;
				return true;
			}

			Uri url = Uri.parse(urlString);
			return handleUrl(view, url);
		}

		/**
		 * Returns true when the WebView must not load the URL itself. Checks run in this order:
		 * app links, tel, sms/smsto, mailto, geo, market, vnd.youtube, then either the
		 * external-open path or the in-WebView path. Because of this order, a tel: link is dialled
		 * even when externalLinks is true.
		 */
		private boolean handleUrl(WebView view, Uri url) {
			String scheme = url.getScheme();
			String urlString = url.toString();
			boolean handled = false;

			if (UriChecks.isAppLink(url)) {
				if (!IntentHelper.openAppLink(Html59610.this, url)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(url)), Toast.LENGTH_SHORT).show();
				}
				// Recorded even when opening fails, so a following about:blank replays this link.
				lastUrl = url.toString();
				return true;
			}

			// Handle telephone links
			else if ("tel".equals(scheme)) {
				// The tel URI is converted by UriChecks.toDialUri before preparation; if no
				// activity can take it, the dialer_not_available toast is shown.
				launchActionIntent("android.intent.action.DIAL", IntentFactory.prepare(UriChecks.toDialUri(url), 5432), R.string.dialer_not_available);
				return true;
			}

			// SMS links
			else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri smsUri = IntentFactory.prepare(url, 5432);
				launchIntent(smsUri, scheme);
				return true;
			}

			// Handle mailto links
			else if ("mailto".equals(scheme)) {
				launchActionIntent("android.intent.action.VIEW", IntentFactory.prepare(url, 5418), R.string.no_email_clients_configured);
				return true;
			}

			// Map links
			else if ("geo".equals(scheme)) {
				launchActionIntent("android.intent.action.VIEW", IntentFactory.prepare(url, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			// Market links
			else if ("market".equals(scheme)) {
				launchActionIntent("android.intent.action.VIEW", IntentFactory.prepare(url, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			// YouTube links
			else if ("vnd.youtube".equals(scheme)) {
				launchActionIntent("android.intent.action.VIEW", IntentFactory.prepare(url, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Open all other links outside the WebView
			else if (externalLinks) {
				Uri externalUri = null;
				String externalUrl = null;
				try {
					// URLs that UriChecks.isInternal accepts return false, so they still load in
					// the WebView in external mode.
					if (UriChecks.isInternal(url)) {
						lastUrl = urlString;
						return false;
					}
					externalUri = IntentFactory.toExternalUri(url);
					externalUrl = externalUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = externalUrl;
					return true;
				} catch (Exception e) {
					// Fall through to the failure message below
				}

				// Reached when conversion or opening throws something other than
				// ActivityNotFoundException. The message uses a shortened description for internal
				// URLs, otherwise the converted URI if conversion succeeded, otherwise the
				// original URL.
				if (UriChecks.isInternal(url)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.describe(url))), Toast.LENGTH_SHORT).show();
					lastUrl = urlString;
				} else if (externalUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(externalUri)), Toast.LENGTH_SHORT).show();
					lastUrl = externalUrl;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(url)), Toast.LENGTH_SHORT).show();
					lastUrl = urlString;
				}
				return true;
			}

			else {
				// Let the WebKit asset page load in the WebView
				if ("file:///android_asset/webkit/".equals(urlString)) {
					return handled;
				}

				// On about:blank, handle or reload the last URL instead
				if ("about:blank".equalsIgnoreCase(urlString)) {
					Uri lastUri = Uri.parse(lastUrl);

					boolean schemeOverride = false;

					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						schemeOverride = ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme));
					}

					if (schemeOverride) {
						handleUrl(view, lastUri);
					}

					else {
						view.loadUrl(lastUrl);
					}
					handled = true;
				}
				else {
					// Any other URL loads normally and becomes lastUrl.
					lastUrl = urlString;
				}
			}
			return handled;
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			// Writes cookies to storage after each page load.
			CookieSyncManager.getInstance().sync();

			// Once the blank page has replaced a failed page, clearing history makes onKeyDown's
			// canGoBack check fail, so Back goes to the activity instead of the failed page.
			if (url.equals("about:blank")) {
			    view.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is excluded so that refresh and Retry target the real page, not its
			// blank replacement.
			if (!url.equals("about:blank")) {
				reloadUrl = url;
			}
			loading = true;
			refreshMenuIcon();
		}

		private void showNoInternetDialog(final WebView view, String urlString) {
			// Only an error for the URL being loaded as the page blanks it; a failing resource
			// with a different URL leaves the page alone.
			if (reloadUrl != null && reloadUrl.equals(urlString)) {
				// Replace the failed page with a blank one
				view.loadUrl("about:blank");

				// The page is blanked even when paused, but the dialog needs a resumed activity
				// that is not finishing.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Html59610.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (reloadUrl != null) {
								view.loadUrl(reloadUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		/**
		 * Launches an intent built for the given URI and scheme, showing a toast if nothing can handle it.
		 */
		private boolean launchIntent(Uri uri, String scheme) {
			// Set before trying, so an about:blank replay works even when the launch fails.
			lastUrl = uri.toString();
			boolean success = false;
			try {
				// Create the intent
				Intent intent = IntentHelper.createIntent(uri, scheme);

				startActivity(intent);
				success = true;
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return success;
		}

		/**
		 * Launches an intent that requires an action - i.e. mailto, tel, market.
		 * 
		 * @param action
		 * @param uri
		 * @param notFoundResourceId
		 */
		private boolean launchActionIntent(String action, Uri uri, int notFoundResourceId) {
			lastUrl = uri.toString();
			boolean success = false;
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				success = true;
			}
			catch (Exception e) {
				// A resource id of zero suppresses the toast.
				if (notFoundResourceId != 0) {
					Toast.makeText(getApplicationContext(), notFoundResourceId, Toast.LENGTH_SHORT).show();
				}
			}
			return success;
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			final WebResourceResponse source = super.shouldInterceptRequest(view, url);
			return source;
		}

		@Override
		@TargetApi(24)
        public final void onReceivedError(final WebView view, final WebResourceRequest req, final WebResourceError rerr) {
            // The error code is discarded; every error is handled as a missing connection.
            rerr.getErrorCode();
            showNoInternetDialog(view, req.getUrl().toString());
        }

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String urlString) {
			showNoInternetDialog(view, urlString);
		}

		/**
		 * The renderer process backing the WebView is gone; destroy the WebView that is no longer usable.
		 */
		@Override
		public final boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
			// Destroys the activity's webView field and clears it, so the null checks in
			// onKeyDown, refresh, onPause, onSaveInstanceState and onDestroy skip it afterwards.
			// Returning true tells the framework the app has dealt with the crash.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}
	}

	final class ChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the site's estimated size each time it exceeds its quota; for example,
			// an estimate of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// The third argument false means the decision is not retained, so the page is asked
			// again on its next request.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			/*
			 * Check whether the app already holds both location permissions.
			 */
			if (    ContextCompat.checkSelfPermission(Html59610.this,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(Html59610.this,
				Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// Permission is granted, so let the web app know.
				callback.invoke(origin, true, false);
				return;
			}

			// Store the data in some private vars. We'll need them to pass on to the web app.
			geoCallback = callback;
			geoOrigin = origin;

			/*
			 * No permission yet. Ask directly unless a rationale should be shown first.
			 */
			if (!ActivityCompat.shouldShowRequestPermissionRationale(Html59610.this, Manifest.permission.ACCESS_FINE_LOCATION)
				&& !ActivityCompat.shouldShowRequestPermissionRationale(Html59610.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// Request code 1 is the value onRequestPermissionsResult checks for.
				ActivityCompat.requestPermissions(
					Html59610.this,
					locationPermissions,
					1
				);
				return;
			}

			/*
			 * Display a dialog asking for permission to use location data. If the user
			 * complies, start the permission request.
			 */
			String attributionAlertTitle = getString(R.string.location_permission_request);
			// One listener serves both buttons and tells them apart by the which argument.
			DialogInterface.OnClickListener onAlertClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							// User declined to share location data. Return false to JS.
							geoCallback.invoke(geoOrigin, false, false);
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// User OK'd permission request. Start the request cycle.
							ActivityCompat.requestPermissions(
								Html59610.this,
								locationPermissions,
								1
							);
							break;
					}
				}
			};
			// Dismissing with Back or by tapping outside counts as a denial, so the page's
			// location request still gets an answer.
			DialogInterface.OnCancelListener onAlertCancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// User declined to share location data. Return false to JS.
					geoCallback.invoke(geoOrigin, false, false);
				}
			};
			new AlertDialog.Builder(Html59610.this)
				.setMessage(attributionAlertTitle)
				.setPositiveButton(android.R.string.ok, onAlertClickListener)
				.setNegativeButton(android.R.string.cancel, onAlertClickListener)
				.setOnCancelListener(onAlertCancelListener)
				.create()
				.show();
			return;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Expanding the refresh item's action view acts as the loading indicator; onPageFinished
	 * collapses it.
	 */
	protected final void refreshMenuIcon() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html59610_activity_title);
		// Created before any load, so the getInstance calls in onPageFinished, onPause and
		// onResume have an instance.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);

		// Both clients are installed before the first loadUrl, so the first navigation and any
		// errors pass through them.
		webView.setWebChromeClient(new ChromeClient());


        // Support for the Geolocation API
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(geolocationEnabled);
        }

        webView.setWebViewClient(new PageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // Enable Web Storage
        webView.getSettings().setDatabaseEnabled(true);
        // Database path built from the package name under the app's data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        // Enable cookies
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Zoom controls
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
		
        // Downloads go to an app that views the URL with its MIME type; if none exists, the URL is
        // opened through IntentHelper.openUrl.
        webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch(ActivityNotFoundException anf) {
					// Fall back to the browser when no app handles the download
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		
		String initialPage = "";

		Intent intent = getIntent();
		if (intent != null) {
			// The extra may be absent (null), which falls through to saved state or the default
			// page.
			initialPage = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
		}
		
		if (initialPage != null && !initialPage.equals("")) {
			String initialUrl = "file:///android_asset/Html59610" + initialPage;
			webView.loadUrl(initialUrl);
		} else {
			if (savedInstanceState != null) {
				// Restores the back/forward list that onSaveInstanceState stored.
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html59610_webview_content));
			}
		}

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Until this runs, refreshMenuIcon does nothing, so a load already in progress is shown
		// here.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			refreshMenuIcon();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history before it closes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// reloadUrl is preferred because, after a failure, the WebView shows about:blank
				// and reload() would only reload that.
				if (reloadUrl != null) {
					webView.loadUrl(reloadUrl);
				} 
				else {
					webView.reload();
				}
			}
			break;
		default:
			success = super.onOptionsItemSelected(item);
		}
		return success;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView and stops cookie sync; onResume reverses both steps.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	/**
	 * Handler for permission request callback
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a pending prompt is handled here; anything else goes to the
		// base class.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		boolean requestAccepted = false;
		// An empty result array, as from an interrupted request, counts as a denial, and every
		// permission must be granted. For example, fine granted with coarse denied gives false.
		if (grantResults.length > 0) {
			requestAccepted = true;
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					requestAccepted = false;
					break;
				}
			}
		}

		geoCallback.invoke(geoOrigin, requestAccepted, false);
		// Cleared so that a later result is not delivered to the same prompt twice.
		geoCallback = null;
		geoOrigin = null;
	}

	@Override
	public void onResume() {
		super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saves into the bundle that onCreate passes to restoreState.
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	/**
	 * One static AdGate shared by all instances; shouldShowAds asks it with the key "none".
	 */
	private static AdGate checker = new AdGate();

}
