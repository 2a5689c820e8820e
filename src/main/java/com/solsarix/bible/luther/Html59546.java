/*
 * Hosts a WebView that shows bundled asset pages or a configured home page, and sends links with
 * special schemes (app links, tel, sms, mailto, geo, market, vnd.youtube) to other apps through
 * intents. PageWebViewClient records each non-blank page start in failedUrl; on a load error for
 * that URL it blanks the view and, while resumed, offers a retry dialog. The refresh menu item
 * also reloads failedUrl. WebChromeClientImpl answers page geolocation prompts and may park the
 * callback in pendingGeoCallback/pendingGeoOrigin until onRequestPermissionsResult answers request
 * code 1. Lifecycle methods pass pause and resume to the WebView by reflection, toggle cookie
 * sync, and save or restore WebView state.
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

public class Html59546 extends AndromoActivity {
	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches to answer the pending geolocation prompt.
	 */
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Answers storage-quota and geolocation requests coming from page scripts.
	 */
	final class WebChromeClientImpl extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(final String url, String database, long quota, long docEstimateSize, long currentTotalSize, final WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size and ignores the current quota, so a 1 MB estimate
			// yields a 2 MB quota.
			quotaUpdater.updateQuota(docEstimateSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback geoCallback) {
			// geolocationEnabled is private, starts false and is only read in this class, so every
			// prompt is denied here. The last argument false means the decision is not retained
			// for the origin.
			if (!geolocationEnabled) {
				//Do not allow geolocation
				geoCallback.invoke(origin, false, false);
				return;
			}

			//Check runtime permissions
			if (ContextCompat.checkSelfPermission(Html59546.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Html59546.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

				//Allow geolocation without asking
				geoCallback.invoke(origin, true, false);
				return;
			}

			//Have the user grant location permission

			pendingGeoCallback = geoCallback;
			// Kept so that the dialog listeners or onRequestPermissionsResult can answer later. A
			// newer prompt overwrites an older pending one.
			pendingGeoOrigin = origin;

			//Check whether we should show the user a rationale
			if (!ActivityCompat.shouldShowRequestPermissionRationale(Html59546.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
					!ActivityCompat.shouldShowRequestPermissionRationale(Html59546.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				//Request the permission
				ActivityCompat.requestPermissions(Html59546.this, locationPermissions, 1);
				return;
			}

			//Show reason for requiring permission
			String reasonText = getString(R.string.location_permission_request);
			// One listener serves both buttons: OK requests the permissions, Cancel denies the
			// pending origin.
			DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							//Request the permission
							ActivityCompat.requestPermissions(Html59546.this, locationPermissions, 1);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							//Do not allow geolocation
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							break;
					}
				}
			};
			// Dismissing the dialog with back or an outside tap counts as a denial.
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					//Do not allow geolocation
					pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
				}
			};

			new AlertDialog.Builder(Html59546.this)
				.setMessage(reasonText)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
		}
	}

	//Implementation of WebViewClient
	@SuppressWarnings("deprecation")
	final class PageWebViewClient extends WebViewClient {
		/**
		 * Last URL that was handled or loaded. When the view is asked to go to about:blank,
		 * handleUrl replays it. Starts empty.
		 */
		String lastUrl = "";

		/**
		 * Acts only when the failing URL equals the page recorded in onPageStarted, so errors for
		 * other requests, such as a failed image, are ignored. Loading about:blank hides the error
		 * page, and onPageStarted does not record blank, so failedUrl still holds the target for
		 * Retry and refresh. The dialog is skipped when the activity is paused or finishing.
		 */
		private void showConnectionError(final WebView view, String url) {
			if (failedUrl == null || !failedUrl.equals(url)) return;
			view.loadUrl("about:blank");

			if (!resumed || isFinishing()) return;
			AlertDialog.Builder builder = new AlertDialog.Builder(Html59546.this);
			builder.setTitle("No Internet connection");
			builder.setMessage("Please check your connection and try again.");

			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (failedUrl != null) view.loadUrl(failedUrl);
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

		/**
		 * Records lastUrl before trying, so an about:blank replay repeats this link. Any exception
		 * from building or starting the intent shows a toast and returns false.
		 */
		private boolean startExternalActivity(Uri uri, String scheme) {
			lastUrl = uri.toString();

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
		 * Builds a plain intent from the action and URI. Passing 0 as the toast id suppresses the
		 * failure message.
		 */
		private boolean startIntentWithFallback(String intentAction, Uri uri, int failureToastTexId) {
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(intentAction, uri);

				startActivity(intent);
				return true;
			} catch (Exception e) {
				//Ignore
			}

			if (failureToastTexId != 0) {
				Toast.makeText(getApplicationContext(), failureToastTexId, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Returns true when the URL was dealt with here, so the WebView must not load it, and
		 * false to let the WebView load it. The order of checks matters: app links win over
		 * schemes. sms/smsto are handled here only when openExternally is false; otherwise they
		 * fall into the openExternally branch.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriString = uri.toString();

			if (UriChecks.isAppLink(uri)) {
				boolean success = IntentHelper.openAppLink(Html59546.this, uri);
				if (!success) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
			} else if ("tel".equals(scheme)) {
				//Open default dialer with the given number
				startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepare(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
			} else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startExternalActivity(IntentFactory.prepare(uri, 5432), scheme);
			} else if ("mailto".equals(scheme)) {
				//Open default email client with prepopulated info
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
			} else if (openExternally) {
				if (UriChecks.isInternal(uri)) {
					//We should load this URL directly
					lastUrl = uriString;
					return false;
				}

				Uri intentUri = null;
				try {
					intentUri = IntentFactory.toExternalUri(uri);
					String url = intentUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), url);
					} catch (ActivityNotFoundException anf) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
				} catch (Exception e) {
					if (UriChecks.isInternal(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.describe(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
					} else if (intentUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(intentUri)), Toast.LENGTH_SHORT).show();
						lastUrl = intentUri.toString();
					} else {
						//Failed to launch this intent
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
					}
				}
			} else {
				//We should load this URL directly
				if("file:///android_asset/webkit/".equals(uriString)) {
					return false;
				} else if("about:blank".equalsIgnoreCase(uriString)) {
					boolean redirectExternally = false;

					//Handle the previous URL again if it used one of the schemes handled above, otherwise reload it
					Uri lastUri = Uri.parse(lastUrl);

					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						redirectExternally = "andromo".equals(lastScheme) ||
								"tel".equals(lastScheme) ||
								"mailto".equals(lastScheme) ||
								"geo".equals(lastScheme) ||
								"market".equals(lastScheme) ||
								"vnd.youtube".equals(lastScheme) ||
								"sms".equals(lastScheme) ||
								"smsto".equals(lastScheme);
					}

					if (redirectExternally) {
						handleUrl(view, lastUri);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				}

				// Any other URL is remembered and left to the WebView.
				lastUrl = uriString;
				return false;
			}

			//This URL was handled somehow
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(final WebView view, String url) {
		}

		@Override
		public void onPageStarted(final WebView view, String url, Bitmap favicon) {
			// Blank is excluded so the URL that failed, rather than the error placeholder, stays
			// the retry target.
			if (!url.equals("about:blank")) {
				failedUrl = url;
			}
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {
			// A null or empty URL is consumed without navigating.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * The request-based overload, API 24 and up, shares the same routing as the string
		 * overload.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public void onPageFinished(final WebView view, String url) {
			// Clearing pageLoading and collapsing the action view ends the spinner started in
			// onPageStarted. Cookies are then flushed to storage.
			pageLoading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}

			CookieSyncManager.getInstance().sync();

			// Clearing history on the blank page stops the back key from stepping into entries
			// from before the error.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		/**
		 * Both error overloads funnel into showConnectionError; the newer one takes the URL from
		 * the request.
		 */
		@Override
		public void onReceivedError(final WebView view, final int errorCode, String description, final String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
			error.getErrorCode();

			showConnectionError(view, request.getUrl().toString());
		}

		/**
		 * Returning true tells the system the app handled the lost renderer, so the app process is
		 * not killed. Callers elsewhere check webView for null after this.
		 */
		@Override
		public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}

			return true;
		}
	}

	private int pendingErrorCode = -1;
	private boolean openExternally = false;
	private boolean pageLoading = false;
	/**
	 * With false, the chrome client denies all geolocation and onCreate leaves WebView geolocation
	 * off.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives all four zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;
    /**
     * Shared across instances; shouldShowAds asks it with the key "none".
     */
    private static AndromoActivity.AdGate licenseHelper = new AndromoActivity.AdGate();

	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	MenuItem refreshItem;
	WebView webView;
	int lastErrorCode = -1;
	/**
	 * URL of the last non-blank page start. It is reused by Retry, the refresh item and the error
	 * check.
	 */
	private String failedUrl;
	/**
	 * True between onResume and onPause; the error dialog is shown only while it is set.
	 */
	private boolean resumed;

	/**
	 * Looks up a public no-argument WebView method by name and invokes it. It does nothing when
	 * the view is gone and ignores any reflection failure.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView == null) {
			return;
		}
		try {
			WebView.class.getMethod(name).invoke(webView);
		} catch (NoSuchMethodException e) {
			//Ignore
		} catch (IllegalAccessException e) {
			//Ignore
		} catch (InvocationTargetException e) {
			//Ignore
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
		return getString(R.string.Html59546_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return licenseHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		// onCreate also loads this banner directly, so it does not depend on loadAds being called.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
	}

	/**
	 * Before the menu exists, refreshItem is null; onCreateOptionsMenu then starts the animation
	 * from pageLoading.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html59546_activity_title);

		// Must run before the getInstance calls in onResume, onPause and onPageFinished.
		CookieSyncManager.createInstance(this);

		//Use standard layout
		webView = (WebView) findViewById(R.id.webView1);

		//Setup chrome client
		webView.setWebChromeClient(new WebChromeClientImpl());

		//Enable geolocation if required
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		//Setup web client
		webView.setWebViewClient(new PageWebViewClient());

		//JavaScript
		webView.getSettings().setJavaScriptEnabled(true);

		//Allow JavaScript to open windows automatically
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);

		//Database
		webView.getSettings().setDatabaseEnabled(true);

		// Database files go under the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		//Enable DOM storage
		webView.getSettings().setDomStorageEnabled(true);

		//Enable cookies
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);

		//Allow mixed content on https sites if possible
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		//Enable Android plugins if available
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		//Set zoom options
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// On-screen zoom buttons stay hidden even when pinch zoom is on.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		//Setup download listener
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException anf) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String initialUrl = "";

		//Process intent, if any
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra yields null when the extra is absent, which the check below covers.
			initialUrl = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
		}

		if (initialUrl != null && !"".equals(initialUrl)) {
			//Page inside the assets directory
			initialUrl = "file:///android_asset/Html59546" + initialUrl;
			webView.loadUrl(initialUrl);
		} else if (savedInstanceState != null) {
			//Restore previously saved state
			webView.restoreState(savedInstanceState);
		} else {
			//Load home page
			String url = getString(R.string.Html59546_webview_content);
			webView.loadUrl(url);
		}

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// A page may have started loading before the menu existed, so the spinner is started here
		// if a load is still in progress.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			// The view is destroyed before super.onDestroy, and the field is nulled so later
			// callbacks skip it.
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//Go back in webview history if possible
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
					// After an error failedUrl still names the failing page, so refresh retries it
					// instead of reloading the blank placeholder.
					if (failedUrl != null) {
						webView.loadUrl(failedUrl);
					} else {
						webView.reload();
					}
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pauses the WebView, stops cookie syncing and marks the activity as not resumed, which
		// suppresses error dialogs.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				//Location permission
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					//Granted only if every requested permission was granted
					boolean locationPermissionGranted = false;
					if (grantResults.length > 0) {
						locationPermissionGranted = true;
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								locationPermissionGranted = false;
								break;
							}
						}
					}

					pendingGeoCallback.invoke(pendingGeoOrigin, locationPermissionGranted, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Mirrors onPause: resumes the WebView, restarts cookie syncing and allows error dialogs
		// again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		//Save state of webView activity
		if (webView != null) {
			// The saved state is restored in onCreate only when no navigation extra is present.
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
