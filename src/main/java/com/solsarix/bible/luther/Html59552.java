/*
 * Shows bundled HTML pages in a WebView and decides, link by link, whether the WebView loads a URL
 * or hands it to another app or the external browser. The Chrome client answers storage-quota and
 * geolocation prompts. A geolocation prompt that needs a runtime permission is parked in
 * pendingLocationCallback and pendingOrigin until a dialog button, a cancel or
 * onRequestPermissionsResult (request code 1) answers it. The WebView client keeps lastUrl and
 * reloadUrl, which drive about:blank replays, the retry dialog and the refresh menu item. The
 * activity lifecycle methods pause, resume, save and destroy the WebView and start or stop cookie
 * syncing.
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
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

public class Html59552 extends AndromoActivity
{
	/**
	 * Requested together under request code 1, and onRequestPermissionsResult grants the location
	 * prompt only if every entry comes back granted.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
	};

	final class HtmlChromeClient extends WebChromeClient
	{
		@Override
		public final void onExceededDatabaseQuota(final String url,
				final String databaseIdentifier,
				final long currentQuota,
				final long estimatedSize,
				final long totalUsedQuota,
				final WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated need, so an estimate of 5 MB yields a 10 MB quota
			// whatever the current quota is.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb)
		{
			// When geolocation is off, control skips to the final invoke, which denies the origin.
			if (geolocationEnabled)
			{
				if (ContextCompat.checkSelfPermission(Html59552.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Html59552.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					// Both permissions are already held, so the origin is allowed at once; the
					// false third argument means the WebView does not retain the grant.
					cb.invoke(origin, true, false);
					return;
				}

				// Parked so the dialog listeners or onRequestPermissionsResult can answer this
				// prompt later; a second prompt before then overwrites both fields.
				pendingLocationCallback = cb;
				pendingOrigin = origin;

				// The rationale dialog appears only when the system reports that an explanation
				// should be shown for either permission; otherwise the request goes straight out.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Html59552.this, Manifest.permission.ACCESS_FINE_LOCATION)
					|| ActivityCompat.shouldShowRequestPermissionRationale(Html59552.this, Manifest.permission.ACCESS_COARSE_LOCATION))
				{
					String msg = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener lsnr = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// ask for permission
									ActivityCompat.requestPermissions(Html59552.this,
										locationPermissions,
										1);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									// Declining in the dialog denies the origin without ever
									// asking the system for the permissions.
									pendingLocationCallback.invoke(pendingOrigin, false, false);
									break;

								case DialogInterface.BUTTON_NEUTRAL:
									break;
							}
						}
					};
					// Dismissing the dialog with back or an outside tap also denies, so the
					// pending callback still gets an answer.
					DialogInterface.OnCancelListener cLsnr = new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingLocationCallback.invoke(pendingOrigin, false, false);
						}
					};
					new AlertDialog.Builder(Html59552.this)
						.setMessage(msg)
						.setPositiveButton(android.R.string.ok, lsnr)
						.setNegativeButton(android.R.string.cancel, lsnr)
						.setOnCancelListener(cLsnr)
						.create()
						.show();
					return;
				}
				else
				{
					// No rationale is needed, so the system dialog is shown directly and its
					// result lands in onRequestPermissionsResult.
					ActivityCompat.requestPermissions(Html59552.this, locationPermissions, 1);
					return;
				}
			}

			cb.invoke(origin, false, false);
		}
	}

	final class HtmlWebViewClient extends WebViewClient
	{
		/**
		 * Most recent URL this client handled or handed off; an about:blank request replays it.
		 */
		String lastUrl = "";

		/**
		 * Returns true when the URL is consumed here and false to let the WebView load it. App
		 * links come first, then tel. sms and smsto go to an app only while openExternally is
		 * false; mailto, geo, market and vnd.youtube go to apps in either mode. Everything after
		 * that depends on openExternally.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			final String scheme = uri.getScheme();
			final String uriString = uri.toString();

			if (UriChecks.isAppLink(uri))
			{
				if (!IntentHelper.openAppLink(Html59552.this, uri))
				{
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url, UriChecks.describe(uri)),
							Toast.LENGTH_SHORT).show();
				}
				// Recorded even when opening the link failed, so an about:blank replay retries the
				// same link.
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme))
			{
				// ACTION_DIAL only opens the dialer with the number filled in; the user still has
				// to place the call.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.prepare(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				Uri smsIntentUri = IntentFactory.prepare(uri, 5432);
				openExternalIntent(smsIntentUri, scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (openExternally)
			{
				// Open all in external browser if requested
				Uri externalUri = null;
				String externalUrl = null;
				try
				{
					if (UriChecks.isInternal(uri))
					{
						lastUrl = uriString;
						return false;
					}

					// An exception other than ActivityNotFoundException, from the conversion or
					// the open, lands in the empty catch below with externalUri possibly still
					// null.
					externalUri = IntentFactory.toExternalUri(uri);

					externalUrl = externalUri.toString();
					try
					{
						IntentHelper.openUrl(view.getContext(), externalUrl);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = externalUrl;
					return true;
				}
				catch (Exception e)
				{
					// ignore
				}

				// Picks the toast text: a shortened description for internal URIs, the converted
				// URI if conversion succeeded, otherwise the original URI.
				if (UriChecks.isInternal(uri))
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.describe(uri))),
							Toast.LENGTH_SHORT).show();
				else if (externalUri != null)
				{
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url, UriChecks.describe(externalUri)),
							Toast.LENGTH_SHORT).show();
					lastUrl = externalUrl;
					return true;
				}
				else
					Toast.makeText(
						getApplicationContext(),
						getString(R.string.failed_to_open_url, UriChecks.describe(uri)),
						Toast.LENGTH_SHORT).show();

				lastUrl = uriString;
				return true;
			}
			else if ("file:///android_asset/webkit/".equals(uriString))
				return false;
			else if ("about:blank".equalsIgnoreCase(uriString))
			{
				Uri lastUri = Uri.parse(lastUrl);
				boolean isExternal = false;
				if (lastUri != null)
				{
					String s = lastUri.getScheme();
					if (("andromo".equals(s))
							|| ("tel".equals(s))
							|| ("mailto".equals(s))
							|| ("geo".equals(s))
							|| ("market".equals(s))
							|| ("vnd.youtube".equals(s))
							|| ("sms".equals(s))
							|| ("smsto".equals(s)))
					{
						isExternal = true;
					}
				}
				if (isExternal)
					handleUrl(view, lastUri);
				else
					view.loadUrl(lastUrl);
				return true;
			}
			else
			{
				// Handle in webview
				lastUrl = uriString;
				return false;
			}
		}

		/**
		 * Stores the target in lastUrl before trying. Any exception from starting the activity
		 * shows the given message, or nothing when errorStringId is 0, and returns false.
		 */
		private boolean launchIntent(String action, Uri data, int errorStringId)
		{
			lastUrl = data.toString();

			try
			{
				Intent intent = new Intent(action, data);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				if (errorStringId != 0)
				{
					Toast.makeText(
							getApplicationContext(),
							errorStringId,
							Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Same pattern as launchIntent, but IntentHelper builds the intent from the URI and
		 * scheme, and failures always show the generic no-app message.
		 */
		private boolean openExternalIntent(final Uri uri, final String scheme)
		{
			lastUrl = uri.toString();

			try
			{
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Acts only when the failing URL equals reloadUrl, the last page onPageStarted saw, so
		 * errors for other URLs are ignored. The dialog is shown only while the activity is
		 * resumed and not finishing.
		 */
		private void showConnectionError(final WebView view, final String url)
		{
			if (reloadUrl != null && reloadUrl.equals(url))
			{
				// Blank the WebView
				view.loadUrl("about:blank");

				if (resumed && !isFinishing())
				{
					AlertDialog.Builder dialog = new AlertDialog.Builder(Html59552.this);
					dialog.setTitle("No Internet connection");
					dialog.setMessage("Please check your connection and try again.");
					dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						public void onClick (DialogInterface dialog,int whichButton)
						{
							// Loading about:blank does not overwrite reloadUrl (onPageStarted
							// skips it), so Retry reloads the page that failed.
							if (reloadUrl != null)
								view.loadUrl(reloadUrl);
						}
					});
					dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public void onClick (DialogInterface dialog,int whichButton)
						{
							dialog.dismiss();
						}
					});
					dialog.create().show();
				}
			}
		}

		@Override
		@TargetApi(24)
		public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request)
		{
			// API 24+ overload; it shares the routing in handleUrl with the string overload.
			return handleUrl(view, request.getUrl());
		}

		// Override page so it's load on my view
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String url)
		{
			// A null or empty URL is consumed, so the WebView loads nothing.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url)
		{
			// Returning the default result lets the WebView fetch every resource itself.
			return super.shouldInterceptRequest(view ,url);
		}

		@Override
		public final void onPageFinished(final WebView view, final String url)
		{
			// Clears the loading flag, collapses the refresh item and flushes cookies to storage.
			loading = false;
			if (refreshItem != null)
				MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();

			// Clearing history on the blank page leaves canGoBack false, so the back key in
			// onKeyDown falls through to the activity.
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		@Override
		public final void onPageStarted(final WebView view, final String url, final Bitmap favicon)
		{
			/* this will be called when the page loading begins */
			if (!url.equals("about:blank"))
				reloadUrl = url;
			loading = true;
			updateRefreshIcon();
		}

		@Override
		public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
		{
			showConnectionError(view, failingUrl);
		}

		@Override
		@TargetApi(24)
		public final void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error)
		{
			// The result of getErrorCode is not used; only the request URL reaches
			// showConnectionError.
			error.getErrorCode();
			final String failingUrl = request.getUrl().toString();
			showConnectionError(view, failingUrl);
		}

		@Override
		public final boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail)
		{
			// Drop the WebView whose renderer process is gone
			if (webView != null)
			{
				// Returning true reports the renderer loss as handled. With webView set to null,
				// the lifecycle and menu handlers skip their WebView calls.
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public final void onLoadResource(final WebView wv, final String url)
		{
		}
	}

	/**
	 * Set in onCreate and set to null after renderer loss or in onDestroy.
	 */
	WebView webView;
	MenuItem refreshItem;
	/**
	 * Static, so every instance shares one checker; shouldShowAds asks it with the key "none".
	 */
	private static AndromoActivity.AdGate accessChecker = new AndromoActivity.AdGate();
	/**
	 * Last non-blank page that started loading; used by Retry, Refresh and the error filter.
	 */
	private String reloadUrl;
	/**
	 * True between onResume and onPause; the connection-error dialog is shown only while it is
	 * set.
	 */
	private boolean resumed;
	int savedIndex = -1;

	private int pendingCode = -1;
	/**
	 * Selects the handleUrl mode in which links that are not internal leave the WebView.
	 */
	private boolean openExternally = false;
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingOrigin = null;

	/**
	 * Expands the refresh item while a page loads; onPageFinished collapses it again.
	 */
	protected final void updateRefreshIcon()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	// Checks that a file URL resolves to a location inside this activity's asset folder
	private static boolean isInsideAssetFolder(final String url)
	{
		// Backslashes become slashes before parsing so they count as path separators. normalize()
		// then resolves dot segments, so the page "/../x" gives "/android_asset/Html59552/../x",
		// which normalizes to "/android_asset/x" and fails the prefix check.
		String path = Uri.parse(url.replace('\\', '/')).getPath();
		if (path == null)
			return false;
		try
		{
			String normalized = new URI(null, null, path, null).normalize().getPath();
			return normalized != null
					&& normalized.startsWith("/android_asset/")
					&& normalized.startsWith("/android_asset/Html59552");
		}
		catch (URISyntaxException e)
		{
			// A path that cannot form a URI is rejected, and the caller falls back to the default
			// page.
			return false;
		}
	}

	// Calls a no-argument WebView method by name through reflection
	private void invokeWebViewMethod(final String methodName)
	{
		if (webView != null)
		{
			try
			{
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
				// ignore
			}
			catch (IllegalAccessException e)
			{
				// ignore
			}
			catch (InvocationTargetException e)
			{
				// ignore
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html59552_activity_title);

		// Must exist before onPageFinished, onPause and onResume call getInstance on it.
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		final HtmlWebViewClient wvc = new HtmlWebViewClient();
		// Both clients are attached before any loadUrl below, so the first page already goes
		// through their routing and error handling.
		webView.setWebChromeClient(new HtmlChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(wvc);

		//Enable JavaScript
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Keeps WebView databases under the app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// On Lollipop and later, mixed HTTP/HTTPS content uses compatibility mode and
			// third-party cookies are accepted for this WebView.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			// Allow third-party cookies
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// zoomEnabled drives every zoom-related setting together; the on-screen controls stay
		// hidden, so zoom is by pinch only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength)
			{
				// Downloads are offered to an app that views the MIME type, with
				// IntentHelper.openUrl as the fallback when no such app exists.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(i);
				}
				catch (ActivityNotFoundException e)
				{
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String page = "";
		// See if we have an intent with page to view
		Intent intent = getIntent();
		if (intent != null)
			page = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");

		// Without a page extra, saved WebView state wins over the default content URL, so rotation
		// keeps the current page and its history.
		if (page == null || page.equals(""))
		{
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else
				webView.loadUrl(getString(R.string.Html59552_webview_content));
		}
		else
		{
			final String requestedUrl = "file:///android_asset/Html59552"
					+ page;
			// The extra is appended to the asset folder path and must still resolve inside it
			// after normalization; otherwise the default content loads.
			if (isInsideAssetFolder(requestedUrl))
				webView.loadUrl(requestedUrl);
			else
				webView.loadUrl(getString(R.string.Html59552_webview_content));
		}

		// Create ad view
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
	}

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
		return getString(R.string.Html59552_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// Whether ads show depends only on the shared checker's answer for this activity.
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
		// Reloads the banner into the same layout that onCreate fills.
		super.loadAds();

		// Create ad view
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);
		// A load may have started before the menu existed, so the item is expanded here to match
		// the loading flag.
		if (loading)
			updateRefreshIcon();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		// The WebView is destroyed before super.onDestroy and dropped so later callbacks see null.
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
		// The back key walks the WebView history first and leaves the activity only when there is
		// no earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
		{
			// Go back in webView
			webView.goBack();
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.refresh)
		{
			// Reload the page
			if (webView != null)
			{
				// Prefers the last real page URL; reload() is used only when no page has started
				// loading yet.
				if (reloadUrl != null)
					webView.loadUrl(reloadUrl);
				else
					webView.reload();
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Pauses the WebView and stops cookie syncing; the resumed flag then stops
		// connection-error dialogs from showing.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only a code-1 result with a parked prompt is handled here; any other result goes to the
		// superclass.
		if (requestCode != 1
				|| pendingLocationCallback == null
				|| pendingOrigin == null)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// If request is cancelled, the result arrays are empty.
		if (grantResults.length > 0)
		{
			for (int result : grantResults)
			{
				if (result != PackageManager.PERMISSION_GRANTED)
				{
					pendingLocationCallback.invoke(pendingOrigin, false, false);
					pendingLocationCallback = null;
					pendingOrigin = null;
					return;
				}
			}
			// All permissions were granted
			pendingLocationCallback.invoke(pendingOrigin, true, false);
		}
		else
			pendingLocationCallback.invoke(pendingOrigin, false, false);
		pendingLocationCallback = null;
		pendingOrigin = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Mirrors onPause: resumes the WebView, restarts cookie syncing and allows
		// connection-error dialogs again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// Save state of webview
		if (webView != null)
			webView.saveState(bundle);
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
