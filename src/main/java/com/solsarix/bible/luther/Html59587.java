/*
 * Shows bundled HTML pages or a configured start page in a WebView with JavaScript, DOM storage,
 * cookies and optional zoom turned on. onCreate picks the first page from a navigation extra,
 * saved state or a string resource. The chrome client answers page location prompts through the
 * runtime permission flow. The page client records the last started URL in failedUrl, so refresh
 * and the error dialog can retry it, and hands app, tel, sms, mailto, geo, market and YouTube
 * links to other activities through intents. Lifecycle callbacks pause and resume the view and
 * cookie syncing, and pageVisible decides whether the error dialog may appear.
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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("SetJavaScriptEnabled")
public class Html59587 extends AndromoActivity {

	/////////////////////////////////////////////////////////////////////////////
	///// SECTION: Settings
	/////////////////////////////////////////////////////////////////////////////
	
	// Geo-location support. To enable GPS or other location services, change the setting below
	// to "true".
	private boolean geolocationEnabled = false;

	// Enables zoom controls, overview mode and the wide viewport for the page.
	private boolean zoomEnabled = true;
	
	private static final String pagePrefix = "file:///android_asset/Html59587";
	
	/**
	 * Both location permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult checks before answering the pending geolocation callback.
	 */
	private static String[] locationPermissions = new String[]{
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };
	
	/**
	 * Static, so one gate is shared by every instance; shouldShowAds asks it whether banners apply
	 * here.
	 */
	private static AndromoActivity.AdGate settingsChecker = new AndromoActivity.AdGate();
	
	/////////////////////////////////////////////////////////////////////////////
	///// ENDSECTION: Settings
	/////////////////////////////////////////////////////////////////////////////

   	
	WebView webView;
	
	int pendingIndex = -1;
	
	private int savedIndex = -1;
	
	// Last URL that started loading; used to retry the load on refresh or after an error
	
	private String failedUrl;			
	/**
	 * True between onResume and onPause; handleLoadError shows its retry dialog only while this
	 * holds, so a backgrounded activity never raises one.
	 */
	private boolean pageVisible;
	
	/**
	 * When true, handleUri skips its own sms handling and sends every unlisted, non-internal link
	 * to an external app; while false, unlisted links reach the asset, about:blank and default
	 * branches instead.
	 */
	private boolean fallbackSchemeHandling = false;
	
	/////////////////////////////////////////////////////////////////////////////
	///// SECTION: Initialization
	/////////////////////////////////////////////////////////////////////////////
	
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override protected final String getActivityType() {
		return "HTML Archive";
	}
	
    @Override
    protected final String getActivityTitle() {
		return getString(R.string.Html59587_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds() {
		return settingsChecker.isEnabled(this, "none");
	}
	
	@Override
	protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
	}
	
    @Override
    public final void loadAds() {
    	// The base ad loading runs first, then the content banner is placed into the layout's ad
    	// container.
    	super.loadAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

	/////////////////////////////////////////////////////////////////////////////
	///// ENDSECTION: Initialization
	/////////////////////////////////////////////////////////////////////////////
	
	/////////////////////////////////////////////////////////////////////////////
	///// SECTION: Menu
	/////////////////////////////////////////////////////////////////////////////
    
    MenuItem refreshItem;
    /**
     * Set in onPageStarted and cleared in onPageFinished; lets onCreateOptionsMenu restore the
     * loading indicator when the menu is built while a page is still loading.
     */
    private boolean pageLoading = false;

    /**
     * Expanding the refresh item's action view marks a load in progress; before the menu exists
     * this does nothing, which is why onCreateOptionsMenu calls it again.
     */
    protected final void updateRefreshIcon() {
    	if (refreshItem != null) {
    		MenuItemCompat.expandActionView(refreshItem);
    	}
    }
    
   @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the page client can expand and collapse it as loads start and finish.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
        	updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.refresh: {
	        	if (webView != null) {
	            	// failedUrl holds the last non-blank URL that started, so after an error has
	            	// replaced the page with about:blank, refresh loads the intended page instead
	            	// of reloading the blank one.
	            	if (failedUrl != null) {
		            	webView.loadUrl(failedUrl);
	    			} else {
		            	webView.reload();
	    			}
	        	}
	        	return true;
	        }
            default: {
            	return super.onOptionsItemSelected(item);
            }
        }
    }
    
	/////////////////////////////////////////////////////////////////////////////
	///// ENDSECTION: Menu
	/////////////////////////////////////////////////////////////////////////////
	
	
	/////////////////////////////////////////////////////////////////////////////
	///// SECTION: App lifecycle
	/////////////////////////////////////////////////////////////////////////////
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setActivityTitle(R.string.Html59587_activity_title);
        
		// Must run before onPause, onResume and onPageFinished call CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		WebChromeClientImpl client = new WebChromeClientImpl();
		webView.setWebChromeClient(client);
		// Only enabled with the flag; otherwise the chrome client also refuses each prompt.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
    	// Custom client that handles load failures and links the WebView can't open itself
    	
    	WebViewClient pageClient = new PageWebViewClient();
		webView.setWebViewClient(pageClient);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, so a package p stores web databases under
        // /data/data/p/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        
	    // Mixed content mode and the third-party cookie setting exist only from Lollipop on.
	    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
	    	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
	    }
       
        if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// With zoomEnabled, pinch zoom works but the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads go to any app that can view the URL with its MIME type; if none exists, the
		// URL is opened through IntentHelper instead.
		webView.setDownloadListener(new DownloadListener() {
		    @Override
		    public void onDownloadStart(String url, String userAgent,
		                                String contentDisposition, String mimetype,
		                                long contentLength) {
		        Intent i = new Intent(Intent.ACTION_VIEW);
		        i.setDataAndType(Uri.parse(url), mimetype);
		        try {
		        	startActivity(i);
		        } catch (ActivityNotFoundException e) {
		        	IntentHelper.openUrl(webView.getContext(), url);
		        }
		    }
		});
        
		// Load the page named by the navigation intent extra if given, otherwise restore the
		// saved state or load the default page content.

		String navigationPage = "";
        Intent intent = getIntent();
        if(intent != null) {
        	// getStringExtra returns null when the extra is absent, hence the null check below.
        	navigationPage = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
        }
        
		// A navigation page takes priority over saved state, so a recreated activity launched with
		// the extra loads that page and drops its restored history.
		if (navigationPage != null && !navigationPage.equals("")) {
            String initialPageUri = pagePrefix + navigationPage;
            webView.loadUrl(initialPageUri);
	    } else {
	        if (savedInstanceState != null) {
	            webView.restoreState(savedInstanceState);
	        } else {
	        	webView.loadUrl(getString(R.string.Html59587_webview_content));
	        }
	    }
		
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
	}
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

    /**
     * Calls a no-argument WebView method by name through reflection; a missing method or a failing
     * call is caught and ignored, so onPause and onResume carry on either way.
     */
    private void invokeWebViewMethod(String method) {
    	if (webView != null) {
    		try {
    			Method pauseMethod = WebView.class.getMethod(method);
            	pauseMethod.invoke(webView);
    		} catch (NoSuchMethodException e) {
    		} catch (IllegalAccessException e) {
    		} catch (InvocationTargetException e) {
    		}
    	}
    }
    
    @Override
    public void onDestroy() {
    	if (webView != null) {
    		// The view is destroyed and the field nulled before the base onDestroy; every later
    		// use of webView in this class checks for null first.
    		webView.destroy();
    		webView = null;
    	}
    	super.onDestroy();
    }
    
   @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView's own history first and falls to the default handling only when
        // there is nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
        	webView.goBack();
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // Pauses the WebView and stops cookie syncing while hidden; onResume undoes both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();      
        pageVisible = false;
    }
    
 
    @Override
    public void onResume() {
        super.onResume();
        
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        pageVisible = true;
    }

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
		if (webView != null) {
	    	// Stores the WebView's back/forward history in the bundle that onCreate later hands to
	    	// restoreState.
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
    
	/////////////////////////////////////////////////////////////////////////////
	///// ENDSECTION: App Lifecycle
	/////////////////////////////////////////////////////////////////////////////
	
    /////////////////////////////////////////////////////////////////////////////
    ///// SECTION: WebChromeClient implementation
    /////////////////////////////////////////////////////////////////////////////

    final class WebChromeClientImpl extends WebChromeClient {
    	
    	/**
    	 * Granted at once if both location permissions are held, refused if geolocation is off,
    	 * otherwise parked in geoCallback and geoOrigin until the permission flow ends. The last
    	 * false argument means the answer is not retained for later prompts.
    	 */
    	@Override
    	public void onGeolocationPermissionsShowPrompt (String origin, GeolocationPermissions.Callback callback) {
    		if (geolocationEnabled) {
    			if (ContextCompat.checkSelfPermission(Html59587.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
    					ContextCompat.checkSelfPermission(Html59587.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
    				callback.invoke(origin, true, false);
    			} else {
        			// Stored for the dialog listeners and onRequestPermissionsResult; a second
        			// prompt arriving first replaces the earlier pending one.
        			geoCallback = callback;
        			geoOrigin = origin;
        			
    				// If either permission was denied before, an explanation is shown first: OK
    				// requests both permissions, while Cancel or dismissing the dialog refuses the
    				// origin.
    				if (ActivityCompat.shouldShowRequestPermissionRationale(Html59587.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
        					ActivityCompat.shouldShowRequestPermissionRationale(Html59587.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
        				
        				String promptMsgText = getString(R.string.location_permission_request);
        				
        				DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                    		
    	        			@Override
    	        			public void onClick(DialogInterface dialog, int which) {
    	        				switch (which) {
    	        				case DialogInterface.BUTTON_POSITIVE:
    	    						ActivityCompat.requestPermissions(Html59587.this, locationPermissions, 1);
    	        					return;
    	        				case DialogInterface.BUTTON_NEGATIVE:
    	        					// Cancel refuses the stored origin without requesting any
    	        					// permission.
    	        					geoCallback.invoke(geoOrigin, false, false);
    	        				}
    	        			}
    	    			};

    	    			DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener() {
    						
    						@Override
    						public void onCancel(DialogInterface dialog) {
    							geoCallback.invoke(geoOrigin, false, false);
    						}
    					};
        				
        				new AlertDialog.Builder(Html59587.this)
        						.setMessage(promptMsgText)
				            	.setPositiveButton(android.R.string.ok, l)
				            	.setNegativeButton(android.R.string.cancel, l)
				            	.setOnCancelListener(ocl)
				            	.create().show();
                    } else {
            			// No rationale is needed, so the system request appears directly and its
            			// answer arrives in onRequestPermissionsResult.
            			ActivityCompat.requestPermissions(Html59587.this, locationPermissions, 1);
                    	
                    }
    			}
    			
    		} else {
    			callback.invoke(origin, false, false);
    		}
    	}
    	
    	@Override
    	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
    	  // Grants twice the estimated size, so an estimate of 5 MB raises the quota to 10 MB.
    	  quotaUpdater.updateQuota(estimatedSize * 2); 
    	}
    }

	/**
	 * Pending geolocation answer, set while a permission request or rationale dialog is
	 * outstanding and cleared once onRequestPermissionsResult has used it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		// Only request code 1 with a pending callback is handled here; every other result goes to
		// the base class.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			// An empty results array counts as denied; otherwise every entry must be granted, so
			// one denial out of two gives false.
			boolean geoAllowed = grantResults.length > 0;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					geoAllowed = false;
					break;
				}
			}
			
			geoCallback.invoke(geoOrigin, geoAllowed, false);
			
			// Cleared so a later result cannot answer the same origin a second time.
			geoCallback = null;
			geoOrigin = null;
			
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
    
    
	/////////////////////////////////////////////////////////////////////////////
	///// ENDSECTION: WebChromeClient implementation
	/////////////////////////////////////////////////////////////////////////////
	
    
	/////////////////////////////////////////////////////////////////////////////
	///// SECTION: WebViewClient implementation
	/////////////////////////////////////////////////////////////////////////////
        
    final class PageWebViewClient extends WebViewClient {
    	
    	@Override
    	public void onLoadResource(WebView view, String url) {
		}
    	
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		
    		// Ends the loading state that onPageStarted began and collapses the refresh action
    		// view.
    		pageLoading = false;
        	
        	if (refreshItem != null) {
        		MenuItemCompat.collapseActionView(refreshItem);
        	}
    		
    		// Flushes cookies set during the load to storage.
    		CookieSyncManager.getInstance().sync();
    		
    		// Clear the history once the blank page has finished loading.
    		
    		if (url.equals("about:blank")) {
    			// handleLoadError swaps a failed page for about:blank; clearing the back/forward
    			// list here leaves onKeyDown's back handling nothing to return to.
    			view.clearHistory();
    		}
    	}
    	
    	@SuppressLint("DefaultLocale") @Override
    	public void onPageStarted(WebView view, String url, Bitmap icon) {
    		// about:blank is skipped so failedUrl keeps the page that failed, and refresh or Retry
    		// can load it again after the blank page replaces it.
    		if (!url.equals("about:blank")) {
    			failedUrl = url;
    		}

    		pageLoading = true;

    		updateRefreshIcon();
    	}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Legacy error callback; like the newer overload it reduces to a URL check in
			// handleLoadError.
			handleLoadError(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(
				WebView view, 
				WebResourceRequest request,
				WebResourceError error) {

		    int errorCode = error.getErrorCode();
		    Uri failingUri = request.getUrl();
		    
		    // Only the failing URL is used; handleLoadError compares it with failedUrl, so errors
		    // for sub-resources such as images cause no action.
		    String failingUrl = failingUri.toString();
		
		    handleLoadError(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true reports the lost renderer as handled. After webView is nulled,
			// refresh, back and the lifecycle callbacks skip their WebView calls.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
		    return true; // mean we handled it
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	
		@SuppressWarnings("deprecation")
		@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed here: the load is blocked and only lastUrl is
			// updated.
			if (url != null && !url.equals("")) {	
				return handleUri(view, Uri.parse(url));
			} else {
				lastUrl = url;
				return true;
			}
		}
		
		@TargetApi(Build.VERSION_CODES.N)
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// API 24+ path; the request URI goes straight to handleUri.
			return handleUri(view, request.getUrl());
		}
		
		/**
		 * Last URL that handleUri routed or let load; the about:blank branch uses it to repeat a
		 * hand-off or reload the previous page.
		 */
		String lastUrl = "";
		
		@SuppressWarnings("deprecation")
		private boolean handleUri(final WebView view, Uri uri) {
			// Returns true when the link is consumed here and false to let the WebView load it.
			// Checks run in a fixed order: app links, tel, sms (only without fallback), mailto,
			// geo, market, vnd.youtube, then either the fallback block or the asset and
			// about:blank cases.
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			// Handle in-app andromo links.
			
            if (UriChecks.isAppLink(uri)) {
				
            	// A failed app-link open only shows a toast; the link still counts as handled.
            	if (!IntentHelper.openAppLink(Html59587.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)),Toast.LENGTH_SHORT).show();
				}

            	lastUrl = uri.toString();
				return true;
			}
        	 
        	// Handle tel: links using the phone/dialer app.    		
        	if ("tel".equals(scheme)) {
        		// ACTION_DIAL only fills in the number in the dialer, so no call starts without
        		// the user.
        		launchIntent(Intent.ACTION_DIAL, IntentFactory.prepare(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
        		return true;
			}
        	 
			// Handle sms: links
			if (!fallbackSchemeHandling) {
				if ("sms".equals(scheme)|| "smsto".equals(scheme)) {
					Uri smsUri = IntentFactory.prepare(uri, 5432);
					startSchemeIntent(smsUri, scheme);
					return true;
				}
			}
		   		
    		// Handle mailto: links using email.   		
    		if ("mailto".equals(scheme)) {
    			// These scheme branches return true even when no app opens the link, because
    			// launchIntent reports that failure with its own toast.
    			Uri mailUri = IntentFactory.prepare(uri, 5418);
    			launchIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
    			return true;
			}

    		// Handle geo: URLs
    		if ("geo".equals(scheme)) {
    			Uri mapUri = IntentFactory.prepare(uri, 5418);
    			launchIntent(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
    			return true;
    		}
    		
    		if ("market".equals(scheme)) {
    			Uri marketUri = IntentFactory.prepare(uri, 5432);
    			launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
    			return true;
    		}

    		if ("vnd.youtube".equals(scheme)) {
    			Uri youtubeUri = IntentFactory.prepare(uri, 5383);
    			launchIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
    			return true;
    		}
    		
			// Fallback handling: open links the WebView does not load itself in an external app
			if (fallbackSchemeHandling) {
				Uri intentUri = null;
				String intentUrl = null;
				
				try {
					// Internal links still load in the WebView, even in fallback mode.
					if (UriChecks.isInternal(uri)) {
						lastUrl = url;
		    			return false;
		    		}
					
					intentUri = IntentFactory.toExternalUri(uri);
					intentUrl = intentUri.toString();

					try {
	            		// A missing handler only shows a toast; the link is still treated as
	            		// handled.
	            		IntentHelper.openUrl(view.getContext(), intentUrl);
	            	} catch (ActivityNotFoundException e2) {
	            		Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	            	}
           			
   					lastUrl = intentUrl;
   					return true;
				} catch (Exception e) {
				}
				
				// Reached only when an exception escaped the block above; the toast names the
				// shortened original link, the converted link if conversion succeeded, or the raw
				// link.
				if (UriChecks.isInternal(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.describe(uri))),Toast.LENGTH_SHORT).show();
				} else if (intentUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(intentUri)),Toast.LENGTH_SHORT).show();
					lastUrl = intentUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)),Toast.LENGTH_SHORT).show();
				}
				lastUrl = url;
				return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				// Do nothing
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				
				// If the last URL used one of the schemes handled above, handle it again;
				// otherwise load it in the WebView
				
				Uri lastUri = Uri.parse(lastUrl);
				// When lastUrl's scheme is one handled above, tel for example, handleUri runs on
				// it again so the hand-off repeats; after an ordinary https page, that page is
				// reloaded in the view.
				boolean usableLastNonBlankUrl = false;
				if (lastUri != null) {
					String lastUriScheme = lastUri.getScheme();
					usableLastNonBlankUrl = 
							"andromo".equals(lastUriScheme) ||
							"tel".equals(lastUriScheme) ||
							"mailto".equals(lastUriScheme) ||
							"geo".equals(lastUriScheme) ||
							"market".equals(lastUriScheme) ||
							"vnd.youtube".equals(lastUriScheme) ||
							"sms".equals(lastUriScheme) ||
							"smsto".equals(lastUriScheme);
				}

		    	if (usableLastNonBlankUrl) {
		    		handleUri(view, lastUri);
		    	} else {
					view.loadUrl(lastUrl);
		    	}

				return true;
			}
			
			// Any other link is recorded and loaded by the WebView itself.
			lastUrl = url;
    		return false;
    	}
        
		@SuppressLint("DefaultLocale")
		private void handleLoadError(final WebView view, String url) {
			// Acts only when the error belongs to the last started main URL. The page is replaced
			// with about:blank, and a retry dialog appears only if the activity is visible and not
			// finishing.
			if (failedUrl != null && failedUrl.equals(url)) {
				view.loadUrl("about:blank");

				if (pageVisible && !isFinishing()) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Html59587.this);
					alertBuilder.setTitle("No Internet connection");
					alertBuilder.setMessage("Please check your connection and try again.");
					alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retry reloads failedUrl, which the about:blank load does not
							// overwrite.
							if (failedUrl != null) {
								view.loadUrl(failedUrl);
							}
						}
					});
					
					alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

		        	AlertDialog dialog = alertBuilder.create();
		        	dialog.show();
				}
			} 
		}

		@SuppressWarnings("unused")
		private boolean launchIntent(String intentAction, Uri name, int failureTextId) {
    		// Set before the attempt, so lastUrl holds the target even when no app can open it.
    		lastUrl = name.toString();
			try {
				Intent intent = new Intent(intentAction, name);
    			startActivity(intent);
    			return true;
    		} catch (Exception e) {
    			// A zero text id suppresses the toast; the handleUri calls ignore the returned
    			// value.
    			if (failureTextId != 0) {
    				Toast.makeText(getApplicationContext(), failureTextId, Toast.LENGTH_SHORT).show();
    			}
    			return false;
    		}
		}
		
		private boolean startSchemeIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			
			// Attempt to open the URI in an app. If one opens, return true, otherwise if there is no app, return false.
    		try {
    			// Any exception from building or starting the intent ends in the generic toast and
    			// a false result.
    			Intent i = IntentHelper.createIntent(uri, scheme);
    			startActivity(i);
    			return true;
    		} catch (Exception e) {
    			Toast.makeText(getApplicationContext(), com.solsarix.bible.luther.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
    			return false;
    		}
		}
    }
    
	/////////////////////////////////////////////////////////////////////////////
	///// ENDSECTION: WebViewClient implementation
	/////////////////////////////////////////////////////////////////////////////
}
