/*
 * Shows bundled HTML pages from the app's assets, or a configured start URL, in a WebView. A
 * WebViewClient decides for each navigation whether the WebView loads it or another app opens it,
 * and a WebChromeClient answers storage-quota and geolocation requests. The activity's lifecycle
 * methods pause and resume the WebView by reflection, start and stop cookie syncing, save and
 * restore its history, and destroy it. The inner clients share state with the activity: reloadUrl
 * for refresh and retry, isLoading and refreshItem for the loading indicator, isResumed to gate
 * dialogs, and the pending geolocation callback and origin. That callback and origin wait across a
 * runtime permission request with code 1.
 */
package com.solsarix.bible.luther;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Html59597 extends AndromoActivity {
	
	/**
	 * Shared by every instance; shouldShowAds asks it with the key "none".
	 */
	private static AndromoActivity.AdGate settingsHelper = new AndromoActivity.AdGate();
	WebView webView;
	MenuItem refreshItem;
	/**
	 * Last URL passed to onPageStarted other than about:blank. Refresh reloads it, and the retry
	 * dialog compares each failing URL against it.
	 */
	private String reloadUrl;
	/**
	 * Both are requested together under request code 1. onRequestPermissionsResult grants the page
	 * only if every returned entry is granted.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	int historyIndex = -1;

	private int pendingRequestCode = -1;

	/**
	 * Set true in onResume and false in onPause; showRetryDialogOnError shows its dialog only
	 * while this is true.
	 */
	private boolean isResumed;

	/**
	 * While false, sms and smsto links go to launchUriIntent. While true, those links fall through
	 * to the general external-open branch of handleUrlOverride.
	 */
	private boolean useIntentForSpecialSchemes = false;
	
	/**
	 * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu built
	 * mid-load still shows the loading state.
	 */
	private boolean isLoading = false;

	/**
	 * Gates both setGeolocationEnabled in onCreate and the prompt handling in ChromeWebViewClient;
	 * while false, every prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;

	/**
	 * Drives the zoom, overview-mode and wide-viewport settings in onCreate; the on-screen zoom
	 * buttons stay hidden either way.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Set when a prompt needs a runtime permission request, and cleared in
	 * onRequestPermissionsResult after it is answered.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;

	private String pendingGeoOrigin = null;

	final class ChromeWebViewClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
		WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the page's own estimate rather than exactly what it asked; for
			// example, an estimatedSize of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// The page is granted location only when both fine and coarse location are already
				// held; otherwise the callback is parked and answered later.
				if (ContextCompat.checkSelfPermission(Html59597.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(Html59597.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// When the system reports that a rationale should be shown, an explanation
					// dialog comes before the system request.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html59597.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html59597.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// This shows a dialog to the user explaining why your app needs the permission before showing
						// another permissions dialog
						String _string = getString(R.string.location_permission_request);
						// Shared by both buttons. OK starts the system request with code 1, while
						// Cancel denies the page without asking the system.
						DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html59597.this, locationPermissions, 1);
									break;

									case DialogInterface.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								}
							}
						};
						// Dismissing the dialog without pressing a button also denies, so the page
						// still receives an answer.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Html59597.this).setMessage(_string).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
					} else {
						ActivityCompat.requestPermissions(Html59597.this, locationPermissions, 1);
					}
				} else {
					// The third argument, false, tells WebView not to retain the decision for
					// later requests from this origin.
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Routes every navigation through handleUrlOverride, tracks whether a page is loading, and
	 * turns main-page failures into a blank page with a retry dialog.
	 */
	final class LinkWebViewClient extends WebViewClient {

		/**
		 * Last URL routed through handleUrlOverride or an intent launch. A later about:blank
		 * navigation replays it.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Collapsing the refresh action view ends the loading indicator that onPageStarted
			// expanded.
			isLoading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}

			// Flushes cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();
			// The error path loads about:blank; clearing history here empties the back list, so
			// Back leaves the activity instead of revisiting the failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			// The blank placeholder must not overwrite reloadUrl, or Retry and refresh would
			// reload the blank page.
			if (!url.equals("about:blank")) {
				reloadUrl = url;
			}
			isLoading = true;
			updateRefreshItem();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showRetryDialogOnError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();

			// This overload also reports failures of subresources; showRetryDialogOnError ignores
			// any whose URL differs from reloadUrl.
			showRetryDialogOnError(view, request.getUrl().toString());
		}

		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true tells the system the loss was handled. The dead WebView is destroyed
			// and the field is nulled, so later code guarded by webView != null skips it.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}

			// Return true to prevent crash.
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both overloads end in handleUrlOverride, so routing rules live in one place.
			return handleUrlOverride(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed; returning true stops the WebView from loading it.
			if (url != null && !url.equals("")) {
				Uri parsedUri = Uri.parse(url);
				return handleUrlOverride(view, parsedUri);
			} else {
				lastUrl = url;
				return true;
			}
		}

		/**
		 * Returns false and shows a toast when no activity can take the intent. The callers in
		 * handleUrlOverride still return true either way.
		 */
		private boolean launchUriIntent(Uri uri, String action) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, action);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private void showRetryDialogOnError(final WebView view, final String failingUrl) {
			// Only a failure of the URL last started triggers the blank page and the dialog; for
			// example, a failed image URL differs from reloadUrl and is ignored.
			if (reloadUrl != null && reloadUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");

				// While paused or finishing, only the blank page is loaded and no dialog is shown.
				if (isResumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Html59597.this);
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
		 * An errorMessageRes of 0 suppresses the toast when no activity can handle the intent.
		 */
		private boolean startActivityForUri(String action, Uri uri, int errorMessageRes) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageRes != 0) {
					Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Returns true when the app handled the URL itself and the WebView must not load it, and
		 * false to let the WebView load it. Checks run top to bottom: app links come first, then
		 * the special schemes, and only then the useIntentForSpecialSchemes branch.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriChecks.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html59597.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme) ) {
				startActivityForUri(Intent.ACTION_DIAL, IntentFactory.prepare(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!useIntentForSpecialSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUriIntent(IntentFactory.prepare(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (useIntentForSpecialSchemes) {
				Uri internalUri = null;
				String internalUrl = null;
				try {
					if (UriChecks.isInternal(uri)) {
						lastUrl = url;
						return false;
					}
					internalUri = IntentFactory.toExternalUri(uri);
					internalUrl = internalUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), internalUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(Html59597.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = internalUrl;
					return true;
				} catch (Exception e) {
					if (UriChecks.isInternal(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.describe(uri))), Toast.LENGTH_SHORT).show();
					} else if (internalUri != null){
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(internalUri)), Toast.LENGTH_SHORT).show();
						lastUrl = internalUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
					}
				}

				lastUrl = url;
				return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				// is loading internal pages?
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// should we redirect?
				Uri parsedUri = Uri.parse(lastUrl);

				boolean urlHasCustomScheme = false;
				if (parsedUri != null) {
					String lastScheme = parsedUri.getScheme();
					urlHasCustomScheme =	"andromo".equals(lastScheme) ||
											"tel".equals(lastScheme) ||
											"mailto".equals(lastScheme) ||
											"geo".equals(lastScheme) ||
											"market".equals(lastScheme) ||
											"vnd.youtube".equals(lastScheme) ||
											"sms".equals(lastScheme) ||
											"smsto".equals(lastScheme);
				}

				if (urlHasCustomScheme) {
					handleUrlOverride(view, parsedUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// Ordinary URLs are recorded and left for the WebView to load.
				lastUrl = url;
				return false;
			}
		}
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection. If there is no
	 * WebView, or the method is missing or throws, nothing happens.
	 */
	private void invokeWebViewMethod(final String methodName) {
		if (webView != null) {
			Method m;
			try {
				m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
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
		return getString(R.string.Html59597_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return settingsHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		// Adds the content-area banner after the base class has loaded its ads.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
	}

	/**
	 * Expanding the refresh item's action view shows the loading state; it is a no-op until the
	 * options menu exists.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html59597_activity_title);

		// The CookieSyncManager instance must exist before the getInstance() calls in
		// onPageFinished, onPause and onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView)this.findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeWebViewClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new Html59597.LinkWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Places WebView databases under the app's own data directory, named after its package.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) { webView.getSettings().setPluginState(WebSettings.PluginState.ON); }
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is handed to an app registered for its MIME type; if none exists, the URL is
		// opened through IntentHelper instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String dataPageName = "";

		Intent intent = getIntent();
		if (intent != null) {
			dataPageName = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
		}

		if (dataPageName != null && !dataPageName.equals("")) {
			String url = "file:///android_asset/Html59597" + dataPageName;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html59597_webview_content));
		}

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Stored so the page callbacks can expand and collapse it; until this runs, refreshItem is
		// null and those calls do nothing.
		this.refreshItem = menu.findItem(R.id.refresh);
		// A load that started before the menu existed would otherwise show no indicator.
		if (isLoading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// The WebView is destroyed and nulled before the base class tears down the activity.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView's history; only when there is nothing to go back to does
		// the activity handle the key.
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
					// Preferring reloadUrl over reload() means a refresh after an error reloads
					// the failed page rather than about:blank.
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
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		isResumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results with any other request code, or with no pending prompt, go to the base class.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean granted;
			// An empty result array, as when the request is interrupted, counts as a denial.
			if (grantResults.length > 0) {
				granted = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
					}
				}
			} else {
				granted = false;
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			// Clearing both fields afterwards keeps a stale callback from being answered again.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		isResumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// The saved back/forward list is restored in onCreate only when no navigation extra is
			// given.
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
}
