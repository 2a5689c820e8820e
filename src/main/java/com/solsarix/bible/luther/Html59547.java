/*
 * Hosts a WebView that shows a bundled HTML asset or a configured start page, with JavaScript, DOM
 * and database storage, cookies and zoom set up in onCreate. HtmlWebViewClient sends each
 * navigation through handleUrl, which hands special schemes to other apps through intents and
 * tracks lastUrl and reloadUrl so pages can be restored or retried. HtmlChromeClient grants
 * storage quota and answers geolocation prompts, parking a request in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult settles it. Lifecycle callbacks pause and
 * resume the WebView and cookie sync, save and restore its history, and destroy it on teardown.
 * The loading flag and refreshItem are shared so the refresh action view expands during a load
 * even if the menu is built after loading began.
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

import java.lang.reflect.InvocationTargetException;

public class Html59547 extends AndromoActivity
{
	// For geolocation permissions
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Static, so every instance of this activity shares one gate for the ad decision.
	 */
	private static AndromoActivity.AdGate sharedHelper = new AndromoActivity.AdGate();

	/**
	 * The last non-blank page that started loading. The refresh item reloads it, and
	 * handleLoadError reacts only to failures of this URL.
	 */
	private String reloadUrl;
	/**
	 * True only between onResume and onPause; handleLoadError checks it before building its
	 * dialog.
	 */
	private boolean resumed;
	/**
	 * Set to null in onDestroy and onRenderProcessGone, which is why callers check for null first.
	 */
	WebView webView;
	MenuItem refreshItem;

	private static final String TARGET_BASE_FILE =
			"file:///android_asset/Html59547";

	@Override public final String[] getActivityClasses()
	{
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override protected final String getActivityType()
	{
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Html59547_activity_title);
	}

	@Override protected final boolean shouldShowAds()
	{
		return sharedHelper.isEnabled(this, "none");
	}

	@Override protected final void setContentLayout()
	{
		setContentView(R.layout.webview_main);
	}


	@Override public final void loadAds()
	{
		super.loadAds();

		final LinearLayout containerLayout =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, containerLayout, AdUnits.CONTENT);
	}

	/**
	 * Does nothing until the options menu exists; onCreateOptionsMenu catches up by checking the
	 * loading flag.
	 */
	protected final void startRefreshAnimation()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Set true in onPageStarted and false in onPageFinished, which lets a menu built mid-load
	 * start the animation.
	 */
	private boolean loading = false;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html59547_activity_title);

		// The sync manager must exist before onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new HtmlChromeClient());

		// Field initializers run before onCreate, so this reads the value given at the field's
		// declaration.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new HtmlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		// Stuff to do HTML5 Local Storage
		webView.getSettings().setDatabaseEnabled(true);
		// Keeps HTML5 database files inside the app's private data directory under its package
		// name.
		String databasePath =
				"/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);

		// Get the cookies going
		final CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		CookieManager.setAcceptFileSchemeCookies(true);
		// On Lollipop and later, mixed http/https content is allowed in compatibility mode, and
		// third-party cookies are accepted for this view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Plugins if we can
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Support zooming if configured
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// When we get a download request, deal with it
		webView.setDownloadListener(new DownloadListener() {

			// Opens the download as a typed VIEW intent. If no activity accepts that URI and MIME
			// type pair, the bare URL goes to IntentHelper.openUrl instead.
			@Override
			public void onDownloadStart(String url, String userAgent,
			                            String contentDisposition, String mimetype,
			                            long contentLength)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(url);
				i.setDataAndType(uri, mimetype);
				try {
					startActivity(i);
				}
				catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}

		});

		// Load specified URL?
		String urlToLoad = "";
		String assetToLoad = "";
		Intent intent = getIntent();
		if (intent != null) {
			assetToLoad = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
		}
		// The navigation extra wins over saved state, and saved state wins over the default page.
		// So a rotation with no extra restores history, while a launch with "/a.html" always loads
		// that asset fresh.
		if ((assetToLoad != null) && !assetToLoad.equals("")) {
			urlToLoad = TARGET_BASE_FILE + assetToLoad;
			webView.loadUrl(urlToLoad);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html59547_webview_content));
			}
		}

		// Last thing to do is load ads
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout),
				AdUnits.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Keeps the refresh item for the load callbacks. If a page is already loading, the
		// animation starts at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		// Destroys before nulling so later callbacks that check webView skip their work.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the WebView's own history first and defers to the activity only when there is
		// nothing left to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((webView != null) && webView.canGoBack()) {
				webView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		// Prefers reloadUrl over reload(). After an error swaps in about:blank, reload() would
		// only reload the blank page, while reloadUrl still holds the failed address.
		case R.id.refresh:
			if (webView != null) {
				if (reloadUrl != null) {
					webView.loadUrl(reloadUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Calls WebView.onPause by reflection; if the method is missing or throws, the failure is
		// swallowed and pausing continues.
		invokeWebView("onPause");

		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}

	/**
	 * Filled by onGeolocationPermissionsShowPrompt when runtime permission is missing, then
	 * consumed and cleared by onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;


	private void invokeWebView(String whichMethod)
	{
		if (webView != null) {
			try {
				// getMethod with no parameter types matches only public no-argument methods of
				// that name.
				WebView.class.getMethod(whichMethod).invoke(webView);
			}
			catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				/* meh, at least we tried. */
			}
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults)
	{
		// Other request codes, or a result that arrives with no pending geolocation request, go to
		// the superclass unchanged.
		if ((requestCode != PERMISSIONS_REQUEST_LOCATION) ||
				(pendingGeoCallback == null) || (pendingGeoOrigin == null)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// Allows only when results are non-empty and every entry is granted. An empty array
		// denies, and so does a mixed result such as [GRANTED, DENIED].
		boolean allow = false;
		if (grantResults.length > 0) {
			allow = true;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					allow = false;
					break;
				}
			}
		}

		// The last argument false tells the WebView not to remember the decision, so the origin is
		// asked again next time.
		pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
		// Cleared so a later permission result cannot invoke a callback that has already been
		// answered.
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		invokeWebView("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Stores the back/forward list in the bundle, which onCreate restores when no
			// navigation extra is given.
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	int pendingIndex = -1;

	private static final int PERMISSIONS_REQUEST_LOCATION = 1;

	private int pendingRequest = -1;
	private boolean externalHandling = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;


	/**
	 * Answers the WebView's storage-quota and geolocation prompts, bridging geolocation to the
	 * activity's runtime permission flow.
	 */
	final class HtmlChromeClient extends WebChromeClient
	{

		/**
		 * Grants a new quota of twice the estimated database size.
		 */
		@Override
		public void onExceededDatabaseQuota(final String url,
		                                    final String databaseIdentifier,
		                                    final long currentQuota,
		                                    final long estimatedSize,
		                                    final long totalUsedQuota,
		                                    final WebStorage.QuotaUpdater quotaUpdater)
		{
			// Bump it up by 2
			long newQuota = estimatedSize * 2L;
			// Ignores the current and total quota: an estimated size of 5 MB gets a 10 MB quota,
			// and an estimate of 0 gets 0.
			quotaUpdater.updateQuota(newQuota);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
		                                               GeolocationPermissions.Callback callback)
		{
			// With geolocation off, every origin is denied at once without touching permissions.
			if (geolocationEnabled) {
				// Check if we have the right permissions
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html59547.this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
						(android.support.v4.content.ContextCompat.checkSelfPermission(Html59547.this,
								Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					// OK to do geolocation stuff
					callback.invoke(origin, true, false);
				} else {
					// Remember the request until the permission result arrives
					pendingGeoCallback = callback;
					// The origin and callback are stored before any request is made, so
					// onRequestPermissionsResult can answer the WebView later.
					pendingGeoOrigin = origin;
					// Requests directly when neither permission needs a rationale; otherwise a
					// dialog explains first and its OK button makes the same request.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html59547.this,
							Manifest.permission.ACCESS_FINE_LOCATION) &&
							!ActivityCompat.shouldShowRequestPermissionRationale(Html59547.this,
									Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Request the permission
						ActivityCompat
								.requestPermissions(Html59547.this, locationPermissions,
										PERMISSIONS_REQUEST_LOCATION);
					} else {
						// Explain why the permission is needed first
						String rationale = getString(R.string.location_permission_request);
						// OK starts the system permission request, whose result comes back through
						// onRequestPermissionsResult; Cancel denies the origin right away through
						// the stored callback.
						DialogInterface.OnClickListener dialogClickListener =
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which)
									{
										switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											//Yes button clicked; Do the thing
											// Request the permission
											ActivityCompat
													.requestPermissions(Html59547.this,
															locationPermissions,
															PERMISSIONS_REQUEST_LOCATION);
											break;

										case DialogInterface.BUTTON_NEGATIVE:
											//No button clicked; return the callback
											pendingGeoCallback
													.invoke(pendingGeoOrigin, false, false);
											break;
										}
									}
								};
						// Dismissing the dialog by back press or an outside tap also denies, so
						// the WebView's prompt is always answered.
						DialogInterface.OnCancelListener cancelListener =
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialogInterface)
									{
										// Tell the WebView
										pendingGeoCallback
												.invoke(pendingGeoOrigin, false, false);
									}
								};
						android.support.v7.app.AlertDialog.Builder builder =
								new android.support.v7.app.AlertDialog.Builder(Html59547.this);
						builder.setMessage(rationale)
								.setPositiveButton(android.R.string.ok, dialogClickListener)
								.setNegativeButton(android.R.string.cancel, dialogClickListener)
								.setOnCancelListener(
										cancelListener
								)
								.create()
								.show();
					}
				}
			} else {
				// Denied without retaining, so the origin is asked again if geolocation is later
				// enabled.
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Decides which navigations stay in the WebView, tracks the refresh state and reacts to load
	 * errors and renderer crashes.
	 */
	final class HtmlWebViewClient extends WebViewClient
	{

		/**
		 * The last URL handled or handed off. The about:blank branch of handleUrl uses it to
		 * restore or redispatch.
		 */
		String lastUrl = "";

		private void handleLoadError(final WebView view, final String failUrl)
		{
			// Errors whose URL differs from reloadUrl are ignored here. For the main page,
			// about:blank replaces the error page, and since onPageStarted skips about:blank,
			// reloadUrl still points at the failed page for Retry and refresh.
			if ((reloadUrl != null) && reloadUrl.equals(failUrl)) {
				view.loadUrl("about:blank");
				// No dialog is built while the activity is in the background or finishing.
				if (resumed && !isFinishing()) {
					// No internet connection
					android.support.v7.app.AlertDialog.Builder builder =
							new android.support.v7.app.AlertDialog.Builder(Html59547.this);
					builder.setTitle("No Internet connection");
					builder.setMessage(
							"Please check your " + "connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (reloadUrl != null) {
								view.loadUrl(reloadUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
								                    int which)
								{
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
			}
		}

		/**
		 * Launches a specific intent
		 *
		 * @param intentAction The intent to launch
		 * @param intentUri    The URI to send the intent to
		 * @param errorMsgId   The resource id of the error message to put up
		 * @return True is successful. Otherwise false.
		 */
		private boolean launchIntent(String intentAction, Uri intentUri, int errorMsgId)
		{
			// Recorded before the launch, so lastUrl holds the URI even when no activity is found.
			lastUrl = intentUri.toString();
			try {
				Intent intent = new Intent(intentAction, intentUri);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				// A resource id of 0 means the failure is silent.
				if (errorMsgId != 0) {
					// Put up the error message
				    Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Attempts to launch some external app for a URI of the given scheme
		 *
		 * @param uri The URI to send the intent to
		 * @param uriScheme The scheme of the URI
		 * @return True if successful, false if not
		 */
		private boolean launchExternal(Uri uri, String uriScheme)
		{
			// As in launchIntent, lastUrl is updated whether or not the launch succeeds.
			lastUrl = uri.toString();

			boolean success = true;
			try {
				Intent i = IntentHelper.createIntent(uri, uriScheme);
				startActivity(i);
			}
			catch (Exception ex) {
				// Put up an error message
				Toast.makeText(getApplicationContext(),
						R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				success = false;
			}
			return success;
		}

		/**
		 * Do special processing of the following URL schemes:
		 * andromo
		 * tel
		 * sms
		 * mailto
		 * geo
		 * market
		 * vnd.youtube
		 * @param view
		 * @param uri Url to load
		 * @return True if the URL is handled, false if it should be handled with the current view
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			// Let's see if we need to handle the URL
			String scheme = uri.getScheme();

			String urlString = uri.toString();
			// App links are checked first, then each special scheme in turn. The sms branch
			// applies only while externalHandling is false; otherwise sms links fall through to
			// the external branch below.
			if (UriChecks.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html59547.this, uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url,
									UriChecks.describe(uri)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Try to open a "tel" link in whatever handles it best
				Uri normalizedUri = IntentFactory.prepare(UriChecks.toDialUri(uri), 5432);
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call. The URI first goes through UriChecks.toDialUri.
				launchIntent(Intent.ACTION_DIAL, normalizedUri,
						R.string.dialer_not_available);
				// Every special-scheme branch returns true even when the launch fails, so the
				// WebView never tries to load these schemes itself.
				return true;
			} else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Fix the URI if needed
				Uri normalizedUri = IntentFactory.prepare(uri, 5432);
				launchExternal(normalizedUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				// Fix the URI if needed
				Uri normalizedUri = IntentFactory.prepare(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, normalizedUri,
						R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				// Fix the URI if needed
				Uri normalizedUri = IntentFactory.prepare(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, normalizedUri,
						R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				// Fix the URI if needed
				Uri normalizedUri = IntentFactory.prepare(uri, 5432);
				launchIntent(Intent.ACTION_VIEW, normalizedUri,
						R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				// Fix the URI if needed
				Uri normalizedUri = IntentFactory.prepare(uri, 5383);
				launchIntent(Intent.ACTION_VIEW, normalizedUri,
						R.string.no_app_found_to_open_url);
				return true;
			}

			// Hand other links to an external app when configured to
			if (externalHandling) {
				String launchedUrl = null;
				Uri launchedUri = null;
				try {
					// Internal URIs stay in the WebView and become lastUrl.
					if (UriChecks.isInternal(uri)) {
						lastUrl = urlString;
						// In the WebView
						return false;
					}
					// Try bringing up an intent
					launchedUri = IntentFactory.toExternalUri(uri);
					launchedUrl = launchedUri.toString();

					// Do the intent
					try {
						IntentHelper.openUrl(view.getContext(), launchedUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(),
								R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = launchedUrl;
					return true;
				}
				catch (Exception ex2) {
					// Put up an error message
					String msg;
					// The toast describes the most specific URI known: the shortened original if
					// internal, the converted URI if conversion succeeded, otherwise the original.
					if (UriChecks.isInternal(uri)) {
						msg = getString(R.string.failed_to_open_url,
								UriChecks.shorten(UriChecks.describe(uri)));
						lastUrl = urlString;
					} else if (launchedUri != null) {
						msg = getString(R.string.failed_to_open_url, UriChecks.describe(launchedUri));
						lastUrl = launchedUrl;
					} else {
						msg = getString(R.string.failed_to_open_url, UriChecks.describe(uri));
						lastUrl = urlString;
					}
					Toast.makeText(getApplicationContext(),
							msg, Toast.LENGTH_SHORT).show();

					// Returns true even on failure, so the WebView does not load the URI itself.
					return true;
				}
			}

			// Just want to load the base url
			if ("file:///android_asset/webkit/".equals(urlString)) {
				// The base asset URL loads in the view without changing lastUrl.
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)) {
				// Change from this back to the last url so we don't cause
				// an infinite loop here.
				Uri lastUri = Uri.parse(lastUrl);
				// Test the scheme
				String otherScheme =
						((lastUri != null) ? lastUri.getScheme() : null);
				boolean needsHandling =
						(("andromo".equals(otherScheme)) || ("tel".equals(otherScheme)) ||
								("mailto".equals(otherScheme)) ||
								("geo".equals(otherScheme)) ||
								("market".equals(otherScheme)) ||
								("vnd.youtube".equals(otherScheme)) ||
								("sms".equals(otherScheme)) ||
								("smsto".equals(otherScheme)));
				if (needsHandling) {
					handleUrl(view, lastUri);
				} else {
					// Just restore this
					view.loadUrl(lastUrl);
				}
				// Returning true keeps about:blank itself from loading through this path.
				return true;
			}

			// Otherwise, just handle in this view
			lastUrl = urlString;
			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Clearing the flag before collapsing lets a menu built later see that nothing is
			// loading.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Pushes cookies to persistent storage after every finished page.
			CookieSyncManager.getInstance().sync();
			// If it's about:blank then clear the history
			if (url.equals("about:blank")) {
				// Leaves only the blank page in history after an error swap, so the back key falls
				// through to the activity instead of returning to the failed page.
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Skipping about:blank keeps reloadUrl on the real page that handleLoadError replaced.
			if (!url.equals("about:blank")) {
				reloadUrl = url;
			}
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
		                            String description, String failingUrl)
		{
			// Older error callback; it passes only the failing URL on.
			handleLoadError(view, failingUrl);
		}

		/**
		 * Newer overload, called for main-frame and sub-resource errors alike. handleLoadError
		 * filters them by comparing the URL with reloadUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest,
		                            WebResourceError webResourceError)
		{
			int errorCode = webResourceError.getErrorCode();
			String uriStr = webResourceRequest.getUrl().toString();
			handleLoadError(webView, uriStr);
		}

		@Override
		public final boolean onRenderProcessGone(final WebView view,
		                                         final RenderProcessGoneDetail detail)
		{
			// The render process gone, nothing we can do except destroy the webview.
			if (webView != null) {
				// Returning true tells the system the crash was handled, so the app process keeps
				// running; the view is destroyed and nulled because it can no longer be used.
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Newer overload; it sends the request's URI through the same handleUrl path as the string
		 * overload.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view,
		                                        WebResourceRequest request)
		{
			// Route the request through the shared URL handling
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view,
		                                        String url)
		{
			// A null or empty URL is recorded as lastUrl and blocked by returning true, so nothing
			// loads.
			if ((url != null) && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			}
			// Can't handle the null or empty url here
			lastUrl = url;
			return true;
		}

	}

}
