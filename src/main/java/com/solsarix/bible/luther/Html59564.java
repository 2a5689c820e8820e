/*
 * Shows an HTML archive in a WebView and sends links whose schemes the WebView should not open
 * (phone, SMS, mail, map, store, video and app links) to other apps through intents.
 * PageWebViewClient routes each navigation through handleUrl, tracks the page being loaded in
 * currentUrl, drives the refresh item as a loading indicator and shows a retry dialog when the
 * current page fails. ChromeWebClient answers storage-quota and geolocation prompts; a pending
 * location prompt is parked in geoCallback and geoOrigin until onRequestPermissionsResult answers
 * it with request code 1. Lifecycle methods pause and resume the WebView, start and stop cookie
 * syncing, and save and restore its history.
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

public class Html59564 extends AndromoActivity {

	/**
	 * Static, so every instance of this activity asks the same AdGate whether ads are shown.
	 */
	private static AdGate sharedHelper = new AdGate();
	
	/**
	 * Fine and coarse location are requested together; the prompt handler only grants access when
	 * both are held.
	 */
	private static String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private int requestedCode = -1;
	private boolean openExternally = false;
	private boolean isLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's pending geolocation prompt between the permission request and its
	 * result; it is cleared once answered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Set in onResume and cleared in onPause, so the retry dialog is only shown while the activity
	 * is in the foreground.
	 */
	private boolean isResumed;

	/**
	 * Reacts only when the failing URL equals currentUrl, because the error callbacks can also
	 * fire for other URLs, and a failed image or script should not blank the page.
	 */
	void showRetryDialog(WebView webView, final String failingUrl) {
		if(currentUrl != null) {
			//Only show dialog if the failing url was the current url
			boolean showDialog = false;
			if(currentUrl.equals(failingUrl)) {
				showDialog = true;
			}

			if(showDialog) {
				// Swaps the error page for a blank one; onPageStarted skips about:blank, so
				// currentUrl still names the failed page for Retry.
				webView.loadUrl("about:blank");

				// Avoids attaching a dialog to an activity that is not in the foreground or is
				// already closing.
				if(isResumed && !isFinishing()) {
					final WebView v = webView;
					new android.support.v7.app.AlertDialog.Builder(Html59564.this)
						.setTitle("No Internet connection")
						.setMessage("Please check your connection and try again.")
						.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									if(currentUrl != null) {
										// Reads currentUrl when Retry is tapped, not when the
										// dialog was built, so it reloads the latest page that
										// started loading.
										v.loadUrl(currentUrl);
									}
								}
							})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							})
						.create()
						.show();
				}
			}
		}
	}

	final class PageWebViewClient extends WebViewClient {
	    
		/**
		 * The last address handled or loaded, kept so that a later navigation to about:blank can
		 * repeat it; it starts empty.
		 */
		String lastUrl = "";
		
		/**
		 * Tries the cases in order and returns true when the navigation is consumed (sent to an
		 * intent or dropped) or false to let the WebView load it. App links are checked first,
		 * then fixed schemes; only after those come the external-mode branch, the asset URL and
		 * about:blank. Every other URL falls through to the WebView.
		 */
		private boolean handleUrl(WebView view, Uri uri) {

		    String scheme = uri.getScheme();
            String fullUrl = uri.toString();

            if (UriChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html59564.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if("tel".equals(scheme)) {
                // Uses ACTION_DIAL, which opens the dialer with the number filled in rather than
                // placing the call.
                Uri dialUri = UriChecks.toDialUri(uri);
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepare(dialUri, 5432), R.string.dialer_not_available);
                return true;
            } else if(!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openInExternalApp(IntentFactory.prepare(uri, 5432), scheme);
                return true;
            } else if("mailto".equals(scheme)) {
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
            } else if (openExternally) {

                Uri intentUri = null;
                String intentUrl = null;
                boolean success = false;
                try {
                    // Internal URLs (app pages, about:) stay in the WebView even in external mode; others are
                    // resolved and passed to a browser.
                    if (UriChecks.isInternal(uri)) {
                        lastUrl = fullUrl;
                        return false;
                    }
                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUrl = intentUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException ignored) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    // Also reached when no app could take the URL: the toast has been shown and
                    // the link still counts as handled.
                    success = true;
                } catch (Exception ignored) {
                }

                // Reaching past this check means resolving or opening threw. The toast then names
                // the resolved address when one was obtained, otherwise the original URI.
                if (success) {
                    lastUrl = intentUrl;
                    return true;
                }

                if (UriChecks.isInternal(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.describe(uri))), Toast.LENGTH_SHORT).show();
                } else if (intentUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(intentUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = intentUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = fullUrl;
                return true;
            }
		    
		    // This asset URL is always left for the WebView to load, and lastUrl is not changed.
		    if("file:///android_asset/webkit/".equals(fullUrl)) {
		        return false;
		    } else if("about:blank".equalsIgnoreCase(fullUrl)) {
		        //Re-handle the previous url if it was an andromo:, tel:, mailto:, geo:, market:, vnd.youtube: or sms link, otherwise reload it
		        Uri uriLast = Uri.parse(lastUrl);
		        // Uri.parse does not return null for a non-null string, so the scheme check below
		        // decides between the two paths.
		        boolean isExternal = false;
		        if(uriLast != null) {
		            String schemeLast = uriLast.getScheme();
		            
		            if("andromo".equals(schemeLast) || "tel".equals(schemeLast) || "mailto".equals(schemeLast)
                            || "geo".equals(schemeLast) || "market".equals(schemeLast) || "vnd.youtube".equals(schemeLast) ||
                            "sms".equals(schemeLast) || "smsto".equals(schemeLast)) {
		                isExternal = true;
		            }
		        }
		        
		        // For example, after a tel: link lastUrl is that tel: address, so a jump to
		        // about:blank opens the dialer again instead of loading the tel: URL in the
		        // WebView.
		        if(isExternal) {
		            handleUrl(view, uriLast);
		        } else {
		            view.loadUrl(lastUrl);
		        }
		        
		        return true;
		    } else {
                //Url was not handled by any scheme, let the webview load it
                lastUrl = fullUrl;
                return false;
		    }

		}

		/**
		 * Records the URI in lastUrl before launching, so it is remembered even if no app handles
		 * it. An errorMessageRes of 0 fails silently; any other value is shown as a toast.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessageRes) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorMessageRes != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
                }
            }
		    return false;
		}
		
        /**
         * Builds the intent through IntentHelper with the scheme as tag, and shows a generic toast
         * if no activity starts.
         */
        private boolean openInExternalApp(Uri uri, String tag) {
            lastUrl = uri.toString();
            
            try {
                Intent intent = IntentHelper.createIntent(uri, tag);
                startActivity(intent);
                return true;
            } catch(Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }		
		
		/**
		 * Called when loading finished
		 */
        @Override
        public void onPageFinished(WebView view, String url) {

            // Clearing the flag matters because onCreateOptionsMenu reads it when the menu is
            // created after loading has begun.
            isLoading = false;


            if(refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Writes cookies to storage after each page; the manager was created in onCreate.
            CookieSyncManager.getInstance().sync();

            //if URL is about:blank, we can safely remove pages from the history stack.
            if(url.equals("about:blank")) {
                // Once the blank page from the error path is showing, earlier history entries are
                // dropped.
                view.clearHistory();
            }

        }
        
        /**
         * Called when page started loading
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so the retry dialog and refresh still target the real page.
            if(!url.equals("about:blank")) {
                currentUrl = url;
            }

            isLoading = true;

            // Expands the refresh item as a spinner; onPageFinished collapses it.
            showLoadingIndicator();
        }

		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
        @Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		    return super.shouldInterceptRequest(view, url);
		}
		
		/**
		 * Destroys the activity's WebView and nulls the field; later callers such as refresh, back
		 * key and onDestroy check for null before using it.
		 */
		@Override
		public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
		    if(webView != null) {
		        webView.destroy();
		        webView = null;
		    }
		    //return true so this doesn't bring down the app.
		    return true;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {

            // A null or empty URL is consumed so nothing loads, and it is stored as lastUrl.
            if(urlString == null || urlString.equals("")) {
                lastUrl = urlString;
                return true;
            }

		    return handleUrl(view, Uri.parse(urlString));
		}

		@TargetApi(Build.VERSION_CODES.N)
        @Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		    return handleUrl(view, request.getUrl());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		    // Older overload of the error callback, handled the same way as the newer one below.
		    showRetryDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
        @Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();

		    // Passes the request URL as a string so showRetryDialog can compare it with
		    // currentUrl.
		    showRetryDialog(view, request.getUrl().toString());
		}
		
	}
	
	final class ChromeWebClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
          // Grants twice the estimated size; for example, an estimate of 5 MB gets a 10 MB quota.
          quotaUpdater.updateQuota(estimatedSize * 2);
        }

        // The Geolocation permissions prompt
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // When geolocation is off the origin is refused at once; the final false means the
            // choice is not remembered.
            if(!geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else {
                
                if(android.support.v4.content.ContextCompat.checkSelfPermission(Html59564.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html59564.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both permissions are already held, so the origin is allowed for this request
                    // only and the choice is not kept.
                    callback.invoke(origin, true, false);;
                } else {
                    geoCallback = callback;
                    geoOrigin = origin;
                    
                    boolean okToRequest = true;
                    
                    // If Android suggests explaining the request, a dialog is shown first and the
                    // request is made only from its OK button.
                    if(ActivityCompat.shouldShowRequestPermissionRationale(Html59564.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html59564.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        okToRequest = false;
                        
                        String message = getString(R.string.location_permission_request);
                        
                        DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 is the one onRequestPermissionsResult
                                        // matches to answer the parked prompt.
                                        ActivityCompat.requestPermissions(Html59564.this, LOCATION_PERMISSIONS, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User cancelled the dialog
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        
                        DialogInterface.OnCancelListener oc = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without choosing also refuses the origin,
                                // so the WebView's prompt is always answered.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        
                        android.support.v7.app.AlertDialog.Builder ab = new android.support.v7.app.AlertDialog.Builder(Html59564.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, cl)
                            .setNegativeButton(android.R.string.cancel, cl)
                            .setOnCancelListener(oc);
                        
                        ab.create().show();
                    }
                    
                    // No explanation needed, so the system permission dialog is requested
                    // directly.
                    if(okToRequest) {
                        ActivityCompat.requestPermissions(Html59564.this, LOCATION_PERMISSIONS, 1);
                    }
                }
                
            }
        }
    }
	   
	/**
	 * Stays null until onCreateOptionsMenu runs; each use checks for null.
	 */
	MenuItem refreshItem; 
	
	int selectedIndex = -1;
	WebView webView;
	/**
	 * The last non-blank URL that started loading; used by Retry and by the refresh item.
	 */
	private String currentUrl;

	/**
	 * Calls a public no-argument WebView method by name through reflection. Missing, inaccessible
	 * or failing methods are ignored, and nothing happens when the WebView is null.
	 */
	private void invokeWebViewMethod(String method) {
		if(webView != null) {
			try {
				WebView.class.getMethod(method).invoke(webView);
			} catch(NoSuchMethodException e) {
			} catch(IllegalAccessException e) {
			} catch(InvocationTargetException e) {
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
		return getString(R.string.Html59564_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Delegates to the shared AdGate with the "none" key.
		return sharedHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		// Places the content banner in the layout's contentAdLayout container.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
	}

	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActivityTitle(R.string.Html59564_activity_title);
		
		// Must run before any CookieSyncManager.getInstance() call in the callbacks and lifecycle
		// methods.
		CookieSyncManager.createInstance(this);

		// Expects the layout set by setContentLayout to contain webView1 and contentAdLayout.
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeWebClient());
		
		// Geolocation is turned on in the WebView only when the flag allows it; otherwise
		// ChromeWebClient refuses every prompt.
		if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
		}
        
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);
        
        webView.getSettings().setDatabaseEnabled(true);
        // Stores WebView databases under the app's private data directory, built from the package
        // name.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);

        CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        // Mixed-content mode and third-party cookie settings exist only from Lollipop on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
        if(Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // Built-in pinch zoom follows zoomEnabled, while the on-screen zoom buttons are always
        // hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        
        webView.getSettings().setDisplayZoomControls(false);
        
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                // Tries to open the download with an app for its MIME type, and falls back to
                // opening the URL if none exists.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch(ActivityNotFoundException ane) {
                    //No application available to view this type, open the url instead
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });
        
        String startPage = "";
        Intent intent = getIntent();
        if(intent != null) {
            // Returns null when the extra is absent; that case is handled with the empty string
            // below.
            startPage = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
        }
        if(startPage == null || startPage.equals("")) {
            String url = getString(R.string.Html59564_webview_content);
            // Restoring history takes priority over the configured URL, so a recreated activity
            // returns to the page it was showing.
            if(savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(url);
            }
        } else {
            String localUrl = "file:///android_asset/Html59564".concat(startPage);
            webView.loadUrl(localUrl);
        }
	
        // Load Content pane advertising        
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		refreshItem = menu.findItem(R.id.refresh);
		// A page may already be loading when the menu is created, so the spinner is shown late.
		if(isLoading) {
			showLoadingIndicator(); 
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		if(webView != null) {
			// Destroys the WebView before the base class tears down the activity; the null check
			// covers a renderer crash that already destroyed it.
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView's history; the activity's normal back handling
		// applies only when there is no page to go back to.
		if((keyCode) == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
	        case R.id.refresh: {
	        	if(webView != null) {
	        	    // Reloads the tracked URL when known, which after an error replaces the blank
	        	    // page, and otherwise reloads whatever is shown.
	        	    if(currentUrl != null) {
	        	        webView.loadUrl(currentUrl);
	        	    } else {
	        	        webView.reload();
	        	    }
	        	}

	            return true;
	        }
	    }

	    return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pauses the WebView through reflection and stops cookie syncing until onResume.
		invokeWebViewMethod("onPause");
		
		CookieSyncManager.getInstance().stopSync();
		
		isResumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
	    // Results for other request codes, or with no prompt pending, go to the base class.
	    if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    } else {
	        
	        boolean allGranted = true;
	        
	        // An empty result array, which Android returns when the request is interrupted, counts
	        // as a denial.
	        if(grantResults.length > 0) {
	            for(int r : grantResults) {
	                if(r != PackageManager.PERMISSION_GRANTED) {
	                    allGranted = false;
	                    break;
	                }
	            }
	        } else {
	            allGranted = false;
	        }
	        
	        geoCallback.invoke(geoOrigin, allGranted, false);
	        // Cleared after answering, so a later result cannot invoke the same callback again.
	        geoCallback = null;
	        geoOrigin = null;
	    }
	}

	@Override
	public void onResume() {
		super.onResume();

		// Mirrors onPause: resumes the WebView, restarts cookie syncing and re-enables the retry
		// dialog.
		invokeWebViewMethod("onResume");
		
		CookieSyncManager.getInstance().startSync();
		
		isResumed = true;
	}
     
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(webView != null) {
            // Saves the WebView's history into the bundle that onCreate restores when no start
            // page is given.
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
