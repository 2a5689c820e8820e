/*
 * Hosts one WebView screen that loads a bundled HTML page or a configured start URL, and sends
 * some link clicks to other apps instead. PageClient decides for each URL whether the WebView
 * loads it or an Intent is launched. It tracks the last URL it handled in lastUrl and the page to
 * retry in reloadUrl. ChromeClient answers storage quota and geolocation prompts. The activity and
 * both inner classes share fields: loading and refreshItem drive the refresh indicator, resumed
 * gates the retry dialog, and geoCallback/geoOrigin carry a pending location prompt from
 * ChromeClient to onRequestPermissionsResult.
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

public class Html59606 extends AndromoActivity
{		
	/**
	 * Set in onCreate and set back to null by onDestroy or after the renderer dies, so other users
	 * check it for null first.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs; expanding its action view marks a load in progress and
	 * collapsing it marks the end.
	 */
	MenuItem refreshItem = null;
	
	int lastIndex = -1;
	
	private int pendingRequest = -1;
	/**
	 * When true, handleUrl sends every URL that no scheme rule catches and that is not internal to
	 * another app; sms and smsto links then skip openExternalUri and take that same path.
	 */
	private boolean useExternalHandler = false;
	
	/**
	 * Set by onPageStarted and cleared by onPageFinished; read by onCreateOptionsMenu so a menu
	 * built mid-load still shows progress.
	 */
	private boolean loading = false;
	/**
	 * Read in onCreate and on each geolocation prompt; while false, every prompt is denied without
	 * asking the user.
	 */
	private boolean geolocationEnabled = false;	
	private boolean zoomEnabled = true;
	/**
	 * Pending WebView location prompt, kept while the runtime permission request is outstanding;
	 * onRequestPermissionsResult answers it and clears both fields.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Last non-blank page whose load started; used by the refresh item, by the Retry button and to
	 * match load errors to the main page.
	 */
	private String reloadUrl;
	/**
	 * True between onResume and onPause; the retry dialog only appears while this is true.
	 */
	private boolean resumed;	
	/**
	 * Requested together with request code 1, the code that onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	
	private static AdGate checker = new AdGate();
	
 	/**
 	 * Calls a public no-argument WebView method by name through reflection. It does nothing if the
 	 * view is gone, and it swallows a missing method or a failed call instead of crashing.
 	 */
 	private void invokeWebViewMethod(String name)
	{
		if (webView != null)
		{
			try
			{
				WebView.class.getMethod(name).invoke(webView);
			}
			catch (NoSuchMethodException e) { }
			catch (IllegalAccessException e) { }
			catch (InvocationTargetException e) { }
		}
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
		return getString(R.string.Html59606_activity_title);
	}
		
	@Override
	protected final boolean shouldShowAds()
	{		
		return checker.isEnabled(this, "none");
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
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
	}
	
	/**
	 * Returns false to let the WebView load a URL and true when the URL was handled elsewhere or
	 * dropped; it also reports page start, finish and errors through the activity's fields.
	 */
	final class PageClient extends WebViewClient
	{
		
		/**
		 * Most recent URL handled; when navigation reaches about:blank, handleUrl reloads or
		 * re-dispatches this value.
		 */
		String lastUrl = "";
		
		/**
		 * Records the URL, then starts an activity for the action; on any failure it shows the
		 * message id as a toast unless the id is 0, and returns false. Callers in handleUrl ignore
		 * the result and still report the URL as handled.
		 */
		private boolean startIntentForUrl(String action, Uri data, int missingAppMessageId)
		{
			lastUrl = data.toString();
			try
			{
				Intent i = new Intent(action, data);
				startActivity(i);
				return true;
			}
			catch (Exception ex)
			{
				if(missingAppMessageId != 0)
					Toast.makeText(getApplicationContext(), missingAppMessageId, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		/**
		 * Works like startIntentForUrl, but IntentHelper builds the Intent for the scheme, and any
		 * failure shows the generic no-app toast.
		 */
		private boolean openExternalUri(Uri url, String scheme)
		{
			lastUrl = url.toString();
			try
			{
				Intent i = IntentHelper.createIntent(url, scheme);
				startActivity(i);
				return true;
			}
			catch (Exception ex)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		/**
		 * Checks rules in order: app links, then fixed schemes (tel, sms/smsto, mailto, geo,
		 * market, vnd.youtube), then the external-handler mode, then the asset root and
		 * about:blank, and finally plain loading, which sets lastUrl and returns false.
		 */
		private boolean handleUrl(WebView view, Uri url)
		{
			String scheme = url.getScheme();
			String urlString = url.toString();
			
			if (UriChecks.isAppLink(url))
			{
				if(!IntentHelper.openAppLink(Html59606.this, url))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(url)), Toast.LENGTH_SHORT).show();
				// Recorded even when opening failed; the WebView load is cancelled either way.
				lastUrl = url.toString();
				return true;
			}
			
			if ("tel".equals(scheme))
			{
				// dialer
				startIntentForUrl(Intent.ACTION_DIAL, IntentFactory.prepare(UriChecks.toDialUri(url), 5432), R.string.dialer_not_available);
				return true;
			}
			if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				openExternalUri(IntentFactory.prepare(url, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme))
			{
				// email
				startIntentForUrl(Intent.ACTION_VIEW, IntentFactory.prepare(url, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme))
			{
				// location
				startIntentForUrl(Intent.ACTION_VIEW, IntentFactory.prepare(url, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme))
			{
				// google play
				startIntentForUrl(Intent.ACTION_VIEW, IntentFactory.prepare(url, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme))
			{
				// youtube app
				startIntentForUrl(Intent.ACTION_VIEW, IntentFactory.prepare(url, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			
			// In this mode an internal URL returns false so the WebView loads it; any other URL is
			// mapped by IntentFactory.toExternalUri and opened by another app.
			if (useExternalHandler)
			{
				Uri effectiveUri = null;
				String effectiveUriString = null;
				boolean resolved = false;
				try
				{
					if (UriChecks.isInternal(url))
					{
						lastUrl = urlString;
						return false;
					}
					
					effectiveUri = IntentFactory.toExternalUri(url);
					effectiveUriString = effectiveUri.toString();
					resolved = true;
				}
				catch (Exception ignore) { }
				
				// only try to open externally when the uri could be resolved
				if (resolved)
				{
					try
					{
						// A missing app only produces a toast, and the URL still counts as
						// handled; other exceptions fall through to the failure toasts below.
						try
						{
							IntentHelper.openUrl(view.getContext(), effectiveUriString);
						}
						catch (ActivityNotFoundException ex2)
						{
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = effectiveUriString;
						return true;
					}
					catch (Exception ex) { }
				}
				
				// Reached only when resolving or opening threw. Each branch below shows a failure
				// toast and returns true, so the failed URL is not loaded; they differ only in
				// which URL the toast names.
				if (UriChecks.isInternal(url))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.describe(url))), Toast.LENGTH_SHORT).show();
					lastUrl = urlString;
					return true;
				}
				
				// effectiveUri is set once toExternalUri succeeded, so the toast names the mapped
				// URL rather than the original.
				if (effectiveUri != null)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(effectiveUri)), Toast.LENGTH_SHORT).show();
					lastUrl = effectiveUriString;
					return true;
				}
				
				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(url)), Toast.LENGTH_SHORT).show();
				lastUrl = urlString;
				return true;
			}
			
			// The asset root loads without updating lastUrl.
			if("file:///android_asset/webkit/".equals(urlString))
				return false;
			
			// about:blank itself is never loaded; lastUrl is revisited instead. If lastUrl used
			// one of the listed schemes it goes through handleUrl again, otherwise the WebView
			// loads it. For example, after a mailto link the email intent is retried rather than
			// loaded in the view.
			if("about:blank".equalsIgnoreCase(urlString))
			{
				Uri u = Uri.parse(lastUrl);
				boolean loadExternal = false;
				if(u != null)
				{
					String su = u.getScheme();
					loadExternal =  ( "andromo".equals(su) ||
							"tel".equals(su) ||
							"mailto".equals(su) ||
							"geo".equals(su) ||
							"market".equals(su) ||
							"vnd.youtube".equals(su) ||
							"sms".equals(su) ||
							"smsto".equals(su));
				}
				
				if(loadExternal)
				{
					handleUrl(view, u);
				}
				else
				{
					view.loadUrl(lastUrl);
				}
				return true;
			}
			
			lastUrl = urlString;
			return false;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString)
		{
			// A null or empty URL is swallowed: the load is cancelled and lastUrl takes that
			// value.
			if (urlString == null || urlString.equals(""))
			{
				lastUrl = urlString;
				return true;
			}
			Uri url = Uri.parse(urlString);
			return handleUrl(view, url);
		}
		
		/**
		 * Used on API 24 and later; both overloads end in handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrl(view, request.getUrl());
		}
		
		/**
		 * Destroys and forgets the WebView after its renderer exits; returning true tells the
		 * framework the app handled the loss, so the app process keeps running.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}
			return true;
		}
		
		/**
		 * Both error overloads pass the failing URL to showRetryDialog, which ignores failures of
		 * anything but the main page.
		 */
		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl)
		{
			showRetryDialog(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();
			
			showRetryDialog(view, request.getUrl().toString());
		}
		
		@Override
		public void onLoadResource(WebView view, String url)
		{
		}
		
		/**
		 * about:blank is excluded so the blank page loaded by showRetryDialog never replaces the
		 * page to retry.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			if (!url.equals("about:blank"))
			{
				reloadUrl = url;
			}
			loading = true;
			updateRefreshItem();
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			loading = false;
			
			if (refreshItem != null)
			{
				MenuItemCompat.collapseActionView(refreshItem);
			}
			
			// Writes cookies to storage after each page finishes.
			CookieSyncManager.getInstance().sync();
			
			// Clearing history on the blank page makes canGoBack false, so Back leaves the screen
			// through onKeyDown's fallback.
			if (url.equals("about:blank"))
			{
				view.clearHistory();
			}
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}
		
		/**
		 * Acts only when the failing URL equals reloadUrl. If page A fails while reloadUrl is A,
		 * the view turns blank and a dialog offers Retry, which loads reloadUrl again; a failed
		 * image inside A changes nothing.
		 */
		private void showRetryDialog(final WebView view, String url)
		{
			if (reloadUrl != null  && reloadUrl.equals(url))
			{
				view.loadUrl("about:blank");
				// Keeps the dialog off a paused or finishing activity; in that state only the
				// blank page remains.
				if (resumed && !isFinishing())
				{
					AlertDialog.Builder dlg = new AlertDialog.Builder(Html59606.this);
					dlg.setTitle("No Internet connection");
					dlg.setMessage("Please check your connection and try again.");
					dlg.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (reloadUrl != null)
								view.loadUrl(reloadUrl);
						}
					});
					dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					dlg.create().show();
				}
			}
		}
	}
	
	/**
	 * The expanded action view on the refresh item is the in-progress indicator; onPageFinished
	 * collapses it.
	 */
	protected final void updateRefreshItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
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
		
		setActivityTitle(R.string.Html59606_activity_title);
		
		// Must run before onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		
		// Turns geolocation on in the settings only if the field is already true here;
		// ChromeClient still checks it on each prompt.
		if(geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
				
		webView.setWebViewClient(new PageClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);		
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		// ECLAIR_MR1 is API 7, so plugins are turned on from API 8 upward.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		
		// With zoom enabled the page uses a wide viewport and is scaled to fit; the on-screen zoom
		// buttons stay hidden while pinch zoom works.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);		
		webView.getSettings().setDisplayZoomControls(false);			
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
	    // Hands a download to an app that can view its MIME type; if there is none, the URL goes
	    // to IntentHelper.openUrl.
	    webView.setDownloadListener(new DownloadListener() {	  
	        public void onDownloadStart(String url, String userAgent,
	            String contentDisposition, String mimetype,
	            long contentLength) {
	        	
	            Intent Viewer = new Intent(Intent.ACTION_VIEW);
	            Viewer.setDataAndType(Uri.parse(url), mimetype);
	            try {
	                startActivity(Viewer);
	            } catch (ActivityNotFoundException e) {
	                IntentHelper.openUrl(webView.getContext(), url);
	            }
	        }
		});
	    
		String pageNavUrl = "";		
	    Intent i = getIntent();
	    if(i != null)
	    {
	    	pageNavUrl = i.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
	    }
	    
		if(pageNavUrl != null && !pageNavUrl.equals(""))
		{
			String url = "file:///android_asset/Html59606" + pageNavUrl;
			webView.loadUrl(url);
		}
		else if(savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Html59606_webview_content));
		}
		
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// If a page is already loading when the menu is built, the indicator starts here, because
		// onPageStarted found no item yet.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
		{
			updateRefreshItem();
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy()
	{
		// Nulling the field after destroy lets the null checks in other callbacks skip the dead
		// view.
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
		// Back walks the WebView history first and only leaves the activity when there is nothing
		// to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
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
					// Refresh loads the last started page rather than the current one, which after
					// an error is about:blank; reload() is used only before any page has started.
					if (reloadUrl != null)
						webView.loadUrl(reloadUrl);
					else
						webView.reload();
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
		resumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		boolean done = true;
		
		// Handles only request code 1 with a pending prompt; other results go to the superclass.
		// Location is allowed only if every result is granted; an empty result array denies it.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null)
		{
			if (grantResults.length > 0)
			{
				for (int result : grantResults)
				{
					if (result != PackageManager.PERMISSION_GRANTED)
					{
						done = false;
						break;
					}
				}
			}
			else
			{
				done = false;
			}
			// The last argument false means the decision is not kept, so the page is asked again
			// next time.
			geoCallback.invoke(geoOrigin, done, false);
			geoCallback = null;
			geoOrigin = null;
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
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
	
	
	final class ChromeClient extends WebChromeClient
	{
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Each quota overflow grants twice the estimated size, for example 10 MB for an
			// estimate of 5 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (!geolocationEnabled)
			{
				callback.invoke(origin, false, false);
				return;
			}
			
			// Both fine and coarse location must already be granted for an immediate yes.
			if (ContextCompat.checkSelfPermission(Html59606.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Html59606.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				callback.invoke(origin, true, false);
				return;
			}
			
			// Stored before any request so that onRequestPermissionsResult or the dialog buttons
			// can answer the prompt later.
			geoCallback = callback;
			geoOrigin = origin;
			
			// If no rationale is needed, the system request is made at once; otherwise an
			// explanation dialog comes first, and its OK button makes the same request.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(Html59606.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
					!ActivityCompat.shouldShowRequestPermissionRationale(Html59606.this, Manifest.permission.ACCESS_COARSE_LOCATION))
			{
				ActivityCompat.requestPermissions(Html59606.this, locationPermissions, 1);
				return;
			}
			
			String msg = getString(R.string.location_permission_request);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Html59606.this, locationPermissions, 1);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							geoCallback.invoke(geoOrigin, false, false);
							break;
						default:
							break;
					}
				}
			};
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Dismissing the dialog denies location, just as Cancel does.
					geoCallback.invoke(geoOrigin, false, false);
				}
			};
			
			new AlertDialog.Builder(Html59606.this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
		}
	}
}
