/*
 * Shows HTML pages bundled in the app's assets in a WebView inside an ad-supported activity.
 * onCreate sets up the WebView, then loads a page named in the launching intent, restores saved
 * state, or loads a default content URL, in that order. Two inner clients are attached: the chrome
 * client answers database-quota and geolocation prompts, and the view client sends each navigation
 * through handleUrlLoad, which hands phone, message, mail, map, store and video links to outside
 * apps. The page callbacks share the loading flag, reloadUrl and the refresh menu item to drive a
 * spinner and the refresh action. A location prompt parks its WebView callback in two fields until
 * onRequestPermissionsResult answers it under request code 1.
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
import java.lang.reflect.Method;

public class HtmlArchiveActivity2 extends AndromoActivity {

	/**
	 * Both permissions are always requested together under request code 1, the code
	 * onRequestPermissionsResult matches on.
	 */
	private static String[] LOCATION_PERMISSIONS = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Static, so every instance of this activity shares one gate; shouldShowAds asks it with the
	 * key "none".
	 */
	private static AndromoActivity.AdGate appGate = new AndromoActivity.AdGate();
	WebView webView;
	MenuItem refreshItem;
	int loadState = -1;
	private int pendingRequestId = -1;
	/**
	 * When false, sms and smsto links go to launchExternalIntent and other URLs load in the
	 * WebView; when true, every URL that is not internal is sent out of the WebView.
	 */
	private boolean customSchemeHandling = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built in mid-load still shows the spinner.
	 */
	private boolean loading = false;
	/**
	 * When false, onCreate leaves WebView geolocation off and the chrome client denies every
	 * location prompt at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch for five zoom and viewport settings in onCreate, so they always agree.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's location callback and origin from the permission request until the
	 * result arrives; both must be non-null for onRequestPermissionsResult to handle it.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;
	/**
	 * The last URL whose load started, other than about:blank; refresh and the error dialog's
	 * Retry load it, and only a failure of this URL brings up the error dialog.
	 */
	private String reloadUrl;
	/**
	 * True between onResume and onPause; showConnectionError shows no dialog while it is false.
	 */
	private boolean resumed;

	/**
	 * Calls a no-argument WebView method such as onResume or onPause by reflection
	 */
	private void callWebViewMethod(String methodName) {
		// The method is looked up by name at run time, so it is skipped quietly when the running
		// WebView lacks it; any exception it throws is also swallowed. A destroyed WebView is null
		// and is skipped.
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
				// ignore
			} catch (IllegalAccessException e) {
				// ignore
			} catch (InvocationTargetException e) {
				// ignore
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
		return getString(R.string.Html59573_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return appGate.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		// onCreate places the same content banner into contentAdLayout as well.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html59573_activity_title);

		// CookieSyncManager.getInstance, used in onPause, onResume and onPageFinished, throws
		// unless createInstance has run first.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ArchiveWebChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new ArchiveWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name, e.g. package "a.b" gives "/data/data/a.b/databases/".
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);

		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance();
		CookieManager.setAcceptFileSchemeCookies(true);
		// Mixed-content mode and third-party cookies exist only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays, but the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// The WebView does not download files itself; the URL and MIME type go to a viewer app,
		// and when none matches, IntentHelper.openUrl is tried instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String uri, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(uri), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					IntentHelper.openUrl(webView.getContext(), uri);
				}
			}
		});

		String url = "";
		Intent i = getIntent();
		if (i != null) {
			url = i.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
		}
		if ((url != null) && (!url.equals(""))) {
			url = "file:///android_asset/Html59573" + url;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			// Used only when no page extra was given; this reads the history that
			// onSaveInstanceState wrote.
			webView.restoreState(savedInstanceState);
		} else {
			url = getString(R.string.Html59573_webview_content);
			webView.loadUrl(url);
		}

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so the page callbacks can expand or collapse its action view as the spinner.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			showRefreshSpinner();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			// Nulling the field makes later calls such as callWebViewMethod, onKeyDown and
			// onSaveInstanceState skip the destroyed view.
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back steps through WebView history first; only when there is no history left does the
		// activity handle the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			if (webView != null) {
				// loadUrl(reloadUrl) is preferred over reload because after an error the view
				// shows about:blank, which onPageStarted never stores, so reload would only reload
				// the blank page.
				if (reloadUrl != null) {
					this.webView.loadUrl(reloadUrl);
				} else {
					this.webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@TargetApi(23)
	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Any other code, or a result with no pending callback, goes to the superclass.
		if ((requestCode == 1) && (pendingLocationCallback != null) && (pendingLocationOrigin != null)) {
			// check the permission request response
			boolean granted = false;
			// Granted only if every result is granted; an empty array counts as denied. Example:
			// [GRANTED, DENIED] gives false.
			if (grantResults.length > 0) {
				for (int grantResult : grantResults) {
					if (grantResult == PackageManager.PERMISSION_GRANTED) {
						granted = true;
					} else {
						granted = false;
						break;
					}
				}
			}

			// notify the waiting callback
			pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
			// The callback was answered with retain false, so the page asks again next time;
			// clearing both fields keeps a later result from reaching a stale callback.
			pendingLocationCallback = null;
			pendingLocationOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the WebView's back and forward list into the bundle for restoreState in onCreate.
		super.onSaveInstanceState(outState);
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

	protected final void showRefreshSpinner() {
		// refreshItem is null until the options menu exists; onCreateOptionsMenu shows the spinner
		// then if loading is still true.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Answers the WebView's browser-side prompts. A database quota request is granted at twice the
	 * estimated size. A location prompt is denied at once when geolocationEnabled is false and
	 * granted at once when both location permissions are held. Otherwise the callback and origin
	 * are stored in the activity's fields, and the permissions are requested, after an explanatory
	 * dialog when the system asks for a rationale.
	 */
	final class ArchiveWebChromeClient extends WebChromeClient {

		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Ignores the current quota: an estimate of 1 MB gives a 2 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			@SuppressLint("NewApi")
			String fineLocationPermission = Manifest.permission.ACCESS_FINE_LOCATION;
			@SuppressLint("NewApi")
			String coarseLocationPermission = Manifest.permission.ACCESS_COARSE_LOCATION;

			// check the permission
			if ((android.support.v4.content.ContextCompat.checkSelfPermission(HtmlArchiveActivity2.this, fineLocationPermission) != PackageManager.PERMISSION_GRANTED) || (android.support.v4.content.ContextCompat.checkSelfPermission(HtmlArchiveActivity2.this, coarseLocationPermission) != PackageManager.PERMISSION_GRANTED)) {
				// Either permission missing triggers a request; a newer prompt overwrites a
				// callback still pending.
				pendingLocationCallback = callback;
				pendingLocationOrigin = origin;

				// The explanation dialog is shown only when the system wants a rationale for at
				// least one of the two permissions.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(HtmlArchiveActivity2.this, fineLocationPermission) && !ActivityCompat.shouldShowRequestPermissionRationale(HtmlArchiveActivity2.this, coarseLocationPermission)) {
					// no rationale needs to be shown, so request directly
					ActivityCompat.requestPermissions(HtmlArchiveActivity2.this, LOCATION_PERMISSIONS, 1);
				} else {
					String msg = getString(R.string.location_permission_request);
					// OK starts the permission request; Cancel, and cancelling the dialog by other
					// means, deny the page without a request.
					DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(HtmlArchiveActivity2.this, LOCATION_PERMISSIONS, 1);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
								break;
							}
						}
					};
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
						}
					};
					android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(HtmlArchiveActivity2.this);
					alert.setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
				}

				// Returns so the callback is not also answered as granted below.
				return;
			}

			// permissions already granted
			callback.invoke(origin, true, false);
		}

	}

	/**
	 * Decides for each navigation whether the WebView loads it or an outside app gets it, and
	 * tracks the page state used for refresh and errors. lastUrl records the last URL handled so
	 * that a later jump to about:blank can be replayed. Page start and finish drive the refresh
	 * spinner and reloadUrl, and load errors for reloadUrl blank the view and offer a retry
	 * dialog.
	 */
	final class ArchiveWebViewClient extends WebViewClient {
		String lastUrl = "";

		private void showConnectionError(final WebView view, String failingUrl) {
			// Failures of other URLs, such as page resources, are ignored; the view is blanked so
			// the WebView's error page is not shown.
			if ((reloadUrl != null) && (reloadUrl.equals(failingUrl))) {
				view.loadUrl("about:blank");
				android.support.v7.app.AlertDialog.Builder builder;
				// When no dialog can be shown, the blank page stays and the refresh item can still
				// load reloadUrl.
				if (resumed && !isFinishing()) {

					builder = new android.support.v7.app.AlertDialog.Builder(HtmlArchiveActivity2.this);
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
		
		private boolean launchExternalIntent(Uri uri, String scheme) {
			// lastUrl is set before the launch so the about:blank recovery in handleUrlLoad can
			// find it; a failure shows a toast and returns false, which callers ignore.
			this.lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		private boolean launchIntent(String action, Uri uri, int failToLaunchMessageId) {
			// Same pattern as launchExternalIntent; a message id of 0 suppresses the toast.
			this.lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (failToLaunchMessageId != 0) {
					Toast.makeText(getApplicationContext(), failToLaunchMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		
		/**
		 * Returns true when the WebView must not load the URL and false to let it load. Checks run
		 * in order: app links, fixed schemes, the customSchemeHandling branch, the asset webkit
		 * path, then the about:blank recovery.
		 */
		private boolean handleUrlLoad(final WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriString = uri.toString();

			// App links are always consumed, even when opening fails.
			if (UriChecks.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(HtmlArchiveActivity2.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
				}
				this.lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				launchIntent(Intent.ACTION_DIAL, IntentFactory.prepare(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if ((!customSchemeHandling) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalIntent(IntentFactory.prepare(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (customSchemeHandling) {
				// open every other link outside the WebView
				Uri actionUri = null;
				String actionUrl = null;
				try {
					// Internal URLs still load in the WebView; anything else is converted and
					// opened outside it.
					if (UriChecks.isInternal(uri)) {
						lastUrl = uriString;
						return false;
					}

					actionUri = IntentFactory.toExternalUri(uri);
					actionUrl = actionUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), actionUrl);
					} catch (ActivityNotFoundException anf) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = actionUrl;
					return true;
				} catch (Exception e) {
					if (UriChecks.isInternal(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.describe(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
					} else {
						if (actionUri != null) {
							// show a toast, but return true to keep the URL from
							// being loaded in the WebView
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(actionUri)), Toast.LENGTH_SHORT).show();
							lastUrl = actionUrl;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
							lastUrl = uriString;
						}
					}
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(uriString)) {
				return false;
			} else {
				// this code checks for a blank url, and then replaces it with the last url after being redirected to an external application
				if ("about:blank".equalsIgnoreCase(uriString)) {
					// After an outside app was launched, a jump to about:blank replays lastUrl: a
					// listed scheme goes through handleUrlLoad again, e.g. "geo:0,0" relaunches
					// the map intent; any other URL is loaded back into the view.
					Uri lastUri = Uri.parse(lastUrl);
					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						if (("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme))) {
							handleUrlLoad(view, lastUri);
						} else {
							view.loadUrl(lastUrl);
						}
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				} else {
					// Ordinary URLs are remembered and left to the WebView.
					lastUrl = uriString;
					return false;
				}
			}
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			// The error path loads about:blank; clearing history once it finishes stops the back
			// key from stepping through that placeholder.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so refresh and Retry keep targeting the real page.
			if (!url.equals("about:blank")) {
				reloadUrl = url;
			}
			loading = true;
			showRefreshSpinner();
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Older error callback, used before API 23; it passes only the failing URL on.
			showConnectionError(view, failingUrl);
		}

		@TargetApi(24)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			Uri failingUri = request.getUrl();
			String failingUrl = failingUri.toString();
			showConnectionError(view, failingUrl);
		}

		@TargetApi(26)
		@Override
		public final boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
			// destroy the WebView whose render process is gone
			if (webView != null) {
				webView.destroy();
				webView = null;
			}

			return true;
		}

		@TargetApi(21)
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(24)
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			// Newer overload; both overloads go through handleUrlLoad.
			Uri uri = request.getUrl();
			return handleUrlLoad(view, uri);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, final String url) {
			// A null or empty URL is never loaded, only recorded.
			if ((url == null) || (url.equals(""))) {
				lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);

			return handleUrlLoad(view, uri);
		}
	}
	
}
