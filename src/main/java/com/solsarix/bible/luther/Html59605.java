/*
 * Hosts a WebView that shows bundled HTML pages from the app's assets or a configured start URL,
 * with JavaScript, DOM storage, cookies and zoom switched on. PageWebViewClient sends each
 * navigation through handleUrl, which hands phone, message, mail, map, store and video links to
 * other apps (and any non-internal link when openExternally is set) and otherwise lets the WebView
 * load it. Page start and finish toggle the shared loading flag and the refresh action view and
 * record reloadUrl, which the refresh menu, the error check and the retry dialog all reuse.
 * PageChromeClient and onRequestPermissionsResult share the pending geolocation callback and
 * origin across a runtime permission request. Lifecycle callbacks forward pause and resume to the
 * WebView, start and stop cookie syncing, and track whether the connection dialog may be shown.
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

import java.lang.reflect.InvocationTargetException;

public class Html59605 extends AndromoActivity {
	WebView webView;
	int index = -1;
	private int pendingCode = -1;
	/**
	 * When true, handleUrl sends every link that UriChecks does not report as internal to an
	 * outside app, and sms links skip startExternalIntent and take that same path.
	 */
	private boolean openExternally = false;
	/**
	 * Set when a page starts and cleared when it finishes; onCreateOptionsMenu reads it so a menu
	 * built mid-load still shows the refresh item expanded.
	 */
	private boolean loading = false;
	MenuItem refreshItem;
	/**
	 * Gates both WebView geolocation in onCreate and the permission prompt; while it is false
	 * every origin is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives five zoom and viewport settings in onCreate together, so one flag switches pinch zoom
	 * and overview layout on or off.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Held from the geolocation prompt until the user answers; onRequestPermissionsResult invokes
	 * it and then clears it together with pendingGeoOrigin.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Both permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * URL of the last page that started loading, other than about:blank; stays null until the
	 * first page starts.
	 */
	private String reloadUrl;

	/**
	 * Calls a public no-argument WebView method by name through reflection; a missing method, an
	 * access failure or an exception thrown inside the call is swallowed, and nothing happens once
	 * webView has been nulled by onDestroy or a lost render process.
	 */
	private void callWebViewMethod(String methodName) {
		if(webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
				// ignored
			} catch (IllegalAccessException e) {
				// ignored
			} catch (InvocationTargetException e) {
				// ignored
			}
		}
	}

	/**
	 * Static, so every instance of this activity consults the same gate.
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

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
		return getString(R.string.Html59605_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adGate.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		// The banner goes into contentAdLayout after the base class's own ad loading; onCreate
		// loads the same banner unit into the same layout.
		super.loadAds();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout, AdUnits.CONTENT);
	}

    /*
      Tracks whether the activity is resumed; the connection dialog
      is only shown while it is.
     */
	private boolean resumed;

	/**
	 * Expands the refresh item's action view to signal a load in progress, and onPageFinished
	 * collapses it; before the menu exists refreshItem is null, which is why onCreateOptionsMenu
	 * repeats the call while loading is set.
	 */
	protected final void updateRefreshMenu() {
		if(refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActivityTitle(R.string.Html59605_activity_title);

		// Cookie syncing for older WebView engines
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name, so it points into this app's own data
		// directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName()
				+ "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		CookieManager.getInstance().setAcceptCookie(true);
		// noinspection deprecation
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		// Mixed content and third-party cookie settings exist only from Lollipop on, so older
		// devices keep the WebView defaults.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView,
					true);
		}
		if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Hiding the on-screen buttons keeps pinch zoom when zoomEnabled is true.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to any app that views the URL with the reported MIME type; when
		// none is installed, IntentHelper.openUrl gets the plain URL instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimeType,
					long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		//
		// Find which page to load
		//
		String initialUrl = "";
		Intent callingIntent = getIntent();
		if (callingIntent != null) {
			// A missing extra yields null here, which the null check below treats like an empty
			// string.
			initialUrl = callingIntent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
		}
		if (initialUrl != null && !initialUrl.equals("")) {
			initialUrl = "file:///android_asset/Html59605" + initialUrl;
			webView.loadUrl(initialUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html59605_webview_content));
		}

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout, AdUnits.CONTENT);
	}

	final class PageWebViewClient extends WebViewClient {
		/**
		 * Last URL handled or handed off; an about:blank navigation uses it to re-dispatch or
		 * reload the previous target.
		 */
		String currentUrl = "";
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the load started in onPageStarted and pushes cookies to storage; about:blank is
			// what handleLoadError loads after a failure, and clearing history there stops the
			// back key from walking through earlier pages, so onKeyDown falls through to the
			// activity.
			loading = false;
			if(refreshItem != null){
				MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			if(url.equals("about:blank") ) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap bitmap) {
			// about:blank is skipped so refresh and the retry button keep pointing at the real
			// page rather than the blank one loaded after an error.
			if (!url.equals("about:blank")) {
				reloadUrl = url;
			}
			loading = true;
			updateRefreshMenu();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Newer WebViews call this variant; both overloads end in handleUrl, so the routing
			// rules live in one place.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is stored and consumed with true, so the WebView loads nothing.
			if(url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			} else {
				currentUrl = url;
			}
			return true;
		}

		/**
		 * currentUrl takes the target before the attempt; any exception shows the toast unless the
		 * id is 0. The callers ignore the result and return true either way.
		 */
		private boolean startActionIntent(String action, Uri target, int toastMessageId) {
			currentUrl = target.toString();
			try {
				Intent intent = new Intent(action, target);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if(toastMessageId != 0)
					Toast.makeText(getApplicationContext(), toastMessageId, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private boolean handleUrl(WebView view, Uri uri) {

			// Checks run in order: app links first, then each special scheme, then the
			// openExternally branch, then about:blank. Returning true means the WebView does not
			// load the URL itself.
			String scheme = uri.getScheme();
			String urlString = uri.toString();
			
			if (UriChecks.isAppLink(uri) == true) {
				if (!IntentHelper.openAppLink(Html59605.this, uri)) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url,
									UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
				}
				currentUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call.
				startActionIntent(Intent.ACTION_DIAL,
						IntentFactory.prepare(UriChecks.toDialUri(uri), 5432),
						R.string.dialer_not_available);
				return true;
			} else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme) ) ){
				startExternalIntent(IntentFactory.prepare(uri, 5432), scheme);
				return true;
			} else if("mailto".equals(scheme)) {
				startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)){
				startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			} else if (openExternally) {
				Uri intentUri = null;
				String intentUrl = null;
				try {

					// Internal URLs stay in the WebView even when openExternally is set.
					if(UriChecks.isInternal(uri)) {
						currentUrl = urlString;
						return false;
					} else {
						intentUri = IntentFactory.toExternalUri(uri);
						intentUrl = intentUri.toString();
					}

					try {
						IntentHelper.openUrl(view.getContext(), intentUrl);
					} catch(ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					currentUrl = intentUrl;
					return true;
				} catch(Exception e) {
					if(UriChecks.isInternal(uri)) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriChecks.shorten(UriChecks.describe(uri))), Toast.LENGTH_SHORT).show();
					} else if (intentUri != null) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriChecks.describe(intentUri)), Toast.LENGTH_SHORT).show();
						currentUrl = intentUrl;
						return true;
					} else {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriChecks.describe(uri)), Toast.LENGTH_SHORT)
								.show();
					}
					currentUrl = urlString;
					return true;
				}
			}

			// The internal WebKit asset URL is left to the WebView
			if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			}

			// A navigation to about:blank replays currentUrl. If it was a market: link, lastScheme
			// is "market" and handleUrl dispatches the store intent again; any other scheme is
			// reloaded in the WebView.
			if ("about:blank".equalsIgnoreCase(urlString) ){
					Uri lastUri = Uri.parse(currentUrl);
					if(lastUri != null){
						String lastScheme = lastUri.getScheme();
						boolean isSpecialScheme = "andromo".equals(lastScheme) ||
								"tel".equals(lastScheme) ||
								"mailto".equals(lastScheme) ||
								"geo".equals(lastScheme) ||
								"market".equals(lastScheme) ||
								"vnd.youtube".equals(lastScheme) ||
								"sms".equals(lastScheme) ||
								"smsto".equals(lastScheme);

						if(isSpecialScheme){
							handleUrl(view, lastUri);
						} else {
							view.loadUrl(currentUrl);
						}
						return true;
					} else {
						view.loadUrl(currentUrl);
						return true;
					}
			} else {
				// Ordinary URLs are recorded and returned as false so the WebView loads them
				// itself.
				currentUrl = urlString;
				return false;
			}
		}

		/**
		 * createIntent runs inside the try, so a failure building the intent also ends in
		 * the toast.
		 */
		private boolean startExternalIntent(Uri target, String scheme) {
			// Setting currentUrl first means a later about:blank navigation re-dispatches the sms
			// link even when no app accepted it.
			currentUrl = target.toString();
			try {
				Intent intent = IntentHelper.createIntent(target, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Only a failure of the page in reloadUrl counts; failed subresources with other URLs are
		 * ignored. Because onPageStarted never stores about:blank, reloadUrl still names the
		 * failed page, so Retry reloads it. The dialog is skipped while paused or finishing,
		 * leaving only the blank page.
		 */
		private void handleLoadError(final WebView view, String failedUrl) {
			if (reloadUrl != null && reloadUrl.equals(failedUrl)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
							Html59605.this);
					dialogBuilder.setTitle("No Internet connection");
					dialogBuilder.setMessage("Please check your connection and try again.");
					dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (reloadUrl != null) {
								view.loadUrl(reloadUrl);
							}
						}
					});
					dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialogBuilder.create().show();
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
									String failingUrl) {
			// Both error callbacks funnel into handleLoadError with the failing URL as a string,
			// so the two API levels behave alike.
			handleLoadError(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true reports the crash as handled, so the app process is not killed; the
			// nulled field is what the null checks in onKeyDown, refresh, saving state and
			// callWebViewMethod rely on afterwards.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

	};
	
	final class PageChromeClient extends WebChromeClient{

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size each time the quota is exceeded; an estimate of 5 MB
			// yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// When both location permissions are already held, the origin is allowed with retain
			// false, so the WebView asks again on the next request instead of remembering the
			// answer.
			if(geolocationEnabled) {
				// check the geolocation permission in latest android
				if (ContextCompat.checkSelfPermission(Html59605.this, Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html59605.this, Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					// we are on:
					// - No need to explicitly request permission
					callback.invoke(origin, true, false);
				} else {
					// Permissions are missing: keep the request until the user answers
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// The rationale dialog appears only when Android says one should be shown; OK
					// then asks for the permissions, while Cancel or dismissing the dialog denies
					// the pending origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html59605.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html59605.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// we are on:
										// - Android M+
										// - User has previously denied the permission and needs to be shown rational
										ActivityCompat.requestPermissions(Html59605.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						}
								;
						DialogInterface.OnCancelListener oc = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						}
								;
						new AlertDialog.Builder(Html59605.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, ocl).setNegativeButton(android.R.string.cancel, ocl).setOnCancelListener(oc).create().show();
					} else {
						// we are on:
						// - Android M+
						// - User has never been asked for the permission
						// - User has denied permission with the 'never ask again' flag set
						ActivityCompat.requestPermissions(Html59605.this, locationPermissions, 1);
					}
				}
			} else {
				//Not Permission Allowed
				callback.invoke(origin,false, false);
			}
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Access is granted only if every result is PERMISSION_GRANTED; an empty array, as when
		// the request was interrupted, counts as a denial. The pending fields are cleared so a
		// later result with code 1 falls through to the base class.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean accessGranted = false;
			if (grantResults.length > 0) {
				accessGranted = true;
				for (int r : grantResults) {
					if (r != PackageManager.PERMISSION_GRANTED) {
						accessGranted = false;
						break;
					}
				}
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, accessGranted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back first walks the WebView's history; only when there is nothing to go back to, or the
		// WebView is gone, does the activity handle the key.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& webView != null
				&& webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The reference is kept so page callbacks can expand and collapse the refresh action view.
		refreshItem = menu.findItem(R.id.refresh);
		if(loading)
			updateRefreshMenu();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.refresh:
			if (webView != null) {
				// reloadUrl is preferred because after an error the current page is the blank one;
				// reload() is used only when no page has started yet.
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
		// Clearing resumed here keeps handleLoadError from showing its dialog while the activity
		// is not in the foreground.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onDestroy() {
		// The WebView is destroyed before the base class tears down and is nulled so no later
		// callback uses it.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved history is restored in onCreate only when the intent carries no
		// navigation-page extra.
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
}
