/*
 * Shows a web page in an activity and decides, link by link, whether the WebView loads it or
 * another app handles it. onCreate sets up the WebView and attaches HtmlChromeClient, which
 * answers storage-quota and geolocation prompts, and HtmlWebViewClient, which sends navigations
 * through handleUrl, tracks page loading for the refresh item and offers a retry dialog on load
 * errors. A geolocation prompt parks its callback and origin in fields that
 * onRequestPermissionsResult later answers and clears. reloadUrl, set when a page starts, is
 * shared by the error dialog and the refresh action, and the resumed flag kept by onResume and
 * onPause decides whether that dialog may appear.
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html153569 extends AndromoActivity {
    int sectionIndex = -1;
	
	private int lastRequestCode = -1;
	
	// Menu
	MenuItem refreshItem;
	
	// Set externalLinks to true to open links in an external app
	private boolean externalLinks = false;
    
    // Indicates whether the page is currently loading
    private boolean pageLoading = false;

	// Set to true if the WebView should have access to geolocation permissions
	private boolean geolocationEnabled = false;

	// Set to false to disable zoom controls
	private boolean zoomEnabled = true;

	// Callback for requesting location permissions
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	
	// Origin for the pending location callback
	private String pendingLocationOrigin = null;

	// Location permissions
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
		};

	private static AndromoActivity.AdGate helper = new AndromoActivity.AdGate();
    
    /**
     * Answers the WebView's storage-quota and geolocation prompts.
     */
    final class HtmlChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so a page estimating 5 MB may use up to 10 MB
			// before it is asked again.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}


		/**
		 * When geolocation is disabled the origin is denied at once. When both location
		 * permissions are already held it is allowed, with retain false so the WebView asks again
		 * next time. Otherwise the system permission flow runs and the answer comes later.
		 */
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
        		if ((ContextCompat.checkSelfPermission(Html153569.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
        			(ContextCompat.checkSelfPermission(Html153569.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
        			callback.invoke(origin, true, false);
        		} else {
    				// Request location permission
    				pendingLocationCallback = callback;
    				pendingLocationOrigin = origin;
    				// OK starts the system request with code 1, which onRequestPermissionsResult
    				// looks for; Cancel denies the origin straight away.
    				final DialogInterface.OnClickListener actionClick = new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						switch (which) {
    							case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html153569.this, locationPermissions, 1);
    								break;
    							case DialogInterface.BUTTON_NEGATIVE:
    								pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
    								break;
    						}
    					}
    				};
    				
    				// Dismissing the dialog also denies, so the page is not left waiting for an
    				// answer that never comes.
    				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
						}
					};
					
    				// With no rationale to show the system dialog is requested directly; otherwise
    				// the explanatory dialog comes first and the request follows only from its OK
    				// button.
    				if (!(ActivityCompat.shouldShowRequestPermissionRationale(Html153569.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html153569.this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
    					ActivityCompat.requestPermissions(Html153569.this, locationPermissions, 1);
    				}
    				else {
    					String locationRequest = getString(R.string.location_permission_request);
        				new android.support.v7.app.AlertDialog.Builder(Html153569.this)
        					.setMessage(locationRequest)
        					.setPositiveButton(android.R.string.ok, actionClick)
        					.setNegativeButton(android.R.string.cancel, actionClick)
        					.setOnCancelListener(cancelListener)
        					.create()
        					.show();
    				}
        		}
			}
			else {
				callback.invoke(origin, false, false);
			}
		}
	}

    /**
     * Decides per navigation whether the WebView loads a URL, keeps lastUrl and reloadUrl current,
     * and turns main-page load errors into a blank page plus a retry dialog.
     */
    final class HtmlWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed: returning true keeps the WebView from loading
			// anything.
			if(url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * Newer overload; both overloads end in handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped because showConnectionError loads it; refresh and retry must
			// still reach the page that failed.
			if (!url.equals("about:blank")) {
				reloadUrl = url;
			}
			// Recorded so onCreateOptionsMenu can show the loading state if the menu is built
			// after the page started.
			pageLoading = true;
			refreshMenuItem();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		/**
		 * Last URL handled here, used to recover when a navigation to about:blank arrives.
		 */
		String lastUrl = "";

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			// Clearing history here makes canGoBack false, so the back key in onKeyDown leaves the
			// activity rather than stepping through the blank page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		/**
		 * Returns true when the WebView must not load the URI and false when it should. Checks run
		 * in order: app links, then the tel, sms/smsto (only with externalLinks off), mailto, geo,
		 * market and vnd.youtube schemes, then the externalLinks branch, the webkit asset URL,
		 * about:blank, and finally a plain in-WebView load. With externalLinks on, sms links reach
		 * the external branch instead.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			// True is returned even when opening fails, so the WebView never tries to render the
			// link itself.
			if (UriChecks.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html153569.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Phone call url
				startActionIntent(Intent.ACTION_DIAL, IntentFactory.prepare(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// SMS url
				openExternalUri(IntentFactory.prepare(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				// Email url
				startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) { // Displays maps
				// Map url
				startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) { // Displays play market app
				// Market url
				startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) { // Plays youtube videos
				// Youtube link
				startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalLinks) {
				Uri externalUri = null;
				String externalUrl = null;
				try {
					if (UriChecks.isInternal(uri)) {
						lastUrl = url;
						return false;
					} else {
						externalUri = IntentFactory.toExternalUri(uri);
					}
					externalUrl = externalUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException anfe) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = externalUrl;
					return true;
				} catch (Exception e) {
					if (UriChecks.isInternal(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.describe(uri))), Toast.LENGTH_SHORT).show();
					} else {
						if (externalUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(externalUri)), Toast.LENGTH_SHORT).show();
							lastUrl = externalUrl;
							return true;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
						}
					}
					lastUrl = url;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean isAppUrl = lastUri != null && (
					"andromo".equals(lastUri.getScheme()) ||
					"tel".equals(lastUri.getScheme()) ||
					"mailto".equals(lastUri.getScheme()) ||
					"geo".equals(lastUri.getScheme()) ||
					"market".equals(lastUri.getScheme()) ||
					"vnd.youtube".equals(lastUri.getScheme()) ||
					"sms".equals(lastUri.getScheme()) ||
					"smsto".equals(lastUri.getScheme())
					);
				if (isAppUrl) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				lastUrl = url;
				return false;
			}
		}

		/**
		 * lastUrl is recorded before the attempt so the about:blank recovery can replay it even
		 * when no app was found.
		 */
		private boolean openExternalUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent i = IntentHelper.createIntent(uri, scheme);
				startActivity(i);
				return true;
			} catch (Exception e) {
				final String toastMessage = getApplicationContext().getString(R.string.no_app_found_to_open_url);
				Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * A failMessage of 0 suppresses the toast; false is returned when no activity accepts the
		 * intent.
		 */
		private boolean startActionIntent(String action, Uri uri, int failMessage) {
			lastUrl = uri.toString();
			try {
				Intent i = new Intent(action, uri);
				startActivity(i);
				return true;
			} catch (Exception e) {
				if (failMessage != 0) {
					Toast.makeText(getApplicationContext(), failMessage, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		/**
		 * Older overload; both overloads pass the failing URL to showConnectionError.
		 */
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		@SuppressWarnings("deprecation")
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			String url = request.getUrl().toString();
			showConnectionError(view, url);
		}
		
		/**
		 * Acts only when the failing URL is the main page in reloadUrl, so a failed image or
		 * script leaves the page alone. The page is replaced by about:blank, and the dialog
		 * appears only while the activity is resumed and not finishing. Retry reloads reloadUrl,
		 * which onPageStarted leaves unchanged for about:blank.
		 */
		private void showConnectionError(final WebView view, String url) {
			if (reloadUrl != null && reloadUrl.equals(url)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html153569.this);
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
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Returning true tells the WebView the lost renderer was handled; nulling the field lets
		 * the null checks in onKeyDown, onOptionsItemSelected and the lifecycle methods skip the
		 * dead view.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Drop the WebView whose renderer is gone
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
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
		return getString(R.string.Html153569_activity_title);
	}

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
	}

	/**
	 * Expanded while a page loads and collapsed again in onPageFinished.
	 */
	protected final void refreshMenuItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}


	@SuppressWarnings("unused")
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setActivityTitle(R.string.Html153569_activity_title);
        // Must run before onPageFinished, onResume and onPause call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        
        // Every other method reads this field, so they all rely on onCreate having run first.
        webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new HtmlChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
        webView.setWebViewClient(new HtmlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
    	webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	webView.getSettings().setLightTouchEnabled(true);
    	webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		// Mixed content and third-party cookies can only be set from API 21 on.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled); // For link zooming
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled); // For screen zooming
		webView.getSettings().setUseWideViewPort(zoomEnabled); // For screen zooming

        // A download is handed to an app that views its MIME type; when none exists the URL is
        // opened through IntentHelper instead.
        webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}

		});
        
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("")) {
            page = "file:///android_asset/Html153569"+page;
            webView.loadUrl(page);
        }
        else if (savedInstanceState != null) {
             webView.restoreState(savedInstanceState);


        } else {
        	webView.loadUrl(getString(R.string.Html153569_webview_content));
        }

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// The menu may be built after a page started loading, so the loading state is applied here
		// too.
		this.refreshItem = menu.findItem(R.id.refresh);
		if(pageLoading) {
			refreshMenuItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// Destroyed before super and nulled so later callbacks find no view.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
    
    WebView webView;
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and only leaves the activity when there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK)&&webView != null&&webView.canGoBack()){
           webView.goBack();
           return true;
        }
        return super.onKeyDown(keyCode, event);
   }

   private String reloadUrl;

   @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// After a load error the WebView shows about:blank, so reload() would only
					// reload the blank page; reloadUrl reaches the page that failed.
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
	 * Calls the public no-argument WebView method of the given name by reflection; if it is
	 * missing or throws, the call is silently skipped.
	 */
	private void invokeWebViewMethod(String method) {
		try {
			if (webView != null) {
				WebView.class.getMethod(method).invoke(webView);
			}
		} catch (NoSuchMethodException e) {
			// This exception is ignored
		} catch (IllegalAccessException e) {
			// This exception is ignored
		} catch (InvocationTargetException e) {
			// This exception is ignored
		}
	}

    private boolean resumed;
    
	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// From here until onResume no error dialog is shown.
		resumed = false;
	}

	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a pending prompt is handled here; everything else goes to the
		// superclass.
		if (requestCode != 1 || pendingLocationCallback == null || pendingLocationOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		else {
			// Granted only when the array is non-empty and every entry is granted: [GRANTED,
			// DENIED] gives false, and an empty array, as from an interrupted request, also counts
			// as denied.
			boolean ok = (grantResults.length > 0);
			if (ok) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						ok = false;
						break;
					}
				}
			}
			pendingLocationCallback.invoke(pendingLocationOrigin, ok, false);
			// Cleared so a later result cannot answer the same prompt twice.
			pendingLocationCallback = null;
			pendingLocationOrigin = null;
		}
	}

    @Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

    /**
     * This saved state is what onCreate restores when no navigation extra is given.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (webView != null) {
            webView.saveState(bundle);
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
