/*
 * Shows bundled HTML pages in a WebView and sends links with dial, SMS, mail, map, store and video
 * schemes, as well as app links, to other apps through intents, while ordinary pages load in
 * place. WebViewClientImpl tracks three things: whether a page is loading, the last page URL
 * (pageUrl) and the last handled URL (currentUrl). These drive the refresh menu item, the retry
 * dialog and the recovery when about:blank replaces a handled link. ChromeClientImpl grants
 * location to pages only after the runtime permission is held, parking the WebView callback until
 * onRequestPermissionsResult answers request code 1. Lifecycle methods pause and resume the
 * WebView, start and stop cookie syncing, and save and restore its history.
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

public class Html59589 extends AndromoActivity
{
	/* ************************************************************************
	 * private members
	 * ************************************************************************
	 */
	WebView webView;
	int savedIndex = -1;
	/**
	 * Last URL a page load started for, never about:blank; refresh and Retry reload it, and
	 * handleLoadError compares failures against it.
	 */
	private String pageUrl;
	private static String[] locationPermissions =
		{
		Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
	};
	private int lastRequestCode = -1;
	/**
	 * True between onResume and onPause; the retry dialog is only built while this is set.
	 */
	private boolean resumed;
	/**
	 * When true, SMS links skip the helper path and every URL not caught earlier in handleUrl is
	 * opened outside the WebView, except internal ones.
	 */
	private boolean useExternalHandler = false;
	private boolean loading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and the prompt handler denies every
	 * origin without asking.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives all five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * geoCallback and geoOrigin hold a pending location prompt until the permission result or a
	 * dialog button answers it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Shared by all instances of this activity; its answer decides shouldShowAds.
	 */
	private static AndromoActivity.AdGate accessChecker = new AndromoActivity.AdGate();
	/* ************************************************************************
	 * private classes
	 * ************************************************************************
	 */
	/**
	 * Override WebViewClient to manage loading
	 */
	final class WebViewClientImpl extends WebViewClient
	{
		/**
		 * Last URL handled by this client
		 */
		String currentUrl = "";

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Clearing this stops onCreateOptionsMenu from expanding the refresh item for a load
			// that has ended.
			loading = false;

			if (refreshItem != null)
			{
				// Undoes the expansion made through invalidateRefreshItem in onPageStarted.
				MenuItemCompat.collapseActionView(refreshItem);
			}

			// Pushes the cookies set by the page to storage so logins outlive the process.
			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank"))
			{
				// Use this to avoid history issues (don't go back to this page!)
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// handleLoadError loads about:blank, so skipping it keeps pageUrl on the real page for
			// Retry and refresh.
			if (!url.equals("about:blank"))
			{
				pageUrl = url;
			}

			loading = true;
			invalidateRefreshItem();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Both error callbacks funnel into handleLoadError with the failing URL.
			handleLoadError(view, failingUrl);
		}

		@Override
		@TargetApi(24)
		public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr)
		{
			rerr.getErrorCode();
			handleLoadError(view, req.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// The WebView cannot be used after its renderer dies. Destroying and nulling it makes
			// the null checks in the back key, refresh, pause, resume and save paths skip it.
			// Returning true reports the crash as handled, so the app is not killed.
			if (webView != null)
			{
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

		@Override
		@TargetApi(24)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is consumed without loading and recorded as currentUrl.
			if (url == null || url.equals(""))
			{
				currentUrl = url;
				return true;
			}
			else
			{
				return handleUrl(view, Uri.parse(url));
			}
		}

		private boolean handleUrl(WebView view, Uri u)
		{
			String scheme = u.getScheme();
			String url = u.toString();

			if (UriChecks.isAppLink(u))
			{
				if (!IntentHelper.openAppLink(Html59589.this, u))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(u)), Toast.LENGTH_SHORT)
						.show();
				}
				currentUrl = u.toString();
				return true;
			}

			if ("tel".equals(scheme))
			{
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepare(UriChecks.toDialUri(u), 5432), R.string.dialer_not_available);
				return true;
			}

			// With useExternalHandler set, SMS links fall through to the external branch below
			// instead.
			if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				// SMS links get their intent from the helper
				launchExternalIntent(IntentFactory.prepare(u, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(u, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(u, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(u, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(u, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			if (useExternalHandler)
			{
				// Open the URL outside the WebView
				Uri altUri = null;

				try
				{
					// Internal URIs stay in the WebView even in external mode.
					if (UriChecks.isInternal(u))
					{
						currentUrl = url;
						return false;
					}

					altUri = IntentFactory.toExternalUri(u);
					url = altUri.toString();

					// A missing handler only shows a toast and still counts as handled. Any other
					// exception from conversion or opening drops to the messages below.
					try
					{
						IntentHelper.openUrl(view.getContext(), url);
					}
					catch (ActivityNotFoundException ex)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					currentUrl = url;
					return true;
				}
				catch (Exception e)
				{
					// Fall through to the error message below
				}

				// On failure, the message uses the shortened description for internal URIs, the
				// converted URI if conversion got that far, and otherwise the original URI.
				if (UriChecks.isInternal(u))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.describe(u))), Toast.LENGTH_SHORT)
						.show();
				}
				else if (altUri != null)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(altUri)), Toast.LENGTH_SHORT)
						.show();

					currentUrl = url;
					return true;
				}
				else
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(u)), Toast.LENGTH_SHORT)
						.show();
				}

				currentUrl = url;

				return true;
			}

			// This asset directory URL is left to the WebView.
			if ("file:///android_asset/webkit/".equals(url))
			{
				// Ignore that
				return false;
			}

			// A blank page replaced the last handled URL: handle that one again
			if ("about:blank".equalsIgnoreCase(url))
			{
				Uri lastUri = Uri.parse(currentUrl);
				boolean unblock = false;
				if (lastUri != null)
				{
					String lastScheme = lastUri.getScheme();

					if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
						|| "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme))
					{
						unblock = true;
					}
				}

				if (unblock)
				{
					handleUrl(view, lastUri);
				}
				else
				{
					view.loadUrl(currentUrl);
				}

				return true;
			}

			// Handle normal web requests
			currentUrl = url;

			return false;
		}

		/**
		 * Records the URI before trying, so about:blank recovery can repeat it even when the
		 * launch fails. Any exception shows a toast and yields false.
		 */
		private boolean launchExternalIntent(Uri uri, String scheme)
		{
			currentUrl = uri.toString();

			boolean success = false;
			try
			{
				Intent i = IntentHelper.createIntent(uri, scheme);
				startActivity(i);
				success = true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return success;
		}

		/**
		 * Builds a plain intent from the action and URI. A message id of 0 makes failure silent.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMessageId)
		{
			currentUrl = uri.toString();

			boolean success = false;
			try
			{
				Intent i = new Intent(action, uri);
				startActivity(i);
				success = true;
			}
			catch (Exception e)
			{
				// No activity available for the operation
				if (fallbackMessageId != 0)
				{
					Toast.makeText(getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
				}
			}

			return success;
		}

		/**
		 * Only a failure of the page itself, where failUrl equals pageUrl, is acted on; failures
		 * of other resources are ignored. The blank page is not stored in pageUrl, and
		 * onPageFinished clears history for it, so Back does not return to the blank page.
		 */
		private void handleLoadError(final WebView view, String failUrl)
		{
			if (pageUrl != null)
			{
				if (pageUrl.equals(failUrl))
				{
					// Stop normal loading
					view.loadUrl("about:blank");

					// Offer a retry while the activity is in the foreground
					if (resumed && !isFinishing())
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(Html59589.this);
						builder.setTitle("No Internet connection");
						builder.setMessage("Please check your connection and try again.");
						builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// pageUrl is read at click time, so Retry reloads the page
									// that started most recently.
									if (pageUrl != null)
									{
										view.loadUrl(pageUrl);
									}
								}
							});
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							});
						AlertDialog ad = builder.create();
						ad.show();
					}
				}
			}
		}
	}

	final class ChromeClientImpl extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota,
			WebStorage.QuotaUpdater quotaUpdater)
		{
			// Each overflow grants twice the estimated size, whatever the totals are. For example,
			// an estimate of 5 MB sets the quota to 10 MB.
			long newQuota = estimatedSize * 2;
			quotaUpdater.updateQuota(newQuota);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// The final false means the answer is not retained, so the page may prompt again.
			if (!geolocationEnabled)
			{
				callback.invoke(origin, false, false);
				return;
			}

			// Check if we already have permission
			if (ContextCompat.checkSelfPermission(Html59589.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED
				&&
				ContextCompat.checkSelfPermission(Html59589.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED)
			{
				callback.invoke(origin, true, false);
				return;
			}

			// Store for later
			geoCallback = callback;
			geoOrigin = origin;

			// Need to request permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(Html59589.this, Manifest.permission.ACCESS_FINE_LOCATION)
				||
				ActivityCompat.shouldShowRequestPermissionRationale(Html59589.this, Manifest.permission.ACCESS_COARSE_LOCATION))
			{
				// Explain why the location is required
				final String message = getString(R.string.location_permission_request);

				final DialogInterface.OnClickListener pListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Request code 1 must match the check in onRequestPermissionsResult.
							switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									// Continue with the request
									ActivityCompat.requestPermissions(Html59589.this, locationPermissions, 1);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									// Cancel the dialog and the request
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
						}
					};

				// Have the dialog handle Back and Cancel identically
				final DialogInterface.OnCancelListener cListener = new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							geoCallback.invoke(geoOrigin, false, false);
						}
					};

				// OK and Cancel share pListener, and a Back dismissal goes to cListener, so every
				// way out of the dialog answers the callback.
				new AlertDialog.Builder(Html59589.this)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, pListener)
					.setNegativeButton(android.R.string.cancel, pListener)
					.setOnCancelListener(cListener)
					.create().show();
			}
			else
			{
				// Don't have to explain why we need the permission. Go ahead and request.
				ActivityCompat.requestPermissions(Html59589.this, locationPermissions, 1);
			}
		}
	}

	/* ************************************************************************
	 * protected members
	 * ************************************************************************
	 */
	protected final void invalidateRefreshItem()
	{
		// Does nothing before the menu exists; onCreateOptionsMenu catches up when a load is
		// already running.
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	MenuItem refreshItem;

	/**
	 * Calls a public no-argument WebView method by name through reflection. A missing,
	 * inaccessible or throwing method is ignored, and so is a null webView.
	 */
	private void invokeWebViewMethod(String name)
	{
		if (webView != null)
		{
			try
			{
				WebView wv = webView;
				WebView.class.getMethod(name).invoke(wv);
			}
			catch (NoSuchMethodException e)
			{
				// Do nothing
			}
			catch (IllegalAccessException e)
			{
				// Do nothing
			}
			catch (InvocationTargetException e)
			{
				// Do nothing
			}
		}
	}

	/* ************************************************************************
	 * implementation of abstract methods
	 * ************************************************************************
	 */

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Html59589_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// Delegates to the shared gate declared above.
		return accessChecker.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Puts the content banner into the layout slot that onCreate also fills.
		AdManager.loadBanner(this, adLayout, AdUnits.CONTENT);
	}

	@Override
	public void onBackPressed()
	{
		// Let super handle the rest
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set the title
		setActivityTitle(R.string.Html59589_activity_title);

		// Must run before any CookieSyncManager.getInstance() call in onPageFinished, onPause and
		// onResume, which would otherwise throw IllegalStateException.
		CookieSyncManager.createInstance(Html59589.this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClientImpl());

		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new WebViewClientImpl());

		// Enable Javascript
		webView.getSettings().setJavaScriptEnabled(true);

		// Allow firing of new windows from Javascript
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);

		// Use database
		webView.getSettings().setDatabaseEnabled(true);
		// Keeps WebView databases under the app's private data directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + Html59589.this.getPackageName() + "/databases/");

		// Enable storage API
		webView.getSettings().setDomStorageEnabled(true);

		// Cookie & log-in management
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance();
		CookieManager.setAcceptFileSchemeCookies(true);

		// These two settings exist only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Plugin support
		if (Build.VERSION.SDK_INT > 7)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// With the on-screen controls hidden, zoom works only by pinching.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener()
			{
				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
				{
					// Hand the download to an app that can view it
					Intent i = new Intent(Intent.ACTION_VIEW);
					// Hands the download to an app that views its MIME type.
					i.setDataAndType(Uri.parse(url), mimetype);
					try
					{
						startActivity(i);
					}
					catch (ActivityNotFoundException e)
					{
						// No app for this type: open the URL in a browser
						IntentHelper.openUrl(webView.getContext(), url);
					}
				}
			});

		boolean restored = false;
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			navigationPage = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
		}
		if (navigationPage != null && !navigationPage.equals(""))
		{
			String url = "file:///android_asset/Html59589" + navigationPage;

			webView.loadUrl(url);

			restored = true;
		}

		if (!restored)
		{
			if (savedInstanceState != null)
			{
				// Restore the state from Bundle
				webView.restoreState(savedInstanceState);
			}
			else
			{
				// Load the HTML page
				webView.loadUrl(getString(R.string.Html59589_webview_content));
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout, AdUnits.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Kept so the WebViewClient can expand or collapse it as loads start and finish.
		refreshItem = menu.findItem(R.id.refresh);

		// Update immediately
		if (loading)
		{
			invalidateRefreshItem();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		if (webView != null)
		{
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first walks the WebView history; only with no history left does the base class
		// handle the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
			{
			case R.id.refresh:
				if (webView != null)
				{
					if (pageUrl != null)
					{
						// Because pageUrl skips about:blank, refreshing after an error retries the
						// failed page rather than the blank one.
						webView.loadUrl(pageUrl);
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
	public void onPause()
	{
		super.onPause();

		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();

		// Any further load errors stop raising the retry dialog until onResume.
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only the location request with a pending callback is handled here; everything else goes
		// to the base class.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// Location is allowed only if every requested permission was granted
		boolean allGranted = false;
		// An empty result array, as on an interrupted request, counts as denied. For example,
		// {GRANTED, DENIED} also gives false.
		if (grantResults.length > 0)
		{
			allGranted = true;
			for (int result : grantResults)
			{
				if (result != PackageManager.PERMISSION_GRANTED)
				{
					allGranted = false;
					break;
				}
			}
		}

		geoCallback.invoke(geoOrigin, allGranted, false);
		// Cleared so the same prompt is never answered twice.
		geoCallback = null;
		geoOrigin = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Skipped when the WebView was destroyed after its renderer died.
		if (webView != null)
		{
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
}
