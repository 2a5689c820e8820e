/*
 * Hosts a WebView that shows either a page under the bundled Html59586 asset folder or a URL from
 * a string resource, and keeps navigation, cookies, zoom, downloads and location prompts under the
 * activity's control. onCreate configures the view and picks the start page, and lifecycle
 * callbacks pause, resume and destroy it in step with the activity. WebPageClient.handleUrl
 * filters each navigation: special schemes go to other apps, and lastUrl records where to return
 * when about:blank is requested. Page start and finish update currentUrl, loading and the refresh
 * item, and load errors for the current page swap in a blank page plus a retry dialog.
 * ChromeClient defers geolocation answers through pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult arrives with request code 1.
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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html59586 extends AndromoActivity {
	int pendingIndex = -1;
	private int pendingRequestCode = -1;

	@Override
	public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
	
	private static AdGate adGate = new AdGate();
	
    /**
     * When true, handleUrl sends every non-internal link out of the app, and sms/smsto links skip
     * their own branch and take that path instead.
     */
    private boolean externalHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
     * built mid-load still shows the refresh item expanded.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the answer in
     * onGeolocationPermissionsShowPrompt; while false, every prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is true.
     */
    private boolean resumed;
	
	/**
	 * Last non-blank URL given to onPageStarted; refresh reloads it, and handleLoadError reacts
	 * only to failures of this URL.
	 */
	private String currentUrl;
	
	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}
	
	@Override
	protected final String getActivityTitle() {
    	return getString(R.string.Html59586_activity_title);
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
		super.loadAds();
		
		LinearLayout AdLayout = findViewById(R.id.contentAdLayout);
		// Same banner request onCreate makes on the same layout, repeated after super.loadAds.
		AdManager.loadBanner(this, AdLayout, AdUnits.CONTENT);
	}
	
	/**
	 * Expanding the refresh item's action view marks a page load in progress; onPageFinished
	 * collapses it again. Before the menu exists the field is null and nothing happens.
	 */
	protected final void updateRefreshItem() {
		final MenuItem refreshItem = this.refreshItem;
		if (refreshItem != null) MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html59586_activity_title);
		
		// Creates the sync instance that onPause, onResume and onPageFinished later fetch with
		// getInstance, so it must run before any of them.
		CookieSyncManager.createInstance(this);
		
		// Other methods null-check this field because onDestroy and onRenderProcessGone clear it.
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		
		if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		
		webView.setWebViewClient(new WebPageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database folder is built from the package name, so each install keeps its own
		// WebView databases.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		
		webView.getSettings().setDomStorageEnabled(true);
		
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		// Mixed-content mode and third-party cookies are set only from API 21 on, where these
		// calls exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > 7) webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// On-screen zoom buttons stay hidden whatever zoomEnabled is, so zooming is by gesture
		// only.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent, 
				String contentDisposition, String mimetype, 
				long contentLength) {
				// Tries to open the download with an app matching the reported MIME type; if none
				// exists, IntentHelper.openUrl is given the bare URL instead.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		
		String tempVal = "";
		Intent intent = getIntent();
		// getStringExtra gives null when the extra is absent, which the check below treats like an
		// empty string.
		if (intent != null) tempVal = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
		
		if (tempVal == null || tempVal.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html59586_webview_content));
			}
		} else {
			tempVal = "file:///android_asset/Html59586" + tempVal;
			webView.loadUrl(tempVal);
		}
		
		LinearLayout AdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, AdLayout, AdUnits.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so page callbacks can expand or collapse the item; if a load began before the menu
		// existed, the item is expanded at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) updateRefreshItem();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// Destroyed and cleared here so later callbacks see null and skip their WebView work.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key walks WebView history first and reaches the activity only when there is
		// nothing left to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
		case R.id.refresh:
		if (webView != null) {
			// Loading currentUrl rather than reloading means that after an error swapped in
			// about:blank, refresh fetches the failed page again instead of the blank one.
			if (currentUrl != null) webView.loadUrl(currentUrl);
			else webView.reload();
		}
		return true;
		default:
		return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The WebView is paused after the activity and cookie syncing stops; onResume undoes both
		// in the same order.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Holds a geolocation prompt awaiting a permission answer; set in ChromeClient and cleared
	 * once onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 matches the requestPermissions calls in ChromeClient; any other result
		// goes to the superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean granted = true;
			// Granted only if the result array is non-empty and every entry is granted; {GRANTED,
			// DENIED} gives false, and an empty array also counts as denied.
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			} else granted = false;
			// The last argument false asks the WebView not to retain the decision, so a later
			// prompt asks again.
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
        super.onSaveInstanceState(outState);
        final WebView webView = this.webView;
		if (webView != null) webView.saveState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	// Invokes a no-argument WebView method by reflection; failures are ignored.
	private void callWebViewMethod(String name) {
        final WebView webView = this.webView;
		if (webView != null) {
			try {
				// getMethod finds only a public method with no parameters under that name.
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
    }
	
    WebView webView;
    MenuItem refreshItem;
    
	final class ChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page estimates it needs, e.g. an estimate of 5 MB yields a
			// 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Answers at once when both location permissions are already held; otherwise the
				// answer waits for the user.
				if (ContextCompat.checkSelfPermission(Html59586.this, locationPermissions[0]) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Html59586.this, locationPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Stored before asking so that onRequestPermissionsResult or the dialog
					// listeners can answer the same prompt later.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// If either permission wants a rationale, a dialog explains first: OK requests
					// both permissions with code 1, while Cancel or dismissing denies the prompt
					// directly.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html59586.this, locationPermissions[0]) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html59586.this, locationPermissions[1])) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html59586.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Html59586.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, listener)
							.setNegativeButton(android.R.string.cancel, listener)
							.setOnCancelListener(cancelListener)
							.create().show();
					} else ActivityCompat.requestPermissions(Html59586.this, locationPermissions, 1);
				}
			} else {
				// With geolocation switched off, the page is refused without asking the user.
				callback.invoke(origin, false, false);
			}
		}
	}
	
	final class WebPageClient extends WebViewClient {
        /**
         * URL that was last let through or sent out; handleUrl replays it when about:blank is
         * requested. It starts empty.
         */
        String lastUrl = "";
        
        /**
         * Only failures of the page in currentUrl count. It is replaced by about:blank, which
         * onPageStarted never stores, so Retry and refresh still target the failed URL, and the
         * dialog appears only while the activity is resumed and not finishing.
         */
        private void handleLoadError(final WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html59586.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) view.loadUrl(currentUrl);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }
        
        /**
         * lastUrl is set before the attempt, so even a failed launch becomes the replay target; on
         * any exception a toast is shown and false returned.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Html59586.this.startActivity(intent);
                return true;
            } catch(Exception e) {
                Toast.makeText(Html59586.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        
        /**
         * Same pattern as launchUriIntent with an explicit action; a messageResId of 0 suppresses
         * the failure toast.
         */
        private boolean launchIntent(String action, Uri uri, int messageResId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Html59586.this.startActivity(intent);
                return true;
            } catch(Exception e) {
                if (messageResId != 0) {
                    Toast.makeText(Html59586.this.getApplicationContext(), messageResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
        
        /**
         * Returns true when the link is dealt with here and the WebView must not load it, false to
         * let the WebView load it. Checks run in order: app links, then tel, sms, mailto, geo,
         * market and vnd.youtube, then the externalHandling branch, then the blank-page replay.
         */
        private boolean handleUrl(final WebView view, Uri uriObj) {
            String scheme = uriObj.getScheme();
            String url = uriObj.toString();
            
            boolean andromoLink = UriChecks.isAppLink(uriObj);
            if (andromoLink) {
                // App links are always consumed; a failure to open one only shows a toast.
                if (!IntentHelper.openAppLink(Html59586.this, uriObj)) {
                    Toast.makeText(Html59586.this.getApplicationContext(), Html59586.this.getString(R.string.failed_to_open_url, UriChecks.describe(uriObj)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uriObj.toString();
                return true;
            }
            
            if ("tel".equals(scheme)) {
                // The URI is turned into a dial URI and opened with ACTION_DIAL, which shows the
                // dialer with the number rather than placing the call.
                launchIntent("android.intent.action.DIAL", IntentFactory.prepare(UriChecks.toDialUri(uriObj), 5432), R.string.dialer_not_available);
                return true;
            }
            if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.prepare(uriObj, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentFactory.prepare(uriObj, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentFactory.prepare(uriObj, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if("market".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentFactory.prepare(uriObj, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if("vnd.youtube".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentFactory.prepare(uriObj, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            
            // Internal URIs return false and load in the WebView; others are converted and opened
            // outside. If anything in the try throws, a non-null correctedUri means conversion
            // worked and a later step failed, which picks the toast text below. Every path in this
            // branch returns.
            if (externalHandling) {
                String correctedUrl = null;
                Uri correctedUri = null;
                try {
                    if (UriChecks.isInternal(uriObj)) {
                        lastUrl = url;
                        return false;
                    }
                    correctedUri = IntentFactory.toExternalUri(uriObj);
                    correctedUrl = correctedUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), correctedUrl);
                    } catch(ActivityNotFoundException e) {
                        Toast.makeText(Html59586.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = correctedUrl;
                    return true;
                } catch(Exception e) {
                }
                if (UriChecks.isInternal(uriObj)) {
                    Toast.makeText(Html59586.this.getApplicationContext(), Html59586.this.getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.describe(uriObj))), Toast.LENGTH_SHORT).show();
                } else if (correctedUri != null) {
                    Toast.makeText(Html59586.this.getApplicationContext(), Html59586.this.getString(R.string.failed_to_open_url, UriChecks.describe(correctedUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = correctedUrl;
                    return true;
                } else {
                    Toast.makeText(Html59586.this.getApplicationContext(), Html59586.this.getString(R.string.failed_to_open_url, UriChecks.describe(uriObj)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url;
                return true;
            }
            
            // This exact asset URL is always left for the WebView to load.
            if ("file:///android_asset/webkit/".equals(url)) return false;
            else if ("about:blank".equalsIgnoreCase(url)) {
                // Replay the last URL: special schemes are handled again, anything else is reloaded.
                Uri uri = Uri.parse(lastUrl);
                // Special schemes are dispatched again, e.g. a mailto link reopens the mail app,
                // while an https link is loaded into the WebView. True is returned so the WebView
                // does not itself navigate to the blank page.
                boolean useDelayedLoad = false;
                if (uri != null) {
                    String tempScheme = uri.getScheme();
                    useDelayedLoad = "andromo".equals(tempScheme) ||
                        "tel".equals(tempScheme) ||
                        "mailto".equals(tempScheme) ||
                        "geo".equals(tempScheme) ||
                        "market".equals(tempScheme) ||
                        "vnd.youtube".equals(tempScheme) ||
                        "sms".equals(tempScheme) ||
                        "smsto".equals(tempScheme);
                }
                if (useDelayedLoad) {
                    handleUrl(view, uri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else lastUrl = url;
            
            return false;
        }
        
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Overload used from API 24; older systems call the String version below.
            Uri uriObj = request.getUrl();
            return handleUrl(view, uriObj);
        }
        
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading, and lastUrl takes that value.
            if (url != null && !url.equals("")) {
                Uri uriObj = Uri.parse(url);
                return handleUrl(view, uriObj);
            }
            lastUrl = url;
            return true;
        }
        
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
        
        @Override
        public final void onLoadResource(WebView view, String url) {
        }
        
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping the blank page keeps the error placeholder from ever becoming currentUrl.
            if (!url.equals("about:blank")) currentUrl = url;
            loading = true;
            updateRefreshItem();
        }
        
        @Override
        public final void onPageFinished(WebView view, String url) {
            loading = false;
            MenuItem refreshItem = Html59586.this.refreshItem;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies are flushed after every finished page.
            CookieSyncManager.getInstance().sync();
            
            // Clearing history once the blank page finishes leaves onKeyDown no earlier entry, so
            // the next back press goes to the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }
        
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }
        
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // This overload also reports failures of subresources; handleLoadError ignores any URL
            // other than currentUrl.
            handleLoadError(view, request.getUrl().toString());
        }
        
        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The dead WebView is destroyed and the field cleared, so later callbacks skip their
            // WebView work; returning true tells the system the app handled the crash and should
            // not be killed.
            final WebView webView = Html59586.this.webView;
            if (webView != null) {
                webView.destroy();
                Html59586.this.webView = null;
            }
            return true;
        }
    }
}
