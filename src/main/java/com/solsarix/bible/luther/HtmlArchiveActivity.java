/*
 * Shows bundled HTML pages in a WebView, starting from the asset page named by an intent extra,
 * from saved history, or from a default URL resource. AppWebViewClient routes each navigation: app
 * links and dial, SMS, mail, map, store and video schemes leave as intents, other URLs load in
 * place, and a blank page replays the last routed URL. Page start and finish callbacks share the
 * loading flag and refreshUrl with the options menu, so the refresh item expands during a load and
 * refresh targets the last real page. Lifecycle methods forward pause and resume to the WebView
 * and cookie sync. AppWebChromeClient parks a geolocation callback until
 * onRequestPermissionsResult answers request code 1.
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

import com.solsarix.bible.luther.AdUnits;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HtmlArchiveActivity extends AndromoActivity {

	int pendingIndex = -1;
	private int pendingMode = -1;
	WebView webView;
	
	/**
	 * When false, sms and smsto links go through openExternalUri and the in-app branch of
	 * shouldOverrideUri is skipped; it starts false here.
	 */
	private boolean useInAppHandling = false;
	/**
	 * Last non-blank URL whose load started; stays null until the first onPageStarted, so until
	 * then refresh falls back to reload().
	 */
	private String refreshUrl;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built mid-load still shows the expanded refresh item.
	 */
	private boolean loading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and every prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * True between onResume and onPause; the connection-error dialog is only built while it is
	 * true.
	 */
	private boolean resumed;
	/**
	 * Drives four zoom and viewport settings together in onCreate; the on-screen zoom buttons stay
	 * hidden either way.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Looks up a public no-argument WebView method by name and calls it; does nothing once webView
	 * is null after onDestroy or a lost render process. Lookup, access and invocation failures are
	 * all swallowed, so pause and resume never throw from here.
	 */
	private void invokeWebViewMethod(String m){
		if (webView != null) {
			try {
				Method mt = WebView.class.getMethod(m);
				mt.invoke(webView);
			} catch (NoSuchMethodException e) {
				// The method is optional; ignore if it cannot be called
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Assigned in onCreateOptionsMenu; null until the menu exists, which is why every expand and
	 * collapse checks it.
	 */
	MenuItem refreshItem;
	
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
		return getString(R.string.Html59548_activity_title);
	}	
	
	/**
	 * One instance shared by every activity of this class because it is static; shouldShowAds
	 * queries it with the key "none".
	 */
	private static AdGate helper = new AdGate();
	
	@Override
	protected final boolean shouldShowAds() {
		return helper.isEnabled(this, "none");
	}	

	

	@Override
	protected final void setContentLayout() {
		
		setContentView(R.layout.webview_main);

	}

	@Override
	public final void loadAds() {
		super.loadAds();
		// The banner goes into contentAdLayout from webview_main, so setContentLayout must already
		// have run.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
	}	
	
	/**
	 * Expanding the refresh item shows its action view while a page loads; onPageFinished
	 * collapses it again.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}		
	}
	
	
	

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// onKeyDown consumes the back key while the WebView has history, so this inherited
		// handling only runs once history is exhausted.
		super.onBackPressed();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
		
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
		setActivityTitle(R.string.Html59548_activity_title);        
		// Must run before any CookieSyncManager.getInstance call in onResume, onPause or
		// onPageFinished, since getInstance throws if no instance was created.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);

		webView.setWebChromeClient(new AppWebChromeClient());

		if (geolocationEnabled) {
			// Initialize geolocation
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new AppWebViewClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, giving "/data/data/<package>/databases/".
		final String dbPath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(dbPath);
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);

		CookieManager.getInstance().setAcceptFileSchemeCookies(true);

		// Mixed content mode and per-view third-party cookies only exist from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// SDK_INT above 7 means API 8 or later, where setPluginState is available.
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		//Zoom
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen buttons are always hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Every download is handed to an ACTION_VIEW intent with its URL and MIME type; if no
		// activity handles that type, IntentHelper.openUrl gets the bare URL instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		        Intent i = new Intent(Intent.ACTION_VIEW);
		        i.setDataAndType(Uri.parse(url), mimetype);
		        try {
		            HtmlArchiveActivity.this.startActivity(i);
		          } catch (ActivityNotFoundException e) {
		        	  IntentHelper.openUrl(webView.getContext(), url); 
		          }
			}
		});
		
		
		
		// getStringExtra returns null when the extra is absent, so the check below covers both
		// null and the empty default.
		String navPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navPage = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
		}
			
		if (navPage != null && !navPage.equals("")) {			
			String startPageUrl = "file:///android_asset/Html59548" + navPage;			
			webView.loadUrl(startPageUrl);	
		} else {
		
			// Without a page name, restoreState brings back the history saved by
			// onSaveInstanceState; a fresh start loads the default URL resource.
			if (savedInstanceState != null) {	
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html59548_webview_content));	
			}
		}

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);		
		
    }
	

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.webview_options_menu, menu);		    
	    
	    refreshItem = menu.findItem(R.id.refresh);
	    
	    // If a load started before the menu was built, the refresh item is expanded now to match.
	    if (loading) {
	    	updateRefreshItem();		    	
	    }
	    
		return super.onCreateOptionsMenu(menu);  
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Nulling the field makes the null checks in the other callbacks skip the destroyed view.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}



	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history and consumes the event only while there is somewhere
		// to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
		return super.onKeyDown(keyCode, event);
	}



	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// refreshUrl is preferred over reload() because after an error the current page is
		// about:blank, and reload() would only reload the blank page.
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				if (refreshUrl != null) {
					webView.loadUrl(refreshUrl);
				} else {
					webView.reload();
				}
			}
			
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}



	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();	
		// Forwards the pause to WebView.onPause by reflection, then stops cookie syncing until
		// onResume restarts it.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}



	/* (non-Javadoc)
	 * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    // Code 1 is the request code AppWebChromeClient uses for the location permissions.
	    switch (requestCode) {
		case 1: {
			// With no parked callback, the result was not started by the chrome client and goes to
			// the superclass.
			if (pendingCallback == null || pendingOrigin == null) {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				return;
			}

			boolean granted = false;

			// Granted only if there is at least one result and every result is granted: fine
			// granted and coarse denied gives false, and an empty array counts as denied.
			if (grantResults.length > 0) {
				granted = true;
				for (int r : grantResults) {
					if (r != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}

			// Answers the WebView without retaining the decision, then clears both fields so a
			// later result cannot invoke the same callback twice.
			pendingCallback.invoke(pendingOrigin, granted, false);
			pendingCallback = null;
			pendingOrigin = null;

			break;
		}
		default : {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	    }
	}



	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}



	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (webView != null) {
			// Writes the back/forward list into outState for restoreState in onCreate.
			webView.saveState(outState);	
		}
		
	}



	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	}





	/**
	 * Decides for each navigation whether the WebView loads it or an intent handles it, remembers
	 * the last routed URL in lastUrl, and tracks load state and errors.
	 */
	final class AppWebViewClient extends WebViewClient  {

		/**
		 * Destroys the crashed view and clears the field; returning true tells the system the app
		 * handled the loss so the app process is not killed.
		 */
		public final boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
			if (HtmlArchiveActivity.this.webView != null) {
				HtmlArchiveActivity.this.webView.destroy();
				HtmlArchiveActivity.this.webView = null;
			}
			return true;
		}

		/**
		 * Acts only when the failing URL equals refreshUrl, the page most recently started, so
		 * errors for other URLs are ignored. Loading about:blank replaces the error page, and
		 * onPageFinished then clears history.
		 */
		private void handleErrorPage(final WebView view, String failingUrl) {
			//Check if user is waiting for the page -> not initial startup page?
			if (refreshUrl != null && refreshUrl.equals(failingUrl)) {
				//Stop the load of the page
				view.loadUrl("about:blank");

				//Only show the dialog while the activity is in the foreground
				if (resumed && !isFinishing()) {
					//Show a dialog to inform the user and offer an option to retry
					android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(HtmlArchiveActivity.this);
					b.setTitle("No Internet connection");
					b.setMessage("Please check your connection and try again.");
					// Retry reloads refreshUrl, which still holds the failed URL because
					// onPageStarted never records about:blank.
					b.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							//Reload page
							if (refreshUrl != null) {
								view.loadUrl(refreshUrl);
							}
						}
					});
					b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							//Cancel
							dialog.dismiss();
						}
					});
					b.create().show();
					
				}
			}
		}


		/**
		 * Last URL routed by this client; starts empty and is replayed when a navigation to
		 * about:blank arrives.
		 */
		String lastUrl = "";

		public final void onLoadResource(WebView view, String url) {
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Records the URI before trying so a later about:blank can replay it. Any exception from
		 * starting the activity becomes a toast with the given message, skipped when the resource
		 * id is 0, and a false result.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int errorMessageRes) {
			lastUrl = uri.toString();

			try {
				Intent i = new Intent(action, uri);
				startActivity(i);
				return true;
			} catch (Exception e) {
				if (errorMessageRes != 0) {
					Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Like startIntentWithFallback, but the intent comes from IntentHelper.createIntent for
		 * the scheme and the failure message is fixed.
		 */
		private boolean openExternalUri(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try {
				Intent i = IntentHelper.createIntent(uri, scheme);
				startActivity(i);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}

			return true;
		}

		/**
		 * Returns true when the navigation was consumed here and false to let the WebView load it.
		 * The checks run in a fixed order, so with useInAppHandling set an sms link skips its own
		 * branch and reaches the in-app branch instead.
		 */
		private boolean shouldOverrideUri(WebView view, Uri u) {
			final String scheme = u.getScheme();
			final String url = u.toString();

			Uri appUri;
			if (UriChecks.isAppLink(u)) {
				appUri = u;
			}
			else {
				appUri = null;
			}

			// App links are consumed even when opening fails; the failure only produces a toast.
			if (appUri != null) {
				if (!IntentHelper.openAppLink(HtmlArchiveActivity.this, appUri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(appUri)), Toast.LENGTH_SHORT).show();
				} 
				lastUrl = u.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in but places no call.
				startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepare(UriChecks.toDialUri(u), 5432), R.string.dialer_not_available);
				return true;
			} 

			if (!useInAppHandling) {
				if ("sms".equals(scheme) || "smsto".equals(scheme)) {
					openExternalUri(IntentFactory.prepare(u, 5432), scheme);
					return true;
				} 
			}

			if ("mailto".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(u, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(u, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(u, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(u, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Internal URIs load in the WebView; any other URI is converted by
			// IntentFactory.toExternalUri and opened outside. An exception from these steps falls
			// to the toasts below.
			if (useInAppHandling) {
				Uri uri = null;
				String uriString = null;
				try {

					if (UriChecks.isInternal(u)) {
						lastUrl = url;
						return false;
					}

					uri = IntentFactory.toExternalUri(u);

					uriString = uri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), uriString);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = uriString;
					return true;
				} catch (Exception e) {
					// Fall through to the error message below
				}

				// The message names the most specific URI available: the shortened original if
				// internal, the converted URI if conversion succeeded, otherwise the original.
				if (UriChecks.isInternal(u)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.describe(u))), Toast.LENGTH_SHORT).show();
				}              
				else if( uri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = uriString;
					return true;
				} 
				else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(u)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = url;
				return true;
			}

			// This asset URL loads in place without updating lastUrl.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}

			// A blank page replays lastUrl: after a mailto link, lastUrl holds that mailto URI, so
			// the listed schemes are routed again as intents instead of being loaded into the
			// WebView.
			if ("about:blank".equalsIgnoreCase(url)) {
				u = Uri.parse(lastUrl);

				boolean reloadUri = false;
				if (u != null) {
					final String uScheme = u.getScheme();
					reloadUri = "andromo".equals(uScheme) || "tel".equals(uScheme) || "mailto".equals(uScheme) || "geo".equals(uScheme) || "market".equals(uScheme) || "vnd.youtube".equals(uScheme) || "sms".equals(uScheme) || "smsto".equals(uScheme);
				}

				if (reloadUri) {
					shouldOverrideUri(view, u);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}

			lastUrl = url;
			return false;
		}

		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed so the WebView loads nothing.
			if (url != null && !url.equals("")) {
				return shouldOverrideUri(view, Uri.parse(url));
			} else {
				lastUrl = url;
				return true;
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return shouldOverrideUri(view, request.getUrl());
		}

		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			// Flushes cookies set during the load to storage.
			CookieSyncManager.getInstance().sync();

			// Clearing history after the blank error placeholder keeps the back key from stepping
			// into the failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}

		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps refresh and Retry aimed at the page that failed.
			if (!url.equals("about:blank")) {
				refreshUrl = url;
			}

			loading = true;
			updateRefreshItem();
		}

		/**
		 * Both error callbacks reduce to the failing URL; the match against refreshUrl decides
		 * whether anything happens.
		 */
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleErrorPage(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
			error.getErrorCode();
			handleErrorPage(view, request.getUrl().toString());
		}
	}

	/**
	 * Set when a geolocation prompt needs a runtime permission; answered and cleared by
	 * onRequestPermissionsResult, or answered by the rationale dialog's cancel paths.
	 */
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;
	/**
	 * Both location permissions are requested together under request code 1.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	final class AppWebChromeClient extends WebChromeClient {

		/**
		 * Three outcomes: geolocation off denies at once, either permission missing parks the
		 * callback and asks, and both held allows; the false third argument means the answer is
		 * not retained.
		 */
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
			} else if (ContextCompat.checkSelfPermission(HtmlArchiveActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(HtmlArchiveActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// We need to request permissions from the user for location
				pendingCallback = callback;
				pendingOrigin = origin;

				// When the system says to explain first, a dialog runs before the request; OK
				// requests the permissions, while Cancel or dismissal denies through the parked
				// callback.
				if (ActivityCompat.shouldShowRequestPermissionRationale(HtmlArchiveActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(HtmlArchiveActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

					String msg = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(HtmlArchiveActivity.this, locationPermissions, 1);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingCallback.invoke(pendingOrigin, false, false);
								break;
							}
						}
					};

					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingCallback.invoke(pendingOrigin, false, false); 
						}							
					};

					android.support.v7.app.AlertDialog.Builder aDialog = new android.support.v7.app.AlertDialog.Builder(HtmlArchiveActivity.this).setMessage(msg);
					aDialog.setPositiveButton(android.R.string.ok, dialogClickListener);
					aDialog.setNegativeButton(android.R.string.cancel, dialogClickListener);
					aDialog.setOnCancelListener(cancelListener);
					aDialog.create().show();
				} else {
					ActivityCompat.requestPermissions(HtmlArchiveActivity.this, locationPermissions, 1);
				}
			} else {
				callback.invoke(origin, true, false);
			}
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The quota is raised to twice the estimated size, so a 5 MB estimate yields a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

	}
}
