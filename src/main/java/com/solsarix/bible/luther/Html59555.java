/*
 * An Android screen that shows either bundled HTML asset pages or a configured start address in a
 * WebView, with JavaScript, DOM and database storage, cookies and zoom switched on. Link clicks
 * pass through PageWebViewClient.routeUrl, which either hands the URI to another app by scheme or
 * lets the WebView load it. Page callbacks keep the shared fields up to date: lastUrl, the loading
 * flag and lastRoutedUrl. The refresh menu item, the retry dialog and about:blank handling then
 * read those fields. Geolocation prompts from pages are stored in pendingGeoCallback and
 * pendingGeoOrigin until the runtime permission result arrives in onRequestPermissionsResult.
 */
package com.solsarix.bible.luther;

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

/**
 * Activity that owns the WebView and its two client objects; the inner clients read and write this
 * activity's fields directly.
 */
public class Html59555 extends AndromoActivity {
	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * Static gate shared by every instance; shouldShowAds asks it whether ads apply to this
	 * screen.
	 */
	private static AndromoActivity.AdGate featureChecker = new AndromoActivity.AdGate();
	WebView webView;

	MenuItem refreshItem;
	int pendingIndex = -1;
	private int lastIndex = -1;
	/**
	 * Most recent address whose load started, excluding about:blank; refresh and the error dialog
	 * reload it.
	 */
	private String lastUrl;
	/**
	 * Stays false here, so sms links are launched directly and the external-app branch of routeUrl
	 * is never taken.
	 */
	private boolean externalOpenEnabled = false;
	/**
	 * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it when the menu is
	 * built in the middle of a load.
	 */
	private boolean loading = false;
	/**
	 * While false, the WebView geolocation setting is left off and every page prompt is answered
	 * with a denial.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * True between onResume and onPause; the connection error dialog is only shown while it is
	 * true.
	 */
	private boolean resumed;
	/**
	 * Holds a page's geolocation request while the permission dialog is open; cleared once the
	 * result is delivered.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Html59555_activity_title);
	}

	@Override
	protected boolean shouldShowAds()

	{
		return featureChecker.isEnabled(this, "none");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void loadAds() {
		super.loadAds();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
	}

	/**
	 * Expands the refresh item's action view as the loading indicator; before the menu exists it
	 * does nothing, which is why onCreateOptionsMenu checks loading again.
	 */
	protected void showLoadingIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html59555_activity_title);

		// Must run before any CookieSyncManager.getInstance call, including those in onResume,
		// onPause and onPageFinished.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeWebViewClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance()
				.setAcceptCookie(true);
		CookieManager.getInstance()
				.setAcceptFileSchemeCookies(true);

		// Mixed-content mode and third-party cookie settings exist only from Lollipop (API 21), so
		// older devices skip them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance()
					.setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);

		// Pinch zoom keeps working, but the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to the system as a VIEW of the URL with its MIME type; if no
		// activity accepts it, the URL is opened through IntentHelper instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent i = new Intent("android.intent.action.VIEW");
				i.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}

			}
		});

		String filename = "";

		Intent i = this.getIntent();
		if (i != null) {
			// May be null when the extra is absent; the check below covers both null and empty.
			filename = i.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
		}

		if (filename != null && !filename.equals("")) {
			String url = "file:///android_asset/Html59555" + filename;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html59555_webview_content));
		}
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so page callbacks can expand and collapse the loading indicator.
		refreshItem = menu.findItem(R.id.refresh);

		if (loading) {
			showLoadingIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The field is set to null after destroy, so later calls that test it (key handling, state
	 * saving, reflective pause and resume) skip the WebView.
	 */
	public void onDestroy() {
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView's history; only when there is nothing to go back to does
		// the activity handle it.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Reloads lastUrl rather than the current page, so after a failure has
					// replaced the page with about:blank, refresh retries the page that failed.
					if (lastUrl != null) {
						webView.loadUrl(lastUrl);
					} else {
						webView.reload();
					}
				}

				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void onPause() {
		super.onPause();
		// Forwards the pause to the WebView by reflection; the same happens for resume below.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance()
				.stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a stored geolocation request is handled here; anything else
		// goes to the superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean granted = false;
			// Access is granted only if the result array is non-empty and every entry is granted.
			// An empty array, as from an interrupted request, gives false; [GRANTED, DENIED] stops
			// at index 1 with false.
			if (grantResults.length > 0) {
				int count = grantResults.length;
				int index = 0;

				while (true) {
					if (index >= count) {
						granted = true;
						break;
					}

					int result = grantResults[index];
					if (result != PackageManager.PERMISSION_GRANTED) {
						break;
					}

					++index;
				}
			}

			// Answers the stored page request without remembering the choice, then clears it so a
			// later result cannot answer it twice.
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance()
				.startSync();
		resumed = true;
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saves the WebView history into the bundle; onCreate restores it only when no
			// navigation extra is given.
			webView.saveState(outState);
		}

	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	// Calls a no-argument WebView method by name through reflection, ignoring failures.
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				Class<?> klass = WebView.class;
				// getMethod finds only public methods, so the name must be a public no-argument
				// WebView method; if it is missing, the exceptions are swallowed and nothing
				// happens.
				Method method = klass.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}

	}

	/**
	 * Chrome client that answers database quota and geolocation prompts from page scripts.
	 */
	final class ChromeWebViewClient extends WebChromeClient {
		private ChromeWebViewClient() {
		}

		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuotaUsed, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the estimated size, for example 10 MB for an estimate of 5 MB.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
		}

		/**
		 * Denies at once when geolocation is off, allows at once when both permissions are already
		 * held, and otherwise stores the request and asks for the permissions.
		 */
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
			} else if (android.support.v4.content.ContextCompat.checkSelfPermission(Html59555.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html59555.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
			} else {
				// Remember the request until the permission result arrives
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;
				// When no rationale is needed the permissions are requested directly. Otherwise a
				// dialog explains first, and only its OK button goes on to the system request.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(Html59555.this, android.Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html59555.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
					ActivityCompat.requestPermissions(Html59555.this, locationPermissions, 1);
				} else {
					String message = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									// Cancel and dismissing the dialog both deny through the
									// stored callback.
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html59555.this, locationPermissions, 1);
							}

						}
					};
					android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};
					(new android.support.v7.app.AlertDialog.Builder(Html59555.this)).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(cancelListener).create().show();
				}
			}

		}
	}

	/**
	 * WebView client that routes link clicks, tracks load state and reacts to load failures and
	 * renderer loss.
	 */
	final class PageWebViewClient extends WebViewClient {
		/**
		 * Last address routed or allowed to load, starting empty; when about:blank is requested it
		 * is routed or loaded again.
		 */
		String lastRoutedUrl = "";

		private PageWebViewClient() {
		}

		/**
		 * Acts only when the failing address is the main page in lastUrl, so failed sub-resources
		 * with other addresses are ignored. The page is replaced with about:blank, which
		 * onPageStarted does not store, so Retry reloads the failed page.
		 */
		private void handleLoadError(final WebView view, String failedUrl) {
			if (lastUrl != null && lastUrl.equals(failedUrl)) {
				view.loadUrl("about:blank");
				// The dialog needs a visible, live activity, so nothing is shown while paused or
				// finishing.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Html59555.this);
					alertBuilder.setTitle("No Internet connection");
					alertBuilder.setMessage("Please check your connection and try again.");
					alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (Html59555.this.lastUrl != null) {
								view.loadUrl(Html59555.this.lastUrl);
							}

						}
					});
					alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertBuilder.create().show();
				}
			}

		}

		/**
		 * Stores the URI before launching so a later about:blank can route it again; any failure
		 * shows a toast and returns false.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			lastRoutedUrl = uri.toString();

			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the link has been dealt with outside the WebView, so the WebView must
		 * not load it, and false to let the WebView load it. The order matters: app links first,
		 * then the fixed schemes, then the external-app branch, then the asset and blank special
		 * cases.
		 */
		private boolean routeUrl(WebView view, Uri url) {
			String scheme = url.getScheme();
			String urlString = url.toString();
			// An app link counts as handled even when opening it fails; the failure only produces
			// a toast.
			if (UriChecks.isAppLink(url)) {
				if (!IntentHelper.openAppLink(Html59555.this, url)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(url)}), Toast.LENGTH_SHORT).show();
				}

				lastRoutedUrl = url.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				startIntentForUri("android.intent.action.DIAL", IntentFactory.prepare(UriChecks.toDialUri(url), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalOpenEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUriIntent(IntentFactory.prepare(url, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startIntentForUri("android.intent.action.VIEW", IntentFactory.prepare(url, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntentForUri("android.intent.action.VIEW", IntentFactory.prepare(url, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startIntentForUri("android.intent.action.VIEW", IntentFactory.prepare(url, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startIntentForUri("android.intent.action.VIEW", IntentFactory.prepare(url, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalOpenEnabled) {
				// Links are handed to an external app; failures are reported and the page is not loaded
				Uri intentUri = null;

				String intentUriString = null;
				try {
					// Internal URIs skip this block and reach the end of the branch, where false
					// lets the WebView load them.
					if (!UriChecks.isInternal(url)) {
						intentUri = IntentFactory.toExternalUri(url);
						intentUriString = intentUri.toString();

						try {
							IntentHelper.openUrl(view.getContext(), intentUriString);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						lastRoutedUrl = intentUriString;
						return true;
					}
				} catch (Exception e) {
					if (UriChecks.isInternal(url)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[]{UriChecks.shorten(UriChecks.describe(url))}), Toast.LENGTH_SHORT).show();
						intentUriString = urlString;
					} else if (intentUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(intentUri)}), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(url)}), Toast.LENGTH_SHORT).show();
						intentUriString = urlString;
					}

					lastRoutedUrl = intentUriString;
					return true;
				}

				lastRoutedUrl = urlString;
				return false;
			} else if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)) {
				// A blank page: route the previous link again if it was a special scheme, else reload it
				Uri u = Uri.parse(lastRoutedUrl);
				boolean routeAgain = false;
				if (u != null) {
					String lastScheme = u.getScheme();
					routeAgain = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}

				if (routeAgain) {
					// The address routed again has one of the listed schemes and is therefore not
					// about:blank, so this recursion goes only one level deep.
					routeUrl(view, u);
				} else {
					view.loadUrl(lastRoutedUrl);
				}

				return true;
			} else {
				// Any other address is recorded and loaded by the WebView itself.
				lastRoutedUrl = urlString;
				return false;
			}
		}

		@TargetApi(24)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Newer overload (API 24); both overloads pass the failing address to handleLoadError.
			int errorCode = error.getErrorCode();
			String failedUrl = request.getUrl().toString();
			handleLoadError(view, failedUrl);
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		/**
		 * Destroys and drops the dead WebView; returning true tells the system the app has handled
		 * the crash, so the app process is not killed.
		 */
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}

			return true;
		}

		/**
		 * Records the URI, then starts the action; a toast is shown only when a non-zero message
		 * resource is given.
		 */
		private boolean startIntentForUri(String action, Uri uri, int failureMessageRes) {
			lastRoutedUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (failureMessageRes != 0) {
					Toast.makeText(getApplicationContext(), failureMessageRes, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}

		public void onLoadResource(WebView view, String url) {
		}

		/**
		 * Clears the loading state, collapses the indicator and syncs cookies. When the blank page
		 * finishes, the WebView history is cleared, so the back key no longer steps into it.
		 */
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			CookieSyncManager.getInstance()
					.sync();
			if (url.equals("about:blank")) {
				view.clearHistory();
			}

		}

		public void onPageStarted(WebView view, String url, Bitmap icon) {
			// about:blank is not stored, so lastUrl keeps the page that refresh and retry should
			// reload.
			if (!url.equals("about:blank")) {
				lastUrl = url;
			}

			loading = true;
			showLoadingIndicator();
		}

		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Request-based overload (API 24) that turns the request into a URI for routeUrl; older
		 * platforms use the string overload below.
		 */
		@TargetApi(24)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri url = request.getUrl();
			return routeUrl(view, url);
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty address is recorded but not loaded, because returning true cancels
			// the navigation.
			if (url != null && !url.equals("")) {
				Uri parsedUri = Uri.parse(url);
				return routeUrl(view, parsedUri);
			} else {
				lastRoutedUrl = url;
				return true;
			}
		}
	}
}
