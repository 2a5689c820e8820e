/*
 * Shows bundled or remote HTML pages in a WebView and sends links with special schemes to other
 * apps. onCreate sets up the WebView with ChromeClient, which handles storage quota and location
 * prompts, and PageClient, which routes links, shows the retry dialog and tracks loading. It then
 * loads a page named in the launch intent, the saved state, or the home page from resources.
 * PageClient keeps pageUrl and loading current, and the refresh menu and retry dialog read them.
 * Location prompts wait in geoCallback and geoOrigin until onRequestPermissionsResult answers them
 * for request code 1.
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
import android.support.v4.view.MenuItemCompat;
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

public class Html59561 extends AndromoActivity {
    // Location permissions.
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * One static instance shared by every instance of this activity; shouldShowAds asks it with
     * the key "none".
     */
    private static AdGate adGate = new AdGate();

    WebView webView;

    MenuItem refreshItem;

    /**
     * The last non-blank URL whose load started. Refresh and Retry reload it, and showRetryDialog
     * compares it with a failing URL so that only a failure of the current page shows the dialog.
     */
    private String pageUrl;
	/**
	 * True between onResume and onPause. showRetryDialog checks it so that no dialog opens while
	 * the activity is paused.
	 */
	private boolean resumed;
    int requestIndex = -1;
    private int savedIndex = -1;
    /**
     * Only ever false in this class, so sms links take the sms branch and the external-handling
     * branch of handleUrlOverride does not run.
     */
    private boolean useExternalHandling = false;
    private boolean loading = false;
    /**
     * Only ever false in this class, so onCreate leaves the geolocation setting off and every
     * location prompt is answered with a denial at once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Holds the pending location prompt while permissions are requested;
     * onRequestPermissionsResult clears it and geoOrigin after answering.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

	/**
	 * Calls a public no-argument WebView method by name through reflection, so a method missing at
	 * runtime is skipped rather than failing. Does nothing when webView is null, which is the case
	 * after a renderer crash, and ignores any failure of the call.
	 */
	private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method webViewMethod = WebView.class.getMethod(methodName);
                webViewMethod.invoke(webView);
            } catch (NoSuchMethodException ignore) {
            } catch (IllegalAccessException ignore) {
            } catch (InvocationTargetException ignore) {
            }
        }
	}

    /**
     * Chrome client that grants storage quota and answers geolocation prompts against the app's
     * runtime location permissions.
     */
    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the requested estimate, so an estimate of 5 MB gives a quota of 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The origin gets access at once only when geolocation is enabled and both permissions
            // are held. The last argument false means WebView does not remember the answer.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html59561.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html59561.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored so that the dialog buttons or onRequestPermissionsResult can answer
                    // the prompt later.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // The rationale dialog appears when the system asks for one for either
                    // permission. OK requests both permissions with code 1, and Cancel or
                    // dismissing the dialog denies the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html59561.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html59561.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String warningString = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // One listener serves both buttons, so the button code decides
                                // between requesting permissions and denying.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The user wants to continue, request the location permissions.
                                        ActivityCompat.requestPermissions(Html59561.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html59561.this)
                                .setMessage(warningString)
                                .setPositiveButton(android.R.string.ok, confirm)
                                .setNegativeButton(android.R.string.cancel, confirm)
                                .setOnCancelListener(cancel);
                        builder.create().show();
                    } else {
                        // No rationale needs to be shown, request the permissions directly.
                        ActivityCompat.requestPermissions(Html59561.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

    }

    /**
     * WebView client that decides which links stay in the WebView, tracks page loading, and
     * replaces a failed main page with a retry dialog.
     */
    final class PageClient extends WebViewClient {
        /**
         * The last URI routed by handleUrlOverride. When about:blank is requested it is replayed:
         * it is sent out again or loaded into the WebView.
         */
        String lastUri = "";

        /**
         * Acts only when the failing URL is the current page, so failed subresources are ignored.
         * Loading about:blank clears the broken content, and onPageStarted leaves pageUrl
         * unchanged for a blank page, so Retry still reloads the real page.
         */
        private void showRetryDialog(final WebView view, String url) {
            if ((pageUrl != null) && pageUrl.equals(url)) {
                view.loadUrl("about:blank");
				// Ignore if we are pausing
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder build = new android.support.v7.app.AlertDialog.Builder(Html59561.this);
					build.setTitle("No Internet connection");
					build.setMessage("Please check your connection and try again.");
					build.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int whichButton) {
							if (pageUrl != null) {
								view.loadUrl(pageUrl);
							}
						}
					});
					build.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					build.create().show();
				}
            }
        }

        /**
         * Builds the intent through IntentHelper for the given scheme. Any exception shows a toast
         * and returns false; the caller ignores the result.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
            lastUri = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ignore) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the link is consumed and the WebView must not load it, and false to
         * let the WebView load it. Checks run in order: app links, then fixed schemes, then
         * external handling, then the special asset page, then blank-page replay, then default
         * loading.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            boolean result = true;
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            // App links are checked first, so they are routed before any scheme test; a failure
            // only shows a toast.
            if (UriChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html59561.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUri = uri.toString();
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepare(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
            } else if (!useExternalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // This branch is reached only when external handling is off.
                openExternalUri(IntentFactory.prepare(uri, 5432), scheme);
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
            } else if (useExternalHandling) {
                // Internal URLs (app pages, about:) load in the WebView, anything else is opened in an external app
                Uri appUri = null;
                try {
                    // Internal URIs return false and load in the WebView; other URIs are converted
                    // and opened outside.
                    if (UriChecks.isInternal(uri)) {
                        lastUri = uriString;
                        result = false;
                    } else {
                        appUri = IntentFactory.toExternalUri(uri);
                        uriString = appUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), uriString);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUri = uriString;
                    }
                } catch (Exception ignore) {
                    // Could not open the URI, report the failure
                    if (UriChecks.isInternal(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.describe(uri))), Toast.LENGTH_SHORT).show();
                        lastUri = uri.toString();
                    } else if (appUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(appUri)), Toast.LENGTH_SHORT).show();
                        lastUri = appUri.toString();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
                        lastUri = uri.toString();
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                // Do fully default handling of the "file:///android_asset/webkit/" URL
                result = false;
            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                // Blank page: handle the last URI again
                boolean lastUriExternal = false;
                // This local shadows the field, so this.lastUri is the stored string. For example,
                // if a tel link opened the dialer and about:blank is then requested, the scheme
                // tel is found and the tel branch runs again. A URI of any other scheme is loaded
                // into the WebView.
                Uri lastUri = Uri.parse(this.lastUri);
                if (lastUri != null) {
                    String lastUriScheme = lastUri.getScheme();
                    if ("andromo".equals(lastUriScheme) ||
                            "tel".equals(lastUriScheme) ||
                            "mailto".equals(lastUriScheme) ||
                            "geo".equals(lastUriScheme) ||
                            "market".equals(lastUriScheme) ||
                            "vnd.youtube".equals(lastUriScheme) ||
                            "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme)) {
                        lastUriExternal = true;
                    }
                }
                if (lastUriExternal) {
                    // The recursive result is discarded; this call still returns true.
                    handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(this.lastUri);
                }
            } else {
                // Uri wants to load in the WebView and is not blank so default handler should be OK
                lastUri = uriString;
                result = false;
            }
            return result;
        }

        /**
         * Records the URI before trying, so even a failed launch becomes the replay target. A
         * failMessage of 0 suppresses the toast.
         */
        private boolean launchIntent(String action, Uri uri, int failMessage) {
            lastUri = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ignore) {
                if (failMessage != 0) {
                    Toast.makeText(getApplicationContext(), failMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            return;
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            // Collapses the refresh action view that updateRefreshItem expanded when the load
            // started.
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // Writes cookies to storage after each page; CookieSyncManager was created in
            // onCreate.
            CookieSyncManager.getInstance().sync();
            // A blank page follows a failed load, and clearing history keeps Back from returning
            // to the failed page.
            if (url.equals("about:blank")) {
                // If url is blank clear history.
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The blank page is excluded so that refresh and retry still target the real page.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }
            loading = true;
            updateRefreshItem();
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // This variant also reports subresource errors; the URL comparison in showRetryDialog
            // filters those out.
            showRetryDialog(view, request.getUrl().toString());
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the system the app handled the lost renderer, so the app
            // process is not killed. The destroyed WebView is nulled, and the lifecycle and menu
            // methods check for null before using it.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The API 24+ variant delegates to the shared routing.
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = true;
            // A null or empty URL is consumed, so nothing loads.
            if (url == null || url.equals("")) {
                result = true;
                lastUri = url;
            } else {
                Uri uri = Uri.parse(url);
                result = handleUrlOverride(view, uri);
            }
            return result;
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
        return getString(R.string.Html59561_activity_title);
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
        // Adds the content banner after the base class loads its own ads.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

    /**
     * Expands the refresh action view. It is called when a load starts, and from
     * onCreateOptionsMenu if the menu appears during a load.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html59561_activity_title);

            // Creates the sync manager before onPageFinished, onPause and onResume call
            // getInstance on it.
            CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        // Both clients are attached before any load, so the first page already goes through
        // PageClient.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // Next two lines enable JS database for all versions
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the storage path for the JS database from the package name.
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);

        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        // On API 21+, mixed content runs in compatibility mode and third-party cookies are
        // accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoomEnabled true, pinch zoom works without on-screen buttons, and pages open in
        // overview mode with a wide viewport.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hands a download to an app that can view its MIME type; if none exists, the URL is
        // opened through IntentHelper instead.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent,
                                              String contentDisposition, String mimetype,
                                              long contentLength) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ignore) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // The order is: navigation extra, then saved state, then home page. The extra is added
        // straight after the asset folder prefix with no separator inserted.
        String urlPage = "";
        // Add html navigation handler
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            urlPage = launchIntent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
        }
        if (urlPage != null && (!urlPage.equals(""))) {
            // Yes some page was passed to us.
            String newPage = "file:///android_asset/Html59561" + urlPage;
            webView.loadUrl(newPage);
        } else if (savedInstanceState != null) {
            // Restore the state of the apps Activity
            webView.restoreState(savedInstanceState);
        } else {
            // No page was passed, so is probably the homepage.
            webView.loadUrl(getString(R.string.Html59561_webview_content));
        }

        // Add our content ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // If a load started before the menu existed, onPageStarted found no item, so the item is
        // expanded here.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before super.onDestroy; nulling it makes later callbacks skip
        // it.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
            super.onDestroy();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back first steps through WebView history, and only without history falls back to the
        // activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Reloads pageUrl rather than the shown page, because after an error the view holds
            // about:blank; reload() is used only when no page has started.
            case R.id.refresh:
                if (webView != null) {
                    if (pageUrl != null) {
                        webView.loadUrl(pageUrl);
                    } else {
                        webView.reload();
                    }
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
	}

	@Override
	public void onPause() {
            super.onPause();


		// Pauses the WebView, stops cookie syncing, and clears resumed so the retry dialog stays
		// hidden.
		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only code 1, the location request, and only while a prompt is pending; other
        // results go to the base class.
        if ((requestCode == 1)
                && (geoCallback != null)
                && (geoOrigin != null)) {

            boolean permissionsGranted = true;
            // Empty results, as when the request is interrupted, count as denied, and so does any
            // single denied permission.
            if (grantResults.length > 0) {
                for (int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = false;
                        break;
                    }
                }
            } else {
                permissionsGranted = false;
            }
            geoCallback.invoke(geoOrigin, permissionsGranted, false);
            // Cleared so a later result cannot answer the same prompt twice.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	@Override
	public void onResume() {
            super.onResume();

		// Resumes the WebView through reflection, restarts cookie syncing, and allows the retry
		// dialog again.
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The page state is saved only while a WebView exists; after a renderer crash only the
        // activity's own state is written.
        if (webView != null) {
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
