/*
 * Hosts a WebView screen that shows a bundled asset page, saved state or a configured start URL,
 * with cookies, storage and zoom set up in onCreate. ChromeClient answers storage-quota and
 * geolocation prompts, and keeps a geolocation callback in shared fields until
 * onRequestPermissionsResult answers it. WebPageClient tracks load progress in the shared loading
 * and reloadUrl fields, which drive the refresh menu item and the retry dialog. It also sends
 * every navigation through handleUrl, which hands special schemes to other apps as intents and
 * leaves ordinary pages in the view. Lifecycle callbacks pause and resume the view and cookie
 * syncing, and save the view's history so it survives recreation.
 */
package com.solsarix.bible.luther;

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

/**
 * WebView-based activity
 */
public class Html59559 extends AndromoActivity {

  int pendingId = -1;
  private int pendingCount = -1;
  /**
   * When true, handleUrl opens non-internal links outside the view and skips its sms branch, so
   * sms links take the external route too.
   */
  private boolean externalLinks = false;
   /**
    * Last non-blank URL whose load started. The refresh item reloads it, and showRetryDialog
    * compares failing URLs against it.
    */
   private String reloadUrl;
  /**
   * True between onResume and onPause. The retry dialog is only shown while this is set.
   */
  private boolean resumed;
  /**
   * Set when a page starts and cleared when it finishes. onCreateOptionsMenu reads it because the
   * menu can be built after a load has already begun.
   */
  private boolean loading = false;
  /** The activity's web view. */
  WebView webView;
  /**
   * Null until the options menu is created, so each use checks it first.
   */
  MenuItem refreshItem;
  private boolean geolocationEnabled = false;
  /**
   * One flag drives five zoom and viewport settings in onCreate.
   */
  private boolean zoomEnabled = true;
  /**
   * A geolocation request waiting on the runtime permission answer. The callback and origin are
   * set together and cleared together once onRequestPermissionsResult answers.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;
  /**
   * Requested together with request code 1, which onRequestPermissionsResult matches.
   */
  private static String [] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
  /**
   * Static, so every instance of this screen shares one gate for the shouldShowAds decision.
   */
  private static AndromoActivity.AdGate activityHelper = new AndromoActivity.AdGate();
  
  @Override
  public final String [] getActivityClasses() {
  	return getResources().getStringArray(R.array.activity_000_classes);
  }
  
   @Override
  protected final String getActivityType() {
  	return "HTML Archive";
  }
  
   @Override
  protected final String getActivityTitle()  {
    return getString(R.string.Html59559_activity_title);
  }
  
