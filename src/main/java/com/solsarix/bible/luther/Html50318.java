/*
 * Hosts a WebView screen that shows either a page from the bundled asset folder named by an intent
 * extra or a configured start page. As the user navigates, each link is either kept in the WebView
 * or handed to another app. UrlWebViewClient.routeUrl makes that choice by URL scheme and records
 * the last URL it saw in lastUrl, so a later about:blank navigation can be replayed. Page
 * callbacks keep reloadUrl and loading up to date for the retry dialog, the refresh menu item and
 * its progress view. ChromeWebViewClient answers geolocation prompts, parking the callback in
 * geoCallback and geoOrigin until onRequestPermissionsResult replies and clears them. Lifecycle
 * methods forward pause and resume to the WebView by reflection, toggle cookie sync and set the
 * resumed flag that gates dialogs.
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html50318 extends AndromoActivity
{
	/**
	 * Requested together under request code 1; onRequestPermissionsResult lets the page have
	 * location only if every entry in the result is granted.
	 */
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Shared by all instances of the activity; shouldShowAds queries it with the key "none".
	 */
	private static AndromoActivity.AdGate checker = new AndromoActivity.AdGate();

	int themeId = -1;
    WebView webView = null;
    MenuItem refreshItem = null;
    /**
     * Last URL whose load started, other than about:blank; showRetryDialog treats it as the main
     * frame, and Refresh and Retry reload it.
     */
    private String reloadUrl;
	/**
	 * True between onResume and onPause; dialogs are only shown while it is set.
	 */
	private boolean resumed;
	private int pendingState = -1;
	/**
	 * Selects the branch of routeUrl: false keeps ordinary URLs in the WebView and sends sms/smsto
	 * to a messaging intent; true sends every non-internal URL to an external app.
	 */
	private boolean useExternalHandler = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu built mid-load can show the
	 * refresh progress right away.
	 */
	private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler, which refuses
     * every origin while it is false.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;

	/**
	 * Answers the WebView's storage-quota and geolocation requests for the loaded pages.
	 */
	final class ChromeWebViewClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the page's estimate, e.g. an estimatedSize of 5 MB yields a 10 MB
			// quota, leaving headroom before the next quota request.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				// Make sure we have app-level permission to access device location
				if (ActivityCompat.checkSelfPermission(Html50318.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						|| ActivityCompat.checkSelfPermission(Html50318.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				{
					// Kept in fields because the answer arrives later from the dialog or
					// onRequestPermissionsResult; a second prompt before that answer overwrites
					// them.
					geoCallback = callback;
					geoOrigin = origin;

					// Show a rationale first if Android suggests one, otherwise request the permission directly
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html50318.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html50318.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						String rationale = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									//Positive button: request permissions
									case DialogInterface.BUTTON_POSITIVE:
										// Request code 1 is the value onRequestPermissionsResult
										// matches to finish this prompt.
										ActivityCompat.requestPermissions(Html50318.this, locationPermissions, 1);
										break;

									//Negative button: deny permission
									case DialogInterface.BUTTON_NEGATIVE:
										// retain is false, so the page can ask again on its next
										// request.
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};

						new AlertDialog.Builder(Html50318.this)
							.setMessage(rationale)
							.setPositiveButton(android.R.string.ok, dialogListener)
							.setNegativeButton(android.R.string.cancel, dialogListener)
							.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								public void onCancel(DialogInterface dialog)
								{
									// Dismissing the dialog counts as a denial, so the page's
									// request is not left unanswered.
									geoCallback.invoke(geoOrigin, false, false);
								}
							})
							.create()
							.show();
					}
					else
					{
						ActivityCompat.requestPermissions(Html50318.this, locationPermissions, 1);
					}
				}
				else
				{
					// App-level permission is already held, so the origin is allowed at once
					// without remembering the decision.
					callback.invoke(origin, true, false);
				}
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}
	}

    /**
     * Decides where each navigation goes and tracks page load state for the activity.
     */
    final class UrlWebViewClient extends WebViewClient
    {
    	/**
    	 * Most recent URL seen by routeUrl or the intent helpers; an about:blank navigation
    	 * replays it.
    	 */
    	String lastUrl = "";

    	private void showRetryDialog(final WebView view, final String url)
    	{
    		//Only do this for the "main Frame" urls (resource failures do not trigger)
    		if (reloadUrl != null && reloadUrl.equals(url))
    		{
                // Replaces the error page; onPageFinished clears history for about:blank and
                // onPageStarted ignores it, so reloadUrl still names the failed page for Retry.
                view.loadUrl("about:blank");

    			//Only notify user if dialog can be displayed (resumed & visible)
	    		if (resumed && !isFinishing())
	    		{
	    			// Only reached while resumed and not finishing, so no dialog is shown over an
	    			// activity that is in the background or going away.
	    			AlertDialog.Builder dialog = new AlertDialog.Builder(Html50318.this);
	    			dialog.setTitle("No Internet connection");
	    			dialog.setMessage("Please check your connection and try again.");

	    			dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener()
	    			{
	    				public void onClick(final DialogInterface dlg, final int which)
	    				{
	    					//Simply retry reload
	    					if (reloadUrl != null)
	    						view.loadUrl(reloadUrl);
	    				}
	    			});

	    			dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
	    			{
	    				public void onClick(final DialogInterface dlg, final int which)
	    				{
							dlg.dismiss();
	    				}
	    			});
	    			dialog.create().show();
                }
            }
        }

		/**
		 * Returns true if the activity started and false on any exception, after a toast unless
		 * fallbackMessage is 0. lastUrl is set before the attempt, so it holds the uri either way.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, final int fallbackMessage)
		{
			//Cache url to be able to fall back to webView
			lastUrl = uri.toString();

			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				if (fallbackMessage != 0)
					Toast.makeText(getApplicationContext(), fallbackMessage, Toast.LENGTH_SHORT).show();

				return false;
			}
		}

		/**
		 * Like startIntentWithFallback, but IntentHelper builds the intent from the uri and the
		 * caller's scheme, and a failure always shows the same toast.
		 */
		private boolean startIntentForUri(Uri uri, String package_name)
		{
			//Cache url to be able to fall back to webView
			lastUrl = uri.toString();

			try
			{
				Intent intent = IntentHelper.createIntent(uri, package_name);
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
		 * Returns true when the WebView must not load the URL itself (handed off or dropped) and
		 * false to let it load. Checks run in order: app links, tel, sms/smsto, mailto, geo,
		 * market, vnd.youtube, then everything else. For example a tel link opens the dialer and
		 * returns true, while an https link with useExternalHandler false sets lastUrl and returns
		 * false.
		 */
		private boolean routeUrl(final WebView view, final Uri uri)
		{
			String scheme = uri.getScheme();

			if (UriChecks.isAppLink(uri))
			{
				//Handle app-specific link
				if (!IntentHelper.openAppLink(Html50318.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();

				// Recorded even when opening failed, so an about:blank fallback can try the link
				// again.
				lastUrl = uri.toString();

				return true;
			}

			if ("tel".equals(scheme))
			{
				// ACTION_DIAL opens the dialer with the number filled in and places no call, so no
				// call permission is needed.
				Uri tel = IntentFactory.prepare(UriChecks.toDialUri(uri), 5432);
				startIntentWithFallback(Intent.ACTION_DIAL, tel, R.string.dialer_not_available);
				return true;
			}
			else
			{
				if ("sms".equals(scheme) || "smsto".equals(scheme))
				{
					// With external handling on, sms links skip this and reach the generic branch
					// below.
					if (!useExternalHandler)
					{
						Uri sms = IntentFactory.prepare(uri, 5432);
						startIntentForUri(sms, scheme);
						return true;
					}
				}
			}

			if ("mailto".equals(scheme))
			{
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else
			{
				if ("vnd.youtube".equals(scheme))
				{
					startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
					return true;
				}
				else
				{
					//Hand all other URLs to an external app
					if (useExternalHandler)
					{
						//Generic URI Handler
						Uri url = null;

						// Every path through this try and its catch returns true, so the WebView
						// never loads a URL this branch saw, apart from the internal ones returned
						// early.
						try
						{
							//If the URL is internal (an app page, about:), let the WebView load it
							if (UriChecks.isInternal(uri))
							{
								lastUrl = uri.toString();
								// Internal pages stay in the WebView.
								return false;
							}

							//Cache url to be able to fall back to webView
							url = IntentFactory.toExternalUri(uri);
							String fullUrl = url.toString();
							lastUrl = fullUrl;

							try
							{
								// A missing handler only shows a toast here; lastUrl already holds
								// the converted URL.
								IntentHelper.openUrl(view.getContext(), fullUrl);
							}
							catch (ActivityNotFoundException e)
							{
								//No activity found to handle this: show error
								Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
							}
						}
						catch (Exception e)
						{
							// The toast names the most specific form available: a shortened
							// description for internal URLs, the converted URL if conversion
							// succeeded, otherwise the original uri.
							if (UriChecks.isInternal(uri))
							{
								Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.describe(uri))), Toast.LENGTH_SHORT).show();
							}
							else
							{
								if (url != null)
								{
									Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(url)), Toast.LENGTH_SHORT).show();

									//Cache url to be able to fall back to webView
									lastUrl = url.toString();

									return true; //Could not be handled
								}
								else
									Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
							}

							//Cache url to be able to fall back to webView
							lastUrl = uri.toString();

							return true;
						}

						return true;
					}
					else
					{
						String url = uri.toString();

						//Check for path component that indicates we are now loading a generic android/web page
						if ("file:///android_asset/webkit/".equals(url))
							return false;
						else
						{
							// An about:blank here follows a link handed off elsewhere; a hand-off
							// scheme in lastUrl is routed again, anything else is reloaded in the
							// WebView.
							if ("about:blank".equalsIgnoreCase(url))
							{
								//Fall back to the last loaded url, if the last url was not actually HTML (for handling externally)
								Uri lastUri = Uri.parse(lastUrl);

								if (lastUri != null)
								{
									String lastScheme = lastUri.getScheme();
									boolean useExternal = "andromo".equals(lastScheme) ||
											"tel".equals(lastScheme) ||
											"mailto".equals(lastScheme) ||
											"geo".equals(lastScheme) ||
											"market".equals(lastScheme) ||
											"vnd.youtube".equals(lastScheme) ||
											"sms".equals(lastScheme) ||
											"smsto".equals(lastScheme);

									if (useExternal)
										routeUrl(view, lastUri);
									else
										view.loadUrl(lastUrl);
								}
								else
									view.loadUrl(lastUrl);

								// Consumed on both paths, so about:blank itself is not loaded from
								// here.
								return true;
							}
							else
							{
								//Cache url to be able to fall back to webView
								lastUrl = url;
								return false;
							}
						}
					}
				}
			}
		}

		@Override
        public void onLoadResource(WebView view, String url)
        {
		}

		@Override
        public void onPageFinished(WebView view, String url)
        {
			// Ends the loading state; collapsing the refresh action view removes the indicator
			// that updateRefreshItem showed.
			loading = false;

			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

			// Writes cookies to storage after each page so they persist.
			CookieSyncManager.getInstance().sync();

			//Hack to prevent about:blank from remaining in browser history
        	if (url.equals("about:blank"))
        		view.clearHistory();
        }

		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
        	// about:blank is skipped so reloadUrl keeps naming the real page after showRetryDialog
        	// swaps in the blank one.
        	if (!url.equals("about:blank"))
        		reloadUrl = url;

			loading = true;

			updateRefreshItem();
        }

		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Older callback; both variants go through the main-frame filter in showRetryDialog.
            showRetryDialog(view, failingUrl);
        }

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();
			// This variant also reports sub-resource failures, which showRetryDialog discards
			// because their URL differs from reloadUrl.
			showRetryDialog(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			//The WebView process is gone: clean up the WebView and return true so the app does not crash
			if (webView != null)
			{
				// Every later use of webView checks for null, so the back key, refresh, pause,
				// resume and onDestroy become no-ops. Returning true reports the crash as handled,
				// so the app process keeps running.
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

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			Uri uri = request.getUrl();

			// The request form of the callback on newer platforms; both forms share routeUrl.
			return routeUrl(view, uri);
		}

		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
			// Null or empty URLs are consumed and nothing is loaded.
			if (url == null || url.equals(""))
			{
				//Empty URL: do nothing
				lastUrl = url;
				return true;
			}
			else
			{
				Uri uri = Uri.parse(url);

				return routeUrl(view, uri);
			}
        }
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it; a missing method or a
	 * failed call is swallowed, so the call then does nothing.
	 */
	private void invokeWebViewMethod(String name)
    {
    	if (webView != null)
    	{
        	try
        	{
        		Method method = WebView.class.getMethod(name);

        		method.invoke(webView);
        	}
        	catch (NoSuchMethodException nsme)
        	{
        		//Ignore this exception
        	}
        	catch (IllegalAccessException iae)
        	{
        		//Ignore this exception
        	}
        	catch (InvocationTargetException ite)
        	{
        		//Ignore this exception
        	}
    	}
    }

	@Override
	public final String[] getActivityClasses()
	{
		// Class names come from the string-array resource.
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
		return getString(R.string.Html50318_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return checker.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		// The layout must contain webView1, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();
	}


	/**
	 * Shows the refresh item's action view as a load indicator; does nothing until
	 * onCreateOptionsMenu has stored the item.
	 */
	protected final void updateRefreshItem()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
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

        setActivityTitle(R.string.Html50318_activity_title);

        // Created before the getInstance calls in onPageFinished, onResume and onPause, which rely
        // on the instance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeWebViewClient());

        // Both this setting and the check in ChromeWebViewClient must allow it before a page gets
        // location.
        if (geolocationEnabled)
        {
	        // Enable geolocation support on WebView
	        webView.getSettings().setGeolocationEnabled(true);
        }

		webView.setWebViewClient(new UrlWebViewClient());

		//Enable JavaScript
        webView.getSettings().setJavaScriptEnabled(true);

        //Enable JavaScript to open additional windows
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        //Set TouchEnable to true for load pages that use touch screen to navigate.
        webView.getSettings().setLightTouchEnabled(true);

        //Enable database support
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

		//Set cookies
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance();
		// Static switch that lets file: URLs, such as the bundled asset pages, use cookies.
		CookieManager.setAcceptFileSchemeCookies(true);

		// Starting in Android L, WebView doesn't support mixed http/https content
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Compatibility mode lets HTTPS pages load some HTTP sub-resources instead of blocking
			// them all.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		//Enable plugins where supported
        if (Build.VERSION.SDK_INT > 7)
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        //"Hide" the zoom controls -- still allow pinch-to-zoom
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Built-in zoom keeps pinch gestures while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);

        // With zoomEnabled, pages lay out on a wide viewport and open zoomed out to fit the
        // screen.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Offers each download to an app that views its MIME type and falls back to opening the
        // URL through IntentHelper when none exists.
        webView.setDownloadListener(new DownloadListener()
    	{
    		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
    		{
    			Intent intent = new Intent(Intent.ACTION_VIEW);
    			intent.setDataAndType(Uri.parse(url), mimetype);

    			try
    			{
    				startActivity(intent);
    			}
    			catch (ActivityNotFoundException e)
    			{
    				IntentHelper.openUrl(webView.getContext(), url);
    			}
    		}
    	});

		String url = "";

		Intent intent = getIntent();

		if (intent != null)
			url = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");

		if (url != null && !url.equals(""))
		{
			url = "file:///android_asset/Html50318" + url;

			webView.loadUrl(url);
		}
		else
		{
			// With no page extra, restore the back/forward state after recreation; only a fresh
			// start loads the configured start page.
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else
			{
				url = getString(R.string.Html50318_webview_content);
				webView.loadUrl(url);
			}
		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Stored so page callbacks can expand and collapse it; a load that began before the menu
		// existed is shown now.
		refreshItem = menu.findItem(R.id.refresh);

		if (loading)
			updateRefreshItem();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		// Destroyed and nulled before super so the later null checks see it gone.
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
		// Back walks the WebView history first; only when none is left does the activity handle
		// the key.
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
					// After a failed load this is the failed URL, not the about:blank shown in its
					// place.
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

        //Call WebView.onPause() through reflection
        invokeWebViewMethod("onPause");

        // Cookie syncing runs only while the activity is in the foreground.
        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    /**
     * Set by ChromeWebViewClient while a location prompt waits on app permission, and cleared once
     * it is answered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		//Only handle location permissions if we were waiting to handle the JavaScript request
		if (requestCode == 1 && geoCallback != null && geoOrigin != null)
		{
			// An empty result array, as from an interrupted request, counts as denial; otherwise
			// every entry must be granted, e.g. one granted and one denied gives false.
			boolean allow = grantResults.length > 0;

			for (int result : grantResults)
			{
				if (result != PackageManager.PERMISSION_GRANTED)
				{
					allow = false;
					break;
				}
			}

			// Not retained, so the page will prompt again next time.
			geoCallback.invoke(geoOrigin, allow, false);

			geoCallback = null;
			geoOrigin = null;
		}
		else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
    public void onResume()
    {
        super.onResume();

        //Call WebView.onResume() through reflection
        invokeWebViewMethod("onResume");

        // Matches the stopSync in onPause.
        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
		super.onSaveInstanceState(outState);

		// Saves the back/forward list that onCreate restores when no page extra is given.
		if (webView != null)
			webView.saveState(outState);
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
