/*
 * An Android activity that shows web content in a WebView: either an asset page named by an intent
 * extra, saved WebView state, or a URL from a string resource. PageClient sends link navigations
 * through routeUrl. That method hands special schemes (tel, sms, mailto, geo, market, vnd.youtube,
 * app links) to other apps through intents and, when externalLinks is on, sends non-internal links
 * outside too; other URLs load in place. ChromeClient answers geolocation prompts and parks the
 * pending callback and origin in activity fields until onRequestPermissionsResult answers and
 * clears them. The shared fields loading, resumed and lastUrl tie the page callbacks to the
 * refresh menu item, the no-connection dialog and the lifecycle methods.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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
import java.lang.reflect.Method;

public class Html59550 extends AndromoActivity {
	
	WebView webView;
	MenuItem refreshItem;
	int savedIndex = -1;
	private int savedState = -1;
	/**
	 * When true, routeUrl skips its direct SMS handling and sends every non-internal link to
	 * another app; as set here it is false.
	 */
	private boolean externalLinks = false;
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt answer; while false,
	 * every prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Feeds all four zoom and viewport settings in onCreate that take it, so one flag turns pinch
	 * zoom and wide-viewport layout on or off together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Last URL whose load started, excluding about:blank; the refresh item, the retry dialog and
	 * handleLoadError all rely on it still naming the page that failed.
	 */
	private String lastUrl;
	/**
	 * True only between onResume and onPause; handleLoadError shows its dialog only while this
	 * holds.
	 */
	private boolean resumed;
	/**
	 * Together with locationOrigin, holds a geolocation prompt that is waiting on a runtime
	 * permission request; a second prompt before the answer overwrites both.
	 */
	private GeolocationPermissions.Callback locationCallback = null;
	private String locationOrigin = null;

	/**
	 * Requested together under request code 1, the code onRequestPermissionsResult checks before
	 * answering the stored callback.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	final class ChromeClient extends WebChromeClient {
		
		
		/**
		 * With an estimated size of 5 MB the quota becomes 10 MB, whatever the current quota is.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdter) {
			// Update the quota to twice the estimated size
			quotaUpdter.updateQuota(estimatedSize * 2);
		}

		/**
		 * Has three outcomes when geolocation is on: both permissions already granted answers yes
		 * at once; a needed rationale shows a dialog first; otherwise permissions are requested
		 * directly. In the last two cases the answer comes later, from a dialog button or
		 * onRequestPermissionsResult. The final false in every invoke call means the answer is not
		 * remembered by the WebView.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html59550.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html59550.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Stored so the asynchronous dialog or permission result can answer the
					// WebView later.
					locationCallback = callback;
					locationOrigin = origin;

					if (ActivityCompat.shouldShowRequestPermissionRationale(Html59550.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html59550.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						final String message = getString(R.string.location_permission_request);

						// OK goes on to the system permission request, whose result arrives in
						// onRequestPermissionsResult; Cancel denies straight away.
						final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html59550.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										locationCallback.invoke(locationOrigin, false, false);
										break;
								}
							}
						};

						// Dismissing the dialog without a button counts as a denial, so the stored
						// callback still gets an answer.
						final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								locationCallback.invoke(locationOrigin, false, false);
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Html59550.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					} else {
						ActivityCompat.requestPermissions(Html59550.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}

		}
		
	}

	
	final class PageClient extends WebViewClient {
		
		/**
		 * Last URL that routeUrl let through or handed off, including failed hand-offs; the
		 * about:blank case replays it. Starts as an empty string.
		 */
		String lastLoadedUrl = "";

		/**
		 * Records the URI before trying, so a later about:blank navigation replays this hand-off
		 * even if it failed. Returns true only when startActivity succeeded; an errorMessage of 0
		 * makes a failure silent.
		 */
		private boolean launchAction(String action, Uri uri, int errorMessage) {
			lastLoadedUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Same pattern as launchAction, but the intent comes from IntentHelper for the given
		 * scheme and a failure always shows a toast.
		 */
		private boolean launchSmsIntent(Uri uri, String scheme) {
			lastLoadedUrl = uri.toString();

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
		 * Acts only when the failing URL equals lastUrl, i.e. the page being loaded rather than
		 * one of its resources. The page is replaced by about:blank. The dialog is built only
		 * while the activity is resumed and not finishing.
		 */
		private void handleLoadError(WebView view, String url) {
			if ((lastUrl != null) && (lastUrl.equals(url))) {
				view.loadUrl("about:blank");

				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Html59550.this);
					alert.setTitle("No Internet connection");
					alert.setMessage("Please check your connection and try again.");
					alert.setPositiveButton("Retry",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// lastUrl still holds the failed URL, because onPageStarted does
								// not record the about:blank placeholder loaded above.
								if (lastUrl != null) {
									view.loadUrl(lastUrl);
								}				
				            }
						}
					);
					alert.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
				            }
						}
					);
					
					alert.create().show();
				}
			}
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Collapses the refresh item's action view that showLoadingIndicator expanded when the
			// load started.
			loading = false;
			
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			
			// received cookies
			CookieSyncManager.getInstance().sync();
			
			// detect "absent" page where WebView stays empty or blank
			if (url.equals("about:blank"))
			{
				// Empties the back/forward list, so onKeyDown's canGoBack check fails and the back
				// key goes to the default handling instead of stepping into the blank page.
				view.clearHistory();
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so the error placeholder never replaces the URL that retry
			// and refresh must load.
			if (!url.equals("about:blank")) {
				lastUrl = url;
			}
			
			loading = true;
			showLoadingIndicator();
		}

		/**
		 * Returns true when the WebView must not load destUri itself (handed to another app,
		 * consumed, or replayed) and false to let it load. The checks run in a fixed order: app
		 * links, the fixed schemes, the externalLinks branch, then the webkit asset root and
		 * about:blank.
		 */
		private boolean routeUrl(WebView view, Uri destUri) {
			final String scheme = destUri.getScheme();
			final String url = destUri.toString();

			if (UriChecks.isAppLink(destUri)) {
				// These are handed straight to the browser.
				if (!IntentHelper.openAppLink(Html59550.this, destUri)) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url, UriChecks.describe(destUri)),
							Toast.LENGTH_SHORT).show();
				}
				lastLoadedUrl = destUri.toString();
				return true;
			}

			// Handle telephone calls
			if ("tel".equals(scheme)) {
				// Opens the dialer with the number filled in, not a direct call; the link is
				// consumed even when no dialer exists.
				launchAction(Intent.ACTION_DIAL, IntentFactory.prepare(UriChecks.toDialUri(destUri), 5432), R.string.dialer_not_available);
				return true;
			}

			// Send SMS messages directly
			if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchSmsIntent(IntentFactory.prepare(destUri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.prepare(destUri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.prepare(destUri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			// Special links for Google Play Store
			if ("market".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.prepare(destUri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.prepare(destUri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// 'External links' option hands links over to other apps
			if (externalLinks)
			{
				// Stays null if toExternalUri throws, which picks the third failure message below.
				Uri appDestUri = null;
				String intentUrl = null;

				try {
					// Internal URIs (app pages, about:) stay in the WebView even when externalLinks is on.
					if (UriChecks.isInternal(destUri)) {
						lastLoadedUrl = url;
						return false;
					}

					appDestUri = IntentFactory.toExternalUri(destUri);
					intentUrl = appDestUri.toString();

					try {
						try
						{
							// An ActivityNotFoundException still ends in return true, so the link
							// is consumed and the WebView does not load it.
							IntentHelper.openUrl(view.getContext(), intentUrl);
						}
						catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						lastLoadedUrl = intentUrl;
						return true;
					}
					catch (Exception e)
					{
						// No app found to handle intent
					}

				} catch (Exception e) {
					// Not a URI, can't do anything with it
				}

				// Opening failed, report it
				if (UriChecks.isInternal(destUri))
				{
					// Reached only when something in the try block threw. Each branch consumes the
					// link and records whichever form was last known: the original internal URI,
					// the converted app URI, or the original URL.
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.describe(destUri))), Toast.LENGTH_SHORT).show();
					lastLoadedUrl = url;
					return true;
				}
				else if (appDestUri != null)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(appDestUri)), Toast.LENGTH_SHORT).show();
					lastLoadedUrl = intentUrl;
					return true;
				}
				else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(destUri)), Toast.LENGTH_SHORT).show();
					lastLoadedUrl = url;
					return true;
				}
			}		

			if ("file:///android_asset/webkit/".equals(url))
			{
				// The webkit asset root loads in place without updating lastLoadedUrl.
				return false;
			}

			if ("about:blank".equalsIgnoreCase(url))
			{
				// A navigation to about:blank replays the last routed URL. If it had a handed-off
				// scheme, routeUrl runs again; for example, lastLoadedUrl "tel:123" opens the
				// dialer again. Otherwise the WebView loads that URL itself.
				boolean handleUrl = false;

				Uri lastUri = Uri.parse(lastLoadedUrl);
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					handleUrl = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
								"geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
								"sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}

				if (handleUrl)
				{
					routeUrl(view, lastUri);
				}
				else
				{
					view.loadUrl(lastLoadedUrl);
				}
				return true;
			}

			// Ordinary URLs are recorded and left to the WebView to load.
			lastLoadedUrl = url;
			return false;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Newer overload, used from API 24; both overloads share routeUrl.
			return routeUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked rather than loaded, but is still recorded.
			if (url != null && !url.equals(""))
			{
				return routeUrl(view, Uri.parse(url));
			}
			else {
				lastLoadedUrl = url;
				return true;
			}
		}		
		
	    @Override
	    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}	
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String url) {
			handleLoadError(view, url);		
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			// This overload also reports errors for sub-resources; the lastUrl comparison in
			// handleLoadError ignores those.
			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Destroys and nulls the WebView; returning true tells the system the app handled the
			// crash. Later code checks webView for null before use.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}

			return true;
		}

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: CookieSyncManager is created before the page callbacks and
		// onResume/onPause use its instance, and both clients are set before any URL loads.
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html59550_activity_title);

		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);			
		// The database path is built from this app's package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);

		// On Lollipop and newer, the mixed-content and third-party cookie settings are set
		// explicitly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// depending on app settings, enable pinch-to-zoom (hidden controls)
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

	    // Tries to open the download in an app registered for its MIME type; if none exists, the
	    // URL is passed to IntentHelper.openUrl instead.
	    webView.setDownloadListener(new DownloadListener() {
	        public void onDownloadStart(String url, String userAgent,
	                String contentDisposition, String mimetype,
	                long contentLength) {
	            Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setDataAndType(Uri.parse(url), mimetype);
	            
	            try {
		            startActivity(intent);
	            } catch (ActivityNotFoundException ex) {
	            	IntentHelper.openUrl(webView.getContext(), url);
	            }
	        }
	    });			
		
		String navigationPage = "";
		
        Intent intent = getIntent();
        if (intent != null) {
        	navigationPage = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
        }		
		
		// any in-asset link uses 'file:///android_asset/'
		if (navigationPage == null || navigationPage.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else
			{
				webView.loadUrl(getString(R.string.Html59550_webview_content));
			}
		}
		else
		{
			navigationPage = "file:///android_asset/Html59550" + navigationPage;
			webView.loadUrl(navigationPage);
		}
		
		AdManager.loadBanner(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout),
				AdUnits.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// The menu can be created after a page has started loading, so the loading flag is checked
		// again to expand the indicator.
		refreshItem = menu.findItem(R.id.refresh);

		if (loading) {
			showLoadingIndicator();
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// The WebView is destroyed before the base class tears the activity down; null means
		// onRenderProcessGone already destroyed it.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first; the activity handles it only when there is
		// nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// if we failed loading page, retry
					if (lastUrl != null)
					{
						// After an error the WebView shows about:blank, so reload() would only
						// reload the placeholder; lastUrl reloads the page that failed.
						webView.loadUrl(lastUrl);
					}
					else
					{
						webView.reload();
					}
				}

				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView through reflection, then stops cookie syncing and clears resumed so
		// handleLoadError shows no dialog while paused.
		invokeWebView("onPause");
		
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// See if it's a permission request we're handling, else let default base class handle it
		if (requestCode != 1 ||
				locationCallback == null ||
				locationOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		boolean allowed = false;

		// An empty result array counts as a denial. For example, [GRANTED, DENIED] gives false and
		// [GRANTED, GRANTED] gives true.
		if (grantResults.length > 0) {
			// Request is allowed only if 'GRANTED' is returned for all of the requested permissions
			allowed = true;
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					allowed = false;
					break;
				}
			}
		}

		// Report the result to the WebView
		locationCallback.invoke(locationOrigin, allowed, false);
		// Cleared so a later result with code 1 and no pending prompt goes to the base class.
		locationCallback = null;
		locationOrigin = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Mirrors onPause: resumes the WebView, restarts cookie syncing and marks the activity
		// resumed.
		invokeWebView("onResume");
		
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView's state is saved with the activity's. It is restored in onCreate unless a
		// navigation extra is given.
		if (webView != null) {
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

	// Calls a no-argument WebView method by name, ignoring failures
	private void invokeWebView(String methodName) {
		// webView is null after onRenderProcessGone or onDestroy; then nothing is called.
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html59550_activity_title);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean shouldShowAds() {
		return accessChecker.isEnabled(this, "none");
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}	
	
	@Override
	public final void loadAds() {
		// Loads the content banner into the same layout onCreate fills, after the base class's own
		// ad loading.
		super.loadAds();
		
		AdManager.loadBanner(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout),
				AdUnits.CONTENT);
	}	
	
	/**
	 * A single static instance shared by every instance of this activity.
	 */
	private static AndromoActivity.AdGate accessChecker = new AndromoActivity.AdGate();

	/**
	 * Does nothing before the menu exists; onCreateOptionsMenu catches up using the loading flag.
	 */
	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

}