  @Override
  protected final boolean shouldShowAds() {
    return activityHelper.isEnabled(this,
     "none");
  }
  
  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.webview_main);
  	
  }
  
  @Override
  public final void loadAds() {
  	super.loadAds();
  	AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
  }

  /**
   * Expands the refresh item's action view while a page loads, and onPageFinished collapses it
   * again. Before the menu exists this does nothing.
   */
  protected final void updateRefreshIcon() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
    }
  }
  
  @Override
  public void onBackPressed() {
      super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setActivityTitle(R.string.Html59559_activity_title);
    
  	// Initialize the cookie manager.
  	CookieSyncManager.createInstance(this);
  	
    webView = (WebView) findViewById(R.id.webView1);
    // Both clients are attached before any load, so the first page already goes through
    // WebPageClient and ChromeClient.
    webView.setWebChromeClient(new ChromeClient());
 		// Geolocation is only switched on in settings when the flag is set. ChromeClient also
 		// denies prompts when it is off.
 		if (geolocationEnabled) {
 			webView.getSettings().setGeolocationEnabled(true);
 		}
  	webView.setWebViewClient(new WebPageClient());
  	
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // The database path is built from the package name under /data/data.
    webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    
    android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setAcceptFileSchemeCookies(true);
    // Mixed content and third-party cookie settings only exist from Lollipop on, so older versions
    // skip them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		  cookieManager.setAcceptThirdPartyCookies(webView, true);
    }
  	
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
    	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    
    // Pinch zoom, overview mode and wide viewport follow zoomEnabled together. The on-screen zoom
    // buttons stay hidden either way.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Offers a download to any app that handles its URL and MIME type. If no app matches, the URL
    // goes to IntentHelper.openUrl instead.
    webView.setDownloadListener(new DownloadListener() {
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
      	// Start an activity to process this download
      	Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(i);        	
        } catch (ActivityNotFoundException anfe) {
        	// No app found to handle the download.  Open the URL instead.
        	IntentHelper.openUrl(webView.getContext(), url);
        }
      }
    });
  	
  	// Check if a page to show was passed in the intent
    String navPage = "";
    Intent pageIntent = getIntent();
    if (pageIntent != null) {
      navPage = pageIntent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
	  }
	  
    // Priority is the page from the intent first, then saved state, then the default content URL.
    // A navigation page wins even when the activity is recreated with saved state.
    if ((navPage != null) && !navPage.equals("")) {
      String url = "file:///android_asset/Html59559" + navPage;
      webView.loadUrl(url);
    } else {
      if (icicle != null) {
          webView.restoreState(icicle);
      } else {
          webView.loadUrl(getString(R.string.Html59559_webview_content));
      }
    }
    
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
  
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    // The item is captured here. If a load is already running, it is expanded at once, because
    // onPageStarted found it still null.
    refreshItem = menu.findItem(R.id.refresh);
    	if (loading) {
    		updateRefreshIcon();
    	}
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public void onDestroy() {
    // The view is destroyed and the field nulled, so onKeyDown, refresh, invokeWebViewMethod and
    // onSaveInstanceState later see null and skip it.
    if (webView != null) {
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back steps through the view's history first. Only when there is none does the normal back
    // handling run.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
      webView.goBack();
      return true;
    } 
    return super.onKeyDown(keyCode, event);
  }
  
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
    case R.id.refresh:
    	if (webView != null) {
	    	// Reloading reloadUrl rather than calling reload() matters after an error. The view
	    	// then shows about:blank, which reload() would just load again, while reloadUrl still
	    	// holds the real page.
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

  /**
   * Calls a public no-argument WebView method by name through reflection. All three reflection
   * failures are swallowed, so a name that WebView lacks is skipped silently.
   */
  private void invokeWebViewMethod(String methodName) {
  	if (webView == null) {
  		return;
  	}
  	
  	try {
			WebView.class
			 .getMethod(methodName)
			 .invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
  }
  
  @Override
  public void onPause() {
    super.onPause();
    invokeWebViewMethod("onPause");
    // Stops cookie syncing. This pairs with startSync in onResume.
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
  	// Code 1 is the one ChromeClient requests with. The result is only handled while a callback is
  	// pending; anything else goes to the superclass.
  	if ((requestCode == 1) && (pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
  		// Set the allow/deny status if we can.
  		boolean allowed = true;
  		// An empty result array counts as denied, and any single non-granted entry denies the
  		// request. For example, {GRANTED, DENIED} gives allowed = false.
  		if (grantResults.length > 0) {
      	for (int gr : grantResults) {
      		if (gr != PackageManager.PERMISSION_GRANTED) {
      			allowed = false;
      			break;
      		}
      	}
  		} else {
  			allowed = false;
  		}
  		// The last argument false means WebView does not keep the answer. The fields are then
  		// cleared so a later result cannot answer the same callback again.
  		pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
  	} else {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);  		
  	}
  }
  
  @Override
  public void onResume() {
    super.onResume();
    invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (webView != null) {
      // Saves the view's back/forward state into the bundle. onCreate restores it only when the
      // intent names no page.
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
  
  /**
   * Client for the "chrome" aspects of the WebView
   */
  final class ChromeClient extends WebChromeClient {
  	
  	@Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier,
      long currentQuota, long estimatedSize,
      long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
    	// Grants twice the estimated size. For example, an estimate of 1,000,000 bytes gives a
    	// quota of 2,000,000.
    	quotaUpdater.updateQuota(estimatedSize * 2);
    }
  	
  	/**
  	 * When the flag is off, the prompt is denied. When both location permissions are held, it is
  	 * allowed at once. Otherwise the callback is parked and permission is requested, after a
  	 * rationale dialog if one is due.
  	 */
  	@Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
  		// Check if geolocation is enabled.
  		if (geolocationEnabled) {
	  		if ((ContextCompat.checkSelfPermission(Html59559.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)  
	      	  && (ContextCompat.checkSelfPermission(Html59559.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
	      	  callback.invoke(origin, true, false);
    	  } else {
    	  	// The callback and origin are stored before any dialog or request because the answer
    	  	// arrives later, through onRequestPermissionsResult or the dialog listeners.
    	  	pendingGeoCallback = callback;
          pendingGeoOrigin = origin;
          
    	  	// The rationale dialog is shown when either permission calls for an explanation.
    	  	if (ActivityCompat.shouldShowRequestPermissionRationale(Html59559.this, "android.permission.ACCESS_FINE_LOCATION")
        	  		|| ActivityCompat.shouldShowRequestPermissionRationale(Html59559.this, "android.permission.ACCESS_COARSE_LOCATION")) {
        	  	String message = getString(R.string.location_permission_request);
              DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
  						public void onClick(DialogInterface dialog, int which) {
  			        switch (which) {
  				        case DialogInterface.BUTTON_POSITIVE:
  				        	// Request permission
  		      	      ActivityCompat.requestPermissions(Html59559.this, locationPermissions, 1);
  				        	break;
  				        case DialogInterface.BUTTON_NEGATIVE:
  				        	// Cancel denies directly. OK asks the system, and that answer comes
  				        	// back through onRequestPermissionsResult.
  				        	pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
  				        	break;
  			        }
  			      }
        	  	};
        	  	
        	  	DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
  							public void onCancel(DialogInterface dialog) {
  			      		// Dismissing the dialog with back or outside touch is treated as a denial.
  			      		pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
  			      	}
        	  	};new AlertDialog.Builder(Html59559.this).setMessage(message).setPositiveButton(android.R.string.ok, l).setNegativeButton(android.R.string.cancel, l).setOnCancelListener(cancel).create().show();
    	  	} else {
    	      // Request permission
    	      ActivityCompat.requestPermissions(Html59559.this, locationPermissions, 1);
    	  	}
    	  	}
  		} else {
      	callback.invoke(origin, false, false);
  		}
    }
  }
  
  /**
   * Client for the "content" aspects of the WebView
   */
  final class WebPageClient extends WebViewClient {
  	/**
  	 * Last URL that handleUrl or a launch helper processed. When a navigation to about:blank is
  	 * intercepted, it is used to return to the previous target.
  	 */
  	private String lastRequestedUrl = "";
  	
    @Override
    public final void onLoadResource(WebView view, String url) {
    }
    
    @Override
    public final void onPageFinished(WebView view, String url) {
      // The load has ended, so the refresh item collapses and cookies are flushed.
      loading = false;
    	if (refreshItem != null) {
      	MenuItemCompat.collapseActionView(refreshItem);
      }
    	CookieSyncManager.getInstance().sync();
      // The view's history is cleared whenever about:blank finishes loading, as it does after
      // showRetryDialog blanks the view.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }
    
    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
    	// about:blank is excluded so that reloadUrl keeps the real page after the retry path
    	// blanks the view.
    	if (!url.equals("about:blank")) {
        reloadUrl = url;      		
    	}
      loading = true;
			updateRefreshIcon();
    }
    
    /**
     * Legacy error callback. Both error variants go to showRetryDialog with the failing URL.
     */
    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    	// Show retry dialog
    	showRetryDialog(view, failingUrl);
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      error.getErrorCode();
    	// Show retry dialog
    	showRetryDialog(view, request.getUrl().toString());
    }


		@Override
	  @TargetApi(Build.VERSION_CODES.O)
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
	    // The dead renderer's view is destroyed and the field nulled, so later handlers skip it.
	    // Returning true tells WebView the app handled the loss and keeps running.
	    if (webView != null) {
	      webView.destroy();
	      webView = null;
	    }

	    return true;    // The app continues executing.
		}

		@Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }
    
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
      // Both overloads funnel into handleUrl. Returning true keeps the URL out of the view; false
      // lets the view load it.
      return handleUrl(webView, request.getUrl());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
      // A null or empty URL is blocked and recorded as the last request.
      if (url != null && !url.equals("")) {
        return handleUrl(webView, Uri.parse(url));
      } else {
        lastRequestedUrl = url;
        return true;
      }
    }

    private void showRetryDialog(WebView view, String failingUrl) {
      // Only a failure of the main page itself, matching reloadUrl, blanks the view and offers a
      // retry. A failed image on the page leaves the view untouched.
      if ((reloadUrl != null) && reloadUrl.equals(failingUrl)) {
      	// Clear the web view.
      	view.loadUrl("about:blank");
      	
        // Show a dialog to allow the user to retry the failed URL.
        if (resumed && !isFinishing()) {
	  			AlertDialog.Builder dialog = new AlertDialog.Builder(Html59559.this);
	  			dialog.setTitle("No Internet connection");
	  			dialog.setMessage("Please check your connection and try again.");
	  			dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
	  				public final void onClick(DialogInterface dial, int whichButton) {
	      			// Retry loads reloadUrl, which still holds the failing page because
	      			// onPageStarted ignores about:blank.
	      			if (reloadUrl != null) {
	      				view.loadUrl(reloadUrl);	      				
	      			}
	  	      }
	  			});
	  			dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	  				public final void onClick(DialogInterface dial, int whichButton) {
	  					dial.dismiss();
	  	      }
	  			});
	  			dialog.create().show();
        }
      }
    }
    
    /**
     * Returns true when it consumes the URI and false to let the view load it. Branch order
     * matters: app links and tel come first, then sms only without externalLinks, then mailto,
     * geo, market and vnd.youtube. After those come the externalLinks route, the webkit asset,
     * about:blank, and finally ordinary loading.
     */
    private boolean handleUrl(WebView webView, Uri uri) {
      String scheme = uri.getScheme();
      final String uriStr = uri.toString();

      // App links are always consumed, even when no app could open them. A toast reports the
      // failure.
      if (UriChecks.isAppLink(uri)) {
        // A failed app-link launch only shows a toast. The link is still consumed.
        if (!IntentHelper.openAppLink(Html59559.this, uri)) {
          Toast.makeText(
            getApplicationContext(),
            getString(R.string.failed_to_open_url, UriChecks.describe(uri)),
            Toast.LENGTH_SHORT
          ).show();
        }
        lastRequestedUrl = uri.toString();
        return true;
      } else if ("tel".equals(scheme)) {
        // The tel URI is turned into a dial URI. ACTION_DIAL opens the dialer without placing the
        // call.
        Uri telUri = IntentFactory.prepare(UriChecks.toDialUri(uri), 5432);
        launchIntentWithFallback(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
        return true;
      } else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
      	// If we're making the external links open in the browser, then don't do anything here.
      	launchExternalIntent(IntentFactory.prepare(uri, 5432), scheme);
      	return true;
      } else if ("mailto".equals(scheme)) {
        launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
        return true;
      } else if ("geo".equals(scheme)) {
      	launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
      	return true;
      } else if ("market".equals(scheme)) {
      	launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
      	return true;
      } else if ("vnd.youtube".equals(scheme)) {
      	launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
      	return true;
      } else if (externalLinks) {
      	// Launch links outside the web view.
	      Uri reqUri = null;
	      String reqUriStr = null;
    		// In external mode, internal URIs still load in the view. Others are converted, opened
    		// and recorded, and any exception in that sequence falls through to the toast below.
    		try {
    			// Local links are still loaded in the web view.
    			if (UriChecks.isInternal(uri)) {
    			  lastRequestedUrl = uriStr;
    			  return false;
    			}
          reqUri = IntentFactory.toExternalUri(uri);
          reqUriStr = reqUri.toString();
          // A missing handler only shows a toast, and the link still counts as consumed.
          try {
						IntentHelper.openUrl(webView.getContext(), reqUriStr);
          } catch (ActivityNotFoundException anfe) {
            Toast.makeText(
                getApplicationContext(),
                R.string.no_app_found_to_open_url,
                Toast.LENGTH_SHORT
            ).show();
  			  }
          lastRequestedUrl = reqUriStr;
          return true;
      	} catch (Exception e) {
      		// Fall through and report that the link could not be opened.
				}
    		
        // The message names the shortened description for an internal URI. If conversion
        // succeeded, it names the converted URI, which is also recorded; otherwise it names the
        // original.
        String errorMessage;
        String failedUrl = uriStr;
        if (UriChecks.isInternal(uri)) {
      		errorMessage = getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.describe(uri)));
    		} else if (reqUri != null) {
    			errorMessage = getString(R.string.failed_to_open_url, UriChecks.describe(reqUri));
    			failedUrl = reqUriStr;
    		} else {
    			errorMessage = getString(R.string.failed_to_open_url, UriChecks.describe(uri));
    		}
        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
        lastRequestedUrl = failedUrl;
      	return true;
      } else if ("file:///android_asset/webkit/".equals(uriStr)) {
        // Always allow access to this specific file
        return false;
      } else if ("about:blank".equalsIgnoreCase(uriStr)) {
        // When the last request used one of the listed schemes, it is sent through handleUrl
        // again. Otherwise that URL is reloaded in the view. In both cases the about:blank
        // navigation itself is consumed.
        Uri lastUri = Uri.parse(lastRequestedUrl);
        String lastScheme = null;
        // lastScheme is assigned inside the condition, so a last URL without a scheme makes
        // lastReload false before any equals call.
        boolean lastReload = (lastUri != null) && (lastScheme = lastUri.getScheme()) != null;
        lastReload = lastReload && ((lastScheme.equals("andromo")
          || lastScheme.equals("tel")
          || lastScheme.equals("mailto")
          || lastScheme.equals("geo")
          || lastScheme.equals("market")
          || lastScheme.equals("vnd.youtube")
          || lastScheme.equals("sms")
          || lastScheme.equals("smsto")
        ));

        if (lastReload) {
          handleUrl(webView, lastUri);
        } else {
          webView.loadUrl(lastRequestedUrl);
        }
        return true;
      } else {
        // Ordinary URLs are recorded and left for the view to load.
        lastRequestedUrl = uriStr;
        return false;
      }
    }

    /**
     * Records the URI before launching, so it becomes the last request even if no app takes it.
     * Returns whether an activity was started.
     */
    private boolean launchExternalIntent(Uri data, String scheme) {
      lastRequestedUrl = data.toString();
      try {
        Intent intent = IntentHelper.createIntent(data, scheme);
        startActivity(intent);
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
      return true;
    }

    /**
     * Works the same way as launchExternalIntent, but with a plain action intent. A fallback id of
     * 0 suppresses the toast on failure.
     */
    private boolean launchIntentWithFallback(String action, Uri data, int fallbackStringId) {
      lastRequestedUrl = data.toString();
      try {
        Intent intent = new Intent(action, data);
        startActivity(intent);
      } catch (Exception e) {
      	// Show an error if a fallback message was provided
        if (fallbackStringId != 0) {
          Toast.makeText(getApplicationContext(), fallbackStringId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
      return true;
    }
  }
}
