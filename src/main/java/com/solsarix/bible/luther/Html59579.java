/*
 * Hosts a WebView screen that shows bundled or configured HTML content and decides, link by link,
 * whether to load it in place or hand it to another app. PageWebViewClient sends each navigation
 * through handleUrlOverride, records the URI it last acted on in currentUri and the last started
 * page in lastUrl, and shows a retry dialog when a load fails. GeoWebChromeClient answers storage
 * quota and geolocation prompts, keeping a pending location callback in activity fields until
 * onRequestPermissionsResult completes it. The lifecycle methods set up the WebView in onCreate,
 * pause and resume it along with cookie syncing, and save or restore its navigation state.
 */
package com.solsarix.bible.luther;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

/**
 * Activity driving one WebView; the fields below are shared with both inner client classes.
 */
public class Html59579 extends AndromoActivity {

	/**
	 * Routes navigations through handleUrlOverride and tracks loading state so the refresh item
	 * and the error dialog follow the current page.
	 */
	final class PageWebViewClient extends WebViewClient {

        /**
         * Last URI this client acted on, whether loaded in place or sent to another app; the
         * about:blank branch of handleUrlOverride replays it.
         */
        String currentUri = "";

        /**
         * Reacts only when the failing URL equals lastUrl, so failures for other URLs are ignored;
         * it then blanks the view and, if the activity is in the foreground and not finishing,
         * offers Retry with lastUrl.
         */
        private void showErrorDialog(WebView view, String failedUrl) {
            if (lastUrl != null && lastUrl.equals(failedUrl)) {
                // onPageStarted skips about:blank, so lastUrl still names the failed page and
                // Retry reloads that page.
                view.loadUrl("about:blank");
                // resumed is cleared in onPause, so no dialog is built for an activity that is not
                // visible.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Html59579.this);
                    dialog.setTitle("No Internet connection");
                    dialog.setMessage("Please check your connection and try again.");
                    dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            // lastUrl is read at click time, so a navigation started after the
                            // dialog appeared changes what is retried.
                            if (lastUrl != null) {
                                view.loadUrl(lastUrl);
                            }
                        }
                    });
                    dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            }
        }

        /**
         * Records the URI before trying, so it is kept even if no app handles it; returns false
         * with a toast when building or starting the intent throws.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            currentUri = uri.toString();
            try {
                startActivity(IntentHelper.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns false to let the WebView load the URI, true when the app consumes it. App links
         * go to IntentHelper; tel, sms/smsto, mailto, geo, market and vnd.youtube each become an
         * intent; with openExternally set, non-internal URLs are sent to another app; otherwise
         * the page loads in place, except that about:blank replays currentUri.
         */
        private boolean handleUrlOverride(WebView view, Uri url) {
            String urlScheme = url.getScheme();
            String urlStr = url.toString();
            if (!UriChecks.isAppLink(url)) {
                Uri realUri = null;
                if ("tel".equals(urlScheme)) {
                    // tel links open the dialer with the number filled in rather than placing a
                    // call; UriChecks.toDialUri rewrites the URI first.
                    launchIntentWithMessage("android.intent.action.DIAL", IntentFactory.prepare(UriChecks.toDialUri(url), 5432), R.string.dialer_not_available);
                    return true;
                } else if (!openExternally && ("sms".equals(urlScheme) || "smsto".equals(urlScheme))) {
                    launchIntentForUri(IntentFactory.prepare(url, 5432), urlScheme);
                    return true;
                } else if ("mailto".equals(urlScheme)) {
                    launchIntentWithMessage("android.intent.action.VIEW", IntentFactory.prepare(url, 5418), R.string.no_email_clients_configured);
                    return true;
                } else if ("geo".equals(urlScheme)) {
                    launchIntentWithMessage("android.intent.action.VIEW", IntentFactory.prepare(url, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                } else if ("market".equals(urlScheme)) {
                    launchIntentWithMessage("android.intent.action.VIEW", IntentFactory.prepare(url, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                } else if ("vnd.youtube".equals(urlScheme)) {
                    launchIntentWithMessage("android.intent.action.VIEW", IntentFactory.prepare(url, 5383), R.string.no_app_found_to_open_url);
                    return true;
                } else if (openExternally) {
                    String openUrl = null;
                    try {
                        // Checked before the conversion so internal pages keep loading here and
                        // become currentUri.
                        if (UriChecks.isInternal(url)) {
                            currentUri = urlStr;
                            return false;
                        }
                        realUri = IntentFactory.toExternalUri(url);
                        openUrl = realUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), openUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        currentUri = openUrl;
                        return true;
                    } catch (Exception e2) {
                        // falls through to the error toast below
                    }
                    // Reached only when the try block threw; the toast text is built from the
                    // converted URI if it was obtained, otherwise from the original URL.
                    Context applicationContext;
                    int messageId;
                    String message;
                    if (UriChecks.isInternal(url)) {
                        applicationContext = getApplicationContext();
                        messageId = R.string.failed_to_open_url;
                        Object[] formatArgs = new Object[1];
                        formatArgs[0] = UriChecks.shorten(UriChecks.describe(url));
                        message = getString(messageId, formatArgs);
                    } else if (realUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] { UriChecks.describe(realUri) }), Toast.LENGTH_SHORT).show();
                        currentUri = openUrl;
                        return true;
                    } else {
                        applicationContext = getApplicationContext();
                        messageId = R.string.failed_to_open_url;
                        Object[] formatArgs = new Object[1];
                        formatArgs[0] = UriChecks.describe(url);
                        message = getString(messageId,formatArgs);
                    }
                    Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show();
                    currentUri = urlStr;
                    return true;
                } else if ("file:///android_asset/webkit/".equals(urlStr)) {
                    return false;
                } else {
                    // A navigation to about:blank is replaced by replaying currentUri: URIs whose
                    // scheme is one of the intent schemes above, plus one more, go back through
                    // handleUrlOverride; anything else is reloaded in the view, so if currentUri
                    // is an http page that page loads again.
                    if ("about:blank".equalsIgnoreCase(urlStr)) {
                        Uri uri = Uri.parse(currentUri);
                        boolean handleUrl = false;
                        if (uri != null) {
                            String scheme = uri.getScheme();
                            if ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
                                handleUrl = true;
                            }
                        }
                        if (handleUrl) {
                            handleUrlOverride(view, uri);
                        } else {
                            view.loadUrl(currentUri);
                        }
                        // Always consumed, so the blank page itself is never loaded through this
                        // branch.
                        return true;
                    }
                    currentUri = urlStr;
                    return false;
                }
            } else if (!IntentHelper.openAppLink(Html59579.this, url)) {
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] { UriChecks.describe(url) }), Toast.LENGTH_SHORT).show();
            }
            currentUri = url.toString();
            return true;
        }

        /**
         * Starts a plain intent with the given action and data; an errorId of 0 suppresses the
         * failure toast. Callers above ignore the result and consume the navigation regardless.
         */
        private boolean launchIntentWithMessage(String action, Uri uri, int errorId) {
            currentUri = uri.toString();
            try {
                startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (errorId != 0) {
                    Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag and collapses the refresh item that updateRefreshItem
            // expanded.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Relies on CookieSyncManager.createInstance having run in onCreate; getInstance fails
            // without it.
            CookieSyncManager.getInstance().sync();
            // Leaves the blank page as the only history entry, so the Back key then reaches the
            // activity instead of the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Excluding about:blank keeps Retry and the refresh item pointed at the real page
            // after showErrorDialog blanks the view.
            if (!url.equals("about:blank")) {
                lastUrl = url;
            }
            loading = true;
            // Expands the refresh item only if the menu already exists; onCreateOptionsMenu covers
            // a load that began earlier.
            updateRefreshItem();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Both onReceivedError overloads pass the failing URL to showErrorDialog; the error
            // code is not used.
            showErrorDialog(view, request.getUrl().toString());
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showErrorDialog(view, failingUrl);
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // After the renderer process is gone the WebView is destroyed and dropped; returning
            // true tells the platform the app handled it, and later null checks on webView make
            // other methods skip it.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request overload and the string overload share handleUrlOverride.
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading, and currentUri takes that value.
            if (url == null || url.equals("")) {
                currentUri = url;
                return true;
            }
            return handleUrlOverride(view, Uri.parse(url));
        }
    }

    /**
     * Answers storage quota and geolocation prompts raised by pages.
     */
    final class GeoWebChromeClient extends WebChromeClient {
        private GeoWebChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the requested size: an estimate of 1,000,000 bytes yields a quota of
            // 2,000,000.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        /**
         * Denies every origin when geolocationEnabled is false. With it on and both location
         * permissions granted, the origin is allowed for this request only (retain is false).
         * Otherwise the callback and origin are stored in activity fields and answered later, from
         * the rationale dialog's deny paths or from onRequestPermissionsResult with request code
         * 1.
         */
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html59579.this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED || android.support.v4.content.ContextCompat.checkSelfPermission(Html59579.this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    // Only one pending prompt is held; a second prompt before the first is
                    // answered overwrites it.
                    locationCallback = callback;
                    locationOrigin = origin;
                    if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html59579.this, "android.permission.ACCESS_FINE_LOCATION") || android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html59579.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        String rationale = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE /*-1*/:
                                        // Request code 1 is what onRequestPermissionsResult
                                        // matches to find the stored callback.
                                        android.support.v4.app.ActivityCompat.requestPermissions(Html59579.this, locationPermissions, 1);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE /*-2*/:
                                        locationCallback.invoke(locationOrigin, false, false);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        };
                        // Cancelling the dialog with Back or an outside touch denies the origin,
                        // the same as the negative button.
                        new android.support.v7.app.AlertDialog.Builder(Html59579.this).setMessage(rationale).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                locationCallback.invoke(locationOrigin, false, false);
                            }
                        }).create().show();
                        return;
                    }
                    android.support.v4.app.ActivityCompat.requestPermissions(Html59579.this, locationPermissions, 1);
                    return;
                }
                callback.invoke(origin, true, false);
                return;
            }
            callback.invoke(origin, false, false);
        }
    }

    /**
     * Both permissions are requested together; onRequestPermissionsResult allows the origin only
     * if every entry is granted.
     */
    private static String[] locationPermissions = new String[] { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };

	/**
	 * Static, so every instance of this activity consults the same AdGate in shouldShowAds.
	 */
	private static AdGate appHelper = new AdGate();

    int index = -1;
    private int requestCode = -1;
	/**
	 * When true, handleUrlOverride sends non-internal links to other apps and no longer handles
	 * sms links itself.
	 */
	private boolean openExternally = false;
    /**
     * True between onResume and onPause; showErrorDialog checks it before showing a dialog.
     */
    private boolean resumed;
	/**
	 * True from onPageStarted to onPageFinished; lets onCreateOptionsMenu expand the refresh item
	 * for a load already in progress.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and every prompt answer in
	 * GeoWebChromeClient.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Applied in onCreate to built-in zoom, zoom support, overview mode and wide viewport
	 * together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Latest started URL other than about:blank; null until the first page starts, in which case
	 * refresh falls back to reload.
	 */
	private String lastUrl;
	/**
	 * Pending geolocation prompt with its origin below; set by GeoWebChromeClient and cleared once
	 * onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback locationCallback = null;
	private String locationOrigin = null;

	/**
	 * Null until onCreateOptionsMenu runs; every use checks for null.
	 */
	MenuItem refreshItem;
	/**
	 * Null after onDestroy or after the renderer process is gone.
	 */
	WebView webView;

	/**
	 * Calls a public no-argument WebView method by name through reflection, so a method absent on
	 * the running platform is skipped; reflection failures and exceptions thrown by the method are
	 * swallowed.
	 */
	private void callWebViewMethod(String name) {
		if (webView != null) {
			try {
				WebView.class.getMethod(name, new Class[0]).invoke(this.webView, new Object[0]);
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}
	}

    @Override
    public final String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return this.getString(R.string.Html59579_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return appHelper.isEnabled(this, "none");
	}

    @Override
    protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		// Loads the content banner into contentAdLayout, the same layout onCreate fills.
		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
	}

    /**
     * Shows loading progress by expanding the refresh item's action view; onPageFinished collapses
     * it.
     */
    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setActivityTitle(R.string.Html59579_activity_title);
		// Must precede every CookieSyncManager.getInstance call in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);
		this.webView = (WebView) this.findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new GeoWebChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		// File-scheme cookies are enabled on all versions; Lollipop and later also get
		// mixed-content compatibility and third-party cookies, which use per-WebView APIs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance();
			CookieManager.setAcceptFileSchemeCookies(true);
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		} else {
			CookieManager.getInstance();
			CookieManager.setAcceptFileSchemeCookies(true);
		}
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
        // With zoomEnabled, pinch zoom works while on-screen zoom buttons stay hidden, and pages
        // open zoomed out to fit a wide viewport.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // Downloads are offered to any app that can view the URL with its MIME type; if none
        // exists the URL goes to IntentHelper.openUrl, outside any catch here.
        this.webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Html59579.this.webView.getContext(), url);
                }
            }
		});
		// Start page priority: the navigation page extra from the launching intent, then saved
		// WebView state, then the default content URL from resources.
		String navPage = "";
		Intent intent = this.getIntent();
		if (!(intent == null)) {
			navPage = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
		}
		if (navPage != null && !navPage.equals("")) {
			this.webView.loadUrl("file:///android_asset/Html59579" + navPage);
		} else if (savedInstanceState != null) {
			// Pairs with saveState in onSaveInstanceState; skipped when a navigation page is
			// given.
			this.webView.restoreState(savedInstanceState);
		} else {
			this.webView.loadUrl(this.getString(R.string.Html59579_webview_content));
		}
		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Captured for updateRefreshItem and onPageFinished.
		this.refreshItem = menu.findItem(R.id.refresh);
		// A load can start before the menu exists, so its expanded state is applied here.
		if (this.loading) {
			this.updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// Nulling after destroy makes later key, menu and lifecycle handlers skip the WebView.
		if (this.webView != null) {
			this.webView.destroy();
			this.webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks WebView history first; the key reaches the activity only when there is no
		// history or the view is gone.
		if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh reloads lastUrl rather than the current page, so after an error it retries the
		// failed page instead of about:blank; with no started page it falls back to reload. The
		// item counts as handled even without a WebView.
		if (item.getItemId() != R.id.refresh) {
	        return super.onOptionsItemSelected(item);
	    }
	    if (this.webView != null) {
	        if (this.lastUrl != null) {
	        	this.webView.loadUrl(this.lastUrl);
	        } else {
	        	this.webView.reload();
	        }
	    }
	    return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView by reflection, stops cookie syncing and marks the activity not
		// resumed for showErrorDialog.
		this.callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		this.resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a request code 1 result with a stored prompt is handled here; everything else goes
        // to the base class.
        if (requestCode != 1 || this.locationCallback == null || this.locationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Grants only when the array is non-empty and every entry is granted: [granted, denied]
        // gives false, and an empty array, as when the request is interrupted, also gives false.
        boolean grantedLocationPermission = false;
        if (grantResults.length > 0) {
            grantedLocationPermission = true;
            int length = grantResults.length;
            int i = 0;
            while (i < length) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    grantedLocationPermission = false;
                    break;
                }
                i++;
            }
        }
        // Answered with retain false, so the grant is not kept for later requests from this
        // origin.
        this.locationCallback.invoke(this.locationOrigin, grantedLocationPermission, false);
        // Clearing the pending prompt sends any further result for code 1 to the base class.
        this.locationCallback = null;
        this.locationOrigin = null;
    }

    @Override
    public void onResume() {
		super.onResume();
		// Mirrors onPause: resumes the WebView by reflection, restarts cookie syncing and marks
		// the activity resumed.
		this.callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.webView != null) {
			// Saves the WebView back/forward state that onCreate restores when no navigation page
			// is given.
			this.webView.saveState(outState);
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
