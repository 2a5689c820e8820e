/*
 * Shows bundled HTML pages or a configured start URL in a WebView and routes links for phone, SMS,
 * mail, maps, store, video and app links to other apps. onCreate sets up the WebView settings,
 * cookies, downloads and the start page, then hands page events to WebPageClient and browser
 * prompts to WebChromeHandler. State is shared through fields. failedUrl is set when a page starts
 * and read by refresh and the connection-error retry. loading and refreshItem drive the progress
 * indicator. pendingCallback and pendingOrigin carry a location prompt across the asynchronous
 * permission request to onRequestPermissionsResult.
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

public class Html59593 extends AndromoActivity {

    WebView webView;
    MenuItem refreshItem;
    private String failedUrl;
    private boolean resumed;
    int lastIndex = -1;
    private int pendingCode = -1;
    private boolean externalHandling = false;
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Fine and coarse location are always requested together, with request code 1, which
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Holds an unanswered geolocation prompt while the system permission dialog is open. It is set
     * in onGeolocationPermissionsShowPrompt and cleared after onRequestPermissionsResult answers
     * it.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;
    /**
     * Static, so every instance of this activity shares one gate.
     */
    private static AdGate launchGate = new AdGate();

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method,
     * denied access or an exception thrown inside the call is ignored, and it does nothing once
     * onDestroy has cleared webView.
     */
    private void invokeWebView(String methodName) {
        if (webView == null) return;
        try {
            Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException e) {
            // No such method, nothing to do.
        } catch (IllegalAccessException e) {
            // Can't access method, nothing to do.
        } catch (InvocationTargetException e) {
            // Method threw, nothing to do.
        }
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
    	return getString(R.string.Html59593_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The ad decision goes to the shared gate, with this activity and a fixed key.
        return launchGate.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout, AdUnits.CONTENT);
    }

    /**
     * The refresh item's expanded action view serves as the loading indicator, and onPageFinished
     * collapses it. Before the menu exists this does nothing; onCreateOptionsMenu catches up by
     * checking loading.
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

    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setActivityTitle(R.string.Html59593_activity_title);
        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new WebChromeHandler());
        // geolocationEnabled starts false, so location stays off unless that field is changed. The
        // chrome handler checks the same flag.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebPageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage goes under the app's private data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() +"/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content mode and third-party cookies need Lollipop or later, so older devices skip
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives all the zoom and viewport settings together. The on-screen zoom
        // buttons stay hidden, so only pinch zoom is available.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is handed to any app that can view the URL with its MIME type. If no activity
        // matches, the URL is opened through IntentHelper.openUrl.
        webView.setDownloadListener(new DownloadListener() {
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

        // Load the web page into the web view
        String navigation_page = "";
        Intent intent = getIntent();
        if( intent != null ) {
            navigation_page = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
        }
        if (navigation_page != null && !navigation_page.equals("")) {
            String webpage = "file:///android_asset/Html59593" + navigation_page;
            webView.loadUrl(webpage);
        } else if (savedInstanceState != null) {
            // Saved WebView state is restored only when no navigation page was passed. It pairs
            // with saveState in onSaveInstanceState.
            webView.restoreState(savedInstanceState);
        } else {
            // With no extra and no saved state, the start URL comes from a string resource.
            webView.loadUrl(getString(R.string.Html59593_webview_content));
        }

        // Ask the ad manager to display ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout, AdUnits.CONTENT);
    }

    /** Create and populate the Options Menu when first requested */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Get the refresh menu item
        refreshItem = menu.findItem(R.id.refresh);

        // Show the activity indicator while loading
        if (loading) {
            // The page may already be loading when the menu is first built, so the indicator is
            // expanded here.
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // The WebView is destroyed and the field is nulled. Later calls such as invokeWebView,
            // onKeyDown and refresh then check for null and skip.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /** Navigate back in the web history when possible */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Navigate back, if possible
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Handle selected Options Menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Refresh the web page
            case R.id.refresh:
                if (webView != null) {
                    // After an error the view shows about:blank, but failedUrl still holds the
                    // page that failed. Refresh therefore loads that page again instead of
                    // reloading the blank page.
                    if (failedUrl != null) {
                        webView.loadUrl(failedUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        invokeWebView("onPause");
        CookieSyncManager.getInstance().stopSync();
        // Clearing resumed stops showConnectionError from opening a dialog while the activity is
        // in the background.
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending prompt is handled here; any other result goes to the
        // superclass.
        if ((requestCode != 1) || (pendingCallback == null) || (pendingOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Access is allowed only when at least one result came back and every result is granted.
        // An empty array, as from a cancelled request, means denied. For example, [GRANTED,
        // DENIED] gives false.
        boolean allowed = false;
        if (grantResults.length > 0) {
            allowed = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                    break;
                }
            }
        }

        // The final false asks WebView not to remember the decision. Both fields are then cleared
        // so a later result cannot answer the same prompt twice.
        pendingCallback.invoke(pendingOrigin, allowed, false);
        pendingCallback = null;
        pendingOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebView("onResume");
        CookieSyncManager.getInstance().startSync();
        // Set after cookie sync restarts; showConnectionError checks it before showing its dialog.
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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

    /**
     * Handle Web View chrome requests like database quota and geolocation
     * prompts.
     */
    final class WebChromeHandler extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is always set to twice the page's estimated size, whatever the current
            // quota. An estimate of 5 MB is granted 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With geolocation off, every prompt is denied at once.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            boolean fineGranted = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(Html59593.this, Manifest.permission.ACCESS_FINE_LOCATION);
            boolean coarseGranted = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(Html59593.this, Manifest.permission.ACCESS_COARSE_LOCATION);
            // Both location permissions must already be granted to allow the prompt without asking
            // the user.
            if (fineGranted && coarseGranted) {
                callback.invoke(origin, true, false);
                return;
            }

            // The callback is stored before any request because the permission answer arrives
            // later, in onRequestPermissionsResult.
            pendingCallback = callback;
            pendingOrigin = origin;
            // When neither permission needs a rationale, the system dialog is requested directly.
            // Otherwise an explanation dialog is shown first.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Html59593.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(Html59593.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(Html59593.this, locationPermissions, 1);
                return;
            }

            String explanation = getString(R.string.location_permission_request);
            // OK goes on to the system permission request, and Cancel denies the stored prompt.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html59593.this, locationPermissions, 1);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingCallback.invoke(pendingOrigin, false, false);
                            break;
                        default:
                            break;
                    }
                }
            };
            // Closing the dialog with back or a tap outside also denies the prompt.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingCallback.invoke(pendingOrigin, false, false);
                }
            };
            new AlertDialog.Builder(Html59593.this)
                    .setMessage(explanation)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create().show();
        }
    }

    /**
     * Handle various web specific client requests like opening of pages. In particular
     * trap page failures and offer a retry.
     */
    final class WebPageClient extends WebViewClient {
        /**
         * Holds the URL most recently routed or loaded. When about:blank is requested,
         * handleUrlOverride replays this URL.
         */
        String lastUrl = "";

        /**
         * Stop the loading indicator, sync cookies and clear the history
         * on a blank page.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // Articulate end of page loading
            loading = false;
            if (refreshItem != null) {
                // Collapsing the refresh item's action view ends the loading indicator.
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Sync cookies
            CookieSyncManager.getInstance().sync();

            // Clear the history on the blank page
            if (url.equals("about:blank")) {
            	// The error path loads about:blank. Clearing history here means the back key
            	// cannot step back into the page that failed.
            	view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that failedUrl keeps pointing at the last real page, which
            // is the target for refresh and retry.
            if (!url.equals("about:blank")) {
                failedUrl = url;
            }
            loading = true;
            updateRefreshItem();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks pass the failing URL to showConnectionError. It acts only when
            // that URL matches failedUrl, the page being loaded.
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The crashed WebView is released and the field is nulled. Returning true tells the
            // system the app has handled the renderer loss, so the app process is not killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both override variants go through handleUrlOverride. True means the URL was handled
            // here, and false means WebView loads it.
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed and never loaded.
            if ((url != null) && !url.equals("")) {
                return handleUrlOverride(view, Uri.parse(url));
            } else {
                lastUrl = url;
                return true;
            }
        }

        /**
         * Checks run in a fixed order: app links, then tel, sms/smsto, mailto, geo, market and
         * vnd.youtube, then the external-handling branch, then the asset and blank special cases,
         * and last a normal load. Every branch that consumes the URL records it in lastUrl.
         */
        private boolean handleUrlOverride(WebView view, Uri u) {
            String scheme = u.getScheme();
            String urlString = u.toString();
            if (UriChecks.isAppLink(u)) {
                if (!IntentHelper.openAppLink(Html59593.this, u)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.describe(u)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = u.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // tel links become a dial URI sent with ACTION_DIAL. This opens the dialer with
                // the number filled in but does not place the call.
                startIntent(Intent.ACTION_DIAL,
                        IntentFactory.prepare(UriChecks.toDialUri(u),
                        5432), R.string.dialer_not_available);
                return true;
            }

            // SMS links are handled here only when externalHandling is off. With it on, they fall
            // through to the external branch.
            if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalUri(IntentFactory.prepare(u,
                        5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW,
                        IntentFactory.prepare(u,
                        5418),
                		R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW,
                		IntentFactory.prepare(u,
                        5418),
                		R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.prepare(
                        u, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.prepare(
                        u, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // externalHandling starts false. When it is on, internal URLs load in the WebView and
            // all others are converted and opened outside.
            if (externalHandling) {
                Uri converted = null;
                try {
                    if (UriChecks.isInternal(u)) {
                        lastUrl = urlString;
                        return false;
                    }

                    converted = IntentFactory.toExternalUri(u);
                    String url = converted.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = url;
                    return true;
                } catch (Exception e1) {
                    if (UriChecks.isInternal(u)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.describe(u))),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;

                        return true;
                    }

                    if (converted != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecks.describe(converted)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = converted.toString();

                        return true;
                    }

                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.describe(u)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;

                    return true;
                }
            }

            // This asset path is always loaded by the WebView itself.
            if (("file:///android_asset/webkit/".equals(urlString))) {
                return false;
            }

            // A request for about:blank replays lastUrl. If its scheme is one routed to another
            // app, it goes back through this method; otherwise the WebView loads it. For example,
            // a lastUrl of "mailto:" form reopens the mail app, and an https URL is reloaded.
            if (("about:blank".equalsIgnoreCase(urlString))) {
                Uri oldUrl = Uri.parse(lastUrl);

	            String oldScheme = oldUrl == null ? "" : oldUrl.getScheme();
	            boolean handled = "andromo".equals(oldScheme)
	                    || "tel".equals(oldScheme)
	                    || "mailto".equals(oldScheme)
	                    || "geo".equals(oldScheme)
	                    || "market".equals(oldScheme)
	                    || "vnd.youtube".equals(oldScheme)
	                    || "sms".equals(oldScheme)
	                    || "smsto".equals(oldScheme);
	            if (handled) {
                    handleUrlOverride(view, oldUrl);
	            } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Any URL that reaches here is ordinary and loads in the WebView.
            lastUrl = urlString;
            return false;
        }

        private boolean startIntent(String action, Uri uri,
                int errorMessageResourceId) {
            // lastUrl is recorded before the launch attempt, so a blank-page replay can retry even
            // when the launch failed.
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // Any launch exception shows the given message as a toast; an id of 0 shows
                // nothing.
                if (errorMessageResourceId != 0) {
                    Toast.makeText(getApplicationContext(),
                            errorMessageResourceId, Toast.LENGTH_SHORT)
                            .show();
                }
                return false;
            }
        }

        private boolean openExternalUri(Uri uri,
                String scheme) {
            // Same pattern as startIntent, but the intent comes from IntentHelper.createIntent and
            // failures always show the generic no-app message.
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                        .show();
                return false;
            }
        }

        /**
         * Handle failure to connect by showing an error and offering a retry
         */
        private void showConnectionError(final WebView view, final String url) {
            // Only an error for failedUrl counts. Errors for other URLs are ignored. Loading
            // about:blank replaces the browser's error page and leaves failedUrl unchanged,
            // because onPageStarted skips blank.
            if ((failedUrl != null) && failedUrl.equals(url)) {
                view.loadUrl("about:blank");

                // If the activity is resumed, then inform the user and prompt for action
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(Html59593.this);
                    dialog.setTitle("No Internet connection");
                    dialog.setMessage("Please check your connection and try again.");
                    dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Attempt to reload the page
                            if (failedUrl != null) {
                               // Retry loads failedUrl on the WebView that reported the error.
                               view.loadUrl(failedUrl);
                            }
                        }
                    });
                    dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            }
        }
    }
}
