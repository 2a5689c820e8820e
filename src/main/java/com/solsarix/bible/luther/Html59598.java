/*
 * Hosts a WebView that shows either a bundled HTML page or a configured start URL, with a content
 * banner, a refresh menu item and back-key history navigation. onCreate configures the view and
 * attaches two clients. ChromeClient answers database quota and geolocation prompts, passing the
 * latter to the runtime permission flow that onRequestPermissionsResult finishes.
 * WebViewNavigationClient sends links with special schemes to other apps and lets ordinary pages
 * load in the view. Both rely on lastUrl, the last page that started loading, which refresh and
 * the retry dialog reuse, and on pendingUrl, the last link handed out, which an about:blank
 * navigation replays.
 */
package com.solsarix.bible.luther;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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

import com.solsarix.bible.luther.AdUnits;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html59598 extends AndromoActivity {
	/**
	 * Shared by all instances; shouldShowAds asks it with the key "none".
	 */
	private static AndromoActivity.AdGate helper = new AndromoActivity.AdGate();

	@Override
	protected final boolean shouldShowAds() {
		return helper.isEnabled(this, "none");
	}
	// Component declarations
	WebView webView;

	/**
	 * True between onResume and onPause; handleLoadError shows its dialog only while this is true
	 * and the activity is not finishing, so no dialog is built for a backgrounded activity.
	 */
	private boolean resumed;

	@Override
	public final String[] getActivityClasses() {
		Resources r = getResources();
		return r.getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html59598_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		// Runs the base ad setup, then loads the content banner into the layout's ad container;
		// onCreate loads the same banner directly as well.
		super.loadAds();
		LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, ad, AdUnits.CONTENT);
	}

	/**
	 * Set when the options menu is inflated and null before that, which is why updateRefreshItem
	 * and onPageFinished check it.
	 */
	MenuItem refreshMenuItem;

	/**
	 * Expands the refresh item's action view to signal loading; onPageFinished collapses it again.
	 * Does nothing before the menu exists.
	 */
	protected final void updateRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}
	/**
	 * Answers WebView requests that need the activity: database quota growth, and geolocation
	 * prompts tied to the stored geoCallback and runtime permission requests.
	 */
	class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long quota, long estimatedDatabaseSize, long totalQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size and ignores the quota and totalQuota passed in; e.g.
			// a 3 MB estimate yields a 6 MB quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// geolocationEnabled is declared false and is not reassigned in this class, so as
			// written every prompt falls to the denial in the else branch.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html59598.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html59598.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Both location permissions are already granted: allow the origin without
					// remembering the choice (third argument false).
					callback.invoke(origin, true, false);
				} else {
					// Stored so the dialog listeners and onRequestPermissionsResult can answer the
					// prompt later; a second prompt before the answer overwrites the first.
					geoCallback = callback;
					geoOrigin = origin;
					// When the system says a rationale should be shown, explain first and only
					// request on OK; Cancel or dismissing the dialog denies the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html59598.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html59598.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html59598.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener oc = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Html59598.this).
								setMessage(message).
								setPositiveButton(android.R.string.ok, ocl).
								setNegativeButton(android.R.string.cancel, ocl).
								setOnCancelListener(oc).
								create().
								show();
					} else {
						// Request code 1 is what onRequestPermissionsResult matches to answer the
						// stored callback.
						ActivityCompat.requestPermissions(Html59598.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	/*
	 * Invokes a no-argument WebView method by name, if it exists
	 * on the API level we're running on.
	 */
	private void invokeWebViewNoArgMethod(final String name) {
		if (this.webView != null) {
			final Method method;
			try {
				// getMethod finds only public methods, inherited ones included; any failure, even
				// an exception thrown by the invoked method itself, is swallowed.
				method = WebView.class.getMethod(name);
				method.invoke(this.webView);
			} catch (final NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// method missing or failed; ignore
			}
		}
	}
	/**
	 * When false, as declared, sms and smsto links go to launchExternalIntent and other unmatched
	 * schemes reach the later branches; when true, sms links skip that branch and any unmatched
	 * scheme is opened outside the view unless it is internal.
	 */
	private boolean useNativeHandler = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
	 * created mid-load still shows the loading state.
	 */
	private boolean loadingPage = false;
	private boolean geolocationEnabled = false;
	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate;
	 * the on-screen zoom buttons stay hidden either way.
	 */
	private boolean zoomEnabled = true;

	private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Pending geolocation answer; set before a permission request and cleared once
	 * onRequestPermissionsResult invokes it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Decides which navigations stay in the WebView and which go to other apps, and turns
	 * main-page load failures into a retry dialog.
	 */
	final class WebViewNavigationClient extends WebViewClient {
		/**
		 * Last URL handed to another app or allowed to load; the about:blank branch of
		 * shouldOverrideUri replays it. Starts empty.
		 */
		String pendingUrl = "";

		/**
		 * Records the URI before trying, so a later about:blank navigation can replay it; catches
		 * any exception from starting, returns false and toasts errorMsg, where 0 means no toast.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMsg) {
			pendingUrl = uri.toString();
			try {
				Intent sendInt = new Intent(action, uri);
				startActivity(sendInt);
				return true;
			}
			catch (Exception ex) {
				// No activity could handle the intent
				if (errorMsg != 0)
					Toast.makeText(Html59598.this.getApplicationContext(),
							errorMsg,
							android.widget.Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Like launchIntent, but IntentHelper builds the intent for the given scheme, and a
		 * failure always shows the generic no-app toast.
		 */
		private boolean launchExternalIntent(Uri uri, String scheme) {
			pendingUrl = uri.toString();
			try {
				Intent sendInt = IntentHelper.createIntent(uri, scheme);
				startActivity(sendInt);
				return true;
			}
			catch (Exception ex) {
				// No activity could handle the intent
				Toast.makeText(Html59598.this.getApplicationContext(), 
						R.string.no_app_found_to_open_url, 
						android.widget.Toast.LENGTH_SHORT).show();
				return false;
			}
		}


		@Override
		public void onLoadResource(WebView view, String url) {
		}
		@Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            //avoid recording about:blank as last successful URL
            if (!url.equals("about:blank")) lastUrl = url;
			// Shows the loading indicator; if the menu does not exist yet, onCreateOptionsMenu
			// applies it later.
			loadingPage = true;
			updateRefreshItem();
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			loadingPage = false;
			if (refreshMenuItem != null) {
				MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			// Flushes cookies to storage after each load; relies on the instance created in
			// onCreate.
			CookieSyncManager.getInstance().sync();
            // Drops the back history once a blank page finishes, including the one handleLoadError
            // loads, so the back key cannot step onto it.
            if (url.equals("about:blank"))
                view.clearHistory();
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode,
									final String description, final String failingUrl) {
			// Pre-N path; only the failing URL is used, not the error code.
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, final WebResourceRequest request,
									final WebResourceError error) {
			final int errorCode = error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		private void handleLoadError(final WebView view, final String failingUrl) {
			// About to display load error dialog, halt the site loading so we don't show the error page
			if (lastUrl != null &&
					lastUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				if (resumed && ! isFinishing()) {
					final AlertDialog.Builder b = new AlertDialog.Builder(Html59598.this);
					b.setTitle("No Internet connection");
					b.setMessage("Please check your connection and try again.");
					b.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (lastUrl != null) view.loadUrl(lastUrl);
						}
					});
					b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					b.create().show();
				}
			}
		}

		/**
		 * Returning true tells the system the app handled the renderer loss so the process is not
		 * killed; webView becomes null, so later code that null-checks it skips the dead view.
		 */
		@Override
		public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
			// Discard the crashed view
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty target is cancelled outright and remembered as pending.
			if (url == null || url.equals("")) {
				pendingUrl = url;
				return true;
			} else {
				return shouldOverrideUri(view, Uri.parse(url));
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// API 24+ entry point; both variants share shouldOverrideUri, where true stops the
			// WebView from loading and false lets it load.
			return shouldOverrideUri(view, request.getUrl());
		}

		private boolean shouldOverrideUri(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			// App links are always consumed here, whether or not they open; a failure is only
			// reported as a toast.
			if (UriChecks.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html59598.this, uri)) {
					Toast.makeText(Html59598.this.getApplicationContext(),
							getString(R.string.failed_to_open_url, UriChecks.describe(uri)),
							Toast.LENGTH_SHORT).show();
				}
				pendingUrl = uri.toString();
				return true;
			}
			// Each scheme branch from here through vnd.youtube hands the link to another app and
			// falls through to the final return true, so the WebView does not load these.
			if ("tel".equals(scheme)) {
				// phone
				launchIntent(Intent.ACTION_DIAL,
						IntentFactory.prepare(UriChecks.toDialUri(uri), 5432),
						R.string.dialer_not_available);
			} else if (!useNativeHandler &&
					("sms".equals(scheme) ||
							"smsto".equals(scheme))) {
				// SMS
				launchExternalIntent(IntentFactory.prepare(uri, 5432), scheme);
			} else if ("mailto".equals(scheme)) {
				// email
				launchIntent(Intent.ACTION_VIEW,
						IntentFactory.prepare(uri, 5418),
						R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				// Maps location
				launchIntent(Intent.ACTION_VIEW,
						IntentFactory.prepare(uri, 5418),
						R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				// Market link
				launchIntent(Intent.ACTION_VIEW,
						IntentFactory.prepare(uri, 5432),
						R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				// Youtube link
				launchIntent(Intent.ACTION_VIEW,
						IntentFactory.prepare(uri, 5383),
						R.string.no_app_found_to_open_url);
			} else if (useNativeHandler) {

				// Not an expected scheme, try opening anyway
				String newUri = null;
				// Internal URIs return false and load in the view; anything else is converted and
				// opened outside. On failure the toast names the internal, converted or original
				// URI, whichever applies, and the link is still consumed.
				Uri resolvedUri = null;
				try {
					if (UriChecks.isInternal(uri)) {
						newUri = url;
						pendingUrl = newUri;
						return false;
					} else {
						resolvedUri = IntentFactory.toExternalUri(uri);
						newUri = resolvedUri.toString();
						IntentHelper.openUrl(view.getContext(), newUri);
					}
				} catch (ActivityNotFoundException e) {
					// No app available to open it
					Toast.makeText(Html59598.this.getApplicationContext(),
							R.string.no_app_found_to_open_url,
							android.widget.Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					if (UriChecks.isInternal(uri)) {
						Toast.makeText(Html59598.this.getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriChecks.shorten(UriChecks.describe(uri))),
								Toast.LENGTH_SHORT).show();
						pendingUrl = url;
					} else if (resolvedUri != null) {
						Toast.makeText(Html59598.this.getApplicationContext(),
								getString(R.string.failed_to_open_url, UriChecks.describe(resolvedUri)),
								Toast.LENGTH_SHORT).show();
						pendingUrl = newUri;
					} else {
						Toast.makeText(Html59598.this.getApplicationContext(),
								getString(R.string.failed_to_open_url, UriChecks.describe(uri)),
								Toast.LENGTH_SHORT).show();
						pendingUrl = url;
					}
					return true;
				}
				pendingUrl = newUri;
				return true;

			} else if ("file:///android_asset/webkit/".equals(url)) {
				// This exact asset directory URL is allowed to load in the view.
				return false;

			} else if ("about:blank".equalsIgnoreCase(url)) {
				// Navigation to about:blank: retry the last requested URL instead
				Uri pendingUri = Uri.parse(pendingUrl);
				String pendingScheme = null;
				boolean handled = false;
				if (pendingUri != null) {
					pendingScheme = pendingUri.getScheme();
					if ("andromo".equals(pendingScheme) ||
							"tel".equals(pendingScheme) ||
							"mailto".equals(pendingScheme) ||
							"geo".equals(pendingScheme) ||
							"market".equals(pendingScheme) ||
							"vnd.youtube".equals(pendingScheme) ||
							"sms".equals(pendingScheme) ||
							"smsto".equals(pendingScheme)) {
						handled = true;
					}
				}
				if (handled) {
					shouldOverrideUri(view, pendingUri);
				} else {
					view.loadUrl(pendingUrl);
				}
				return true;
			} else {
				// Allow page to navigate
				pendingUrl = url;
				// The URL is recorded as pending just above, so a later about:blank can reload it;
				// false lets the WebView load it.
				return false;
			}
			return true;
		}

	}

	/**
	 * URL of the last page that started loading, about:blank excluded; used by refresh, the error
	 * check and Retry. Null until the first page starts.
	 */
	private String lastUrl;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save webView state
		if (webView != null) {
			// Saves back/forward history so onCreate can restore it when no navigation page is
			// requested.
			webView.saveState(outState);
		}
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html59598_activity_title);

		// Must exist before any CookieSyncManager.getInstance call in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new WebViewNavigationClient());
		WebSettings webWidgetSettings  = webView.getSettings();
		webWidgetSettings.setJavaScriptEnabled(true);
		webWidgetSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webWidgetSettings.setLightTouchEnabled(true);
		webWidgetSettings.setDatabaseEnabled(true);
		// Database storage goes under the app's own data directory, built from the package name.
		webWidgetSettings.setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webWidgetSettings.setDomStorageEnabled(true); // Enables LocalStorage
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // On API 21+ mixed content is allowed in compatibility mode and third-party cookies are
        // accepted for this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webWidgetSettings.setPluginState(WebSettings.PluginState.ON);
		}
		webWidgetSettings.setBuiltInZoomControls(zoomEnabled);
		webWidgetSettings.setDisplayZoomControls(false);
		webWidgetSettings.setSupportZoom(zoomEnabled);
		webWidgetSettings.setLoadWithOverviewMode(zoomEnabled);
		webWidgetSettings.setUseWideViewPort(zoomEnabled);
		// Downloads are offered to any app that views the URL with its MIME type; if none exists,
		// the URL is opened through IntentHelper instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					Html59598.this.startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		String navPage = "";
		Intent i = getIntent();
		if (i != null) {
			// Optional extra naming a page inside the bundled assets.
			navPage = i.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
		}
		if (navPage != null && !navPage.equals("")) {
			String filetoload = "file:///android_asset/" + "Html59598" + navPage;
			webView.loadUrl(filetoload);
		} else {
			// If we have a saved state, restore it
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				String mapsimagestr = getString(R.string.Html59598_webview_content);
				webView.loadUrl(mapsimagestr);
			}
		}
		LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, ad, AdUnits.CONTENT);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinf = getMenuInflater();
		menuinf.inflate(R.menu.webview_options_menu, menu);
		// Kept so page callbacks can expand or collapse it; if a page is already loading, its
		// loading state is applied now.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (loadingPage) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		// Loads the last started page rather than the current one, falling back to reload() before
		// any page has started; after a load error the view shows about:blank, but refresh loads
		// lastUrl.
		case R.id.refresh:
			if (webView != null) {
				if (lastUrl != null)
					webView.loadUrl(lastUrl);
				else
					webView.reload();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onDestroy() {
		// The null check covers a view already destroyed by onRenderProcessGone.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and only leaves the activity when there is
		// none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView by reflection, so the call is skipped where the method is absent;
		// cookie syncing stops until onResume.
		invokeWebViewNoArgMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewNoArgMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		// Only request code 1 with a pending prompt is handled here; everything else, including
		// code 1 with no stored callback, goes to the superclass.
		switch (requestCode) {
		case 1:
			if (geoCallback != null && geoOrigin != null) {
				boolean allowed = false;
				// Allowed only if the results are non-empty and every entry is granted: [GRANTED,
				// DENIED] denies, and an empty array, as from an interrupted request, denies too.
				if (grantResults.length > 0) {
					allowed = true;
					for (int v : grantResults)
						if (v != PackageManager.PERMISSION_GRANTED)
							allowed = false;
				}
				geoCallback.invoke(geoOrigin, allowed, false);
				// Cleared so a repeated result cannot answer the same prompt twice.
				geoCallback = null;
				geoOrigin = null;
				return;
			}

		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	int pendingIndex = -1;
	private int pendingState = -1;
}
