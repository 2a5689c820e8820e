/*
 * Hosts one WebView screen that shows a bundled HTML asset page or a configured start page, and
 * decides for each navigation whether the page stays in the view or goes to another app. onCreate
 * sets up the view with ChromeClient and WebClient. Both shouldOverrideUrlLoading overloads feed
 * routeUrl, which dispatches by URI scheme and records lastUrl so a later about:blank load can
 * replay it. ChromeClient parks a geolocation callback in pendingGeoCallback and pendingGeoOrigin
 * until onRequestPermissionsResult answers it for request code 1. Lifecycle methods pass pause and
 * resume to the view, toggle cookie syncing and set the resumed flag that gates error dialogs.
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

/**
 * The final overrides below give the base class this screen's layout, title, type string, activity
 * class list and ad settings.
 */
public class Html59580 extends AndromoActivity {

    /**
     * An inner class, so it reads geolocationEnabled and writes the pending geolocation fields of
     * the enclosing activity.
     */
    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String dbname, long quota,
                long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size each time the quota is exceeded, so an estimate of 5
            // MB gives 10 MB; the offered quota and totalQuota play no part.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                final GeolocationPermissions.Callback callback)
        {
            // While geolocationEnabled holds its initial false, every origin is refused at once;
            // retain=false means the answer is not remembered, so the next request for that origin
            // asks again.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both fine and coarse location must already be granted; if either is missing, the
            // flow falls through to asking the user.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html59580.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(Html59580.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Kept until onRequestPermissionsResult delivers the user's answer
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;

            // The rationale flag is true after an earlier denial without "don't ask again"; if
            // either permission needs it, an explanation dialog comes before the system request.
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    Html59580.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(
                    Html59580.this, Manifest.permission.ACCESS_COARSE_LOCATION);

            if (!shouldShowRationale) {
                // Request code 1 is the value onRequestPermissionsResult matches to recognise this
                // request.
                ActivityCompat.requestPermissions(Html59580.this,
                        locationPermissions, 1);
                return;
            }

            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK moves on to the system permission request, and Cancel denies the stored
                    // origin; no neutral button is set.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html59580.this,
                                    locationPermissions, 1);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            break;
                    }
                }
            };

            // Dismissing the dialog with Back or an outside tap denies it in the same way as
            // Cancel, so the page's request still gets an answer.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                }
            };

            new android.support.v7.app.AlertDialog.Builder(Html59580.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
        }
    }

    final class WebClient extends WebViewClient {

        /**
         * The last URL that was routed or launched, starting empty; routeUrl replays it when a
         * page navigates to about:blank.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing URL is the page in currentUrl, so failed subresources such as
         * images pass silently. The view is replaced with about:blank, whose onPageFinished then
         * clears the history.
         */
        private void showOfflineError(WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // The dialog appears only while the activity is between onResume and onPause and
                // is not finishing, because showing a dialog on a backgrounded or closing activity
                // can fail.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder errorDialog = new android.support.v7.app.AlertDialog.Builder(Html59580.this);
                    errorDialog.setTitle("No Internet connection");
                    errorDialog.setMessage("Please check your connection and try again.");
                    errorDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // currentUrl still holds the failed page, because onPageStarted
                                // never stores about:blank, so Retry loads the page that failed.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    errorDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    errorDialog.create().show();
                }
            }
        }

        /**
         * Returning true tells WebView the renderer crash was handled, so the app process is not
         * killed; the null checks in the back key, refresh, pause/resume and saveState paths then
         * skip the destroyed view.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Collapses the refresh item's action view, ending the loading indicator that
            // showLoadingIndicator expanded.
            loading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Flushes cookies to persistent storage after each finished page.
            CookieSyncManager.getInstance().sync();

            // After an error blank page, clearing history makes canGoBack false, so Back leaves
            // the activity instead of stepping to earlier pages.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // currentUrl keeps the last real page; excluding about:blank lets refresh and Retry
            // reload that page rather than the blank one.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            loading = true;
            // If the menu does not exist yet, refreshItem is null; onCreateOptionsMenu checks
            // loading and shows the indicator later.
            showLoadingIndicator();
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description,
                String failingUrl)
        {
            showOfflineError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // This overload also fires for subresource failures; showOfflineError filters them by
            // comparing the request URL with currentUrl.
            showOfflineError(view, request.getUrl().toString());
        }

        @Override
        @SuppressWarnings("deprecation")
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // A null or empty URL is stored as lastUrl and consumed by returning true, so nothing
            // loads.
            if (urlString != null && !urlString.equals("")) {
                return routeUrl(view, Uri.parse(urlString));
            }
            lastUrl = urlString;
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return routeUrl(view, request.getUrl());
        }

        /**
         * lastUrl is set before the attempt so an about:blank replay can route it again; on
         * failure a toast appears and false is returned, though routeUrl returns true after
         * calling it either way.
         */
        private boolean launchIntentForUri(Uri uri, String uriScheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, uriScheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the navigation is consumed (sent to another app or handled here) and
         * false to let WebView load it. The order matters: app links, then fixed schemes, then the
         * handleExternally branch, then the asset and about:blank cases. For example, "geo:0,0"
         * starts an ACTION_VIEW intent and returns true, while an https URL with handleExternally
         * false reaches the end and loads in the view.
         */
        private boolean routeUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // App links are always consumed, whether or not IntentHelper managed to open them.
            if (UriChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html59580.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                            UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            if ("tel".equals(scheme)) {
                launchExternal(Intent.ACTION_DIAL,
                        IntentFactory.prepare(UriChecks.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }

            // With handleExternally true, sms and smsto links skip this and reach the external
            // branch below.
            if (!handleExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(IntentFactory.prepare(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                launchExternal(Intent.ACTION_VIEW,
                        IntentFactory.prepare(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchExternal(Intent.ACTION_VIEW,
                        IntentFactory.prepare(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchExternal(Intent.ACTION_VIEW,
                        IntentFactory.prepare(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchExternal(Intent.ACTION_VIEW,
                        IntentFactory.prepare(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // Internal URIs stay in the view; any other URI is converted and opened in another
            // app. Every failure path in this branch shows a toast and still returns true, so
            // WebView never loads the URI itself.
            if (handleExternally) {
                String url = null;
                Uri externalUri = null;
                try {
                    if (UriChecks.isInternal(uri)) {
                        lastUrl = urlString;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    url = externalUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                } catch (Exception e2) {
                    if (UriChecks.isInternal(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriChecks.shorten(UriChecks.describe(uri))),
                                Toast.LENGTH_SHORT).show();
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriChecks.describe(externalUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriChecks.describe(uri)),
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = urlString;
                    return true;
                }
            }

            // The built-in asset webkit directory URL is always left for WebView to load.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }

            // A blank page replays the last URL, routing it again if it had a handled scheme
            if ("about:blank".equalsIgnoreCase(urlString)) {
                Uri lastParseUri = Uri.parse(lastUrl);
                if (lastParseUri == null) {
                    view.loadUrl(lastUrl);
                    return true;
                }
                String lastScheme = lastParseUri.getScheme();
                // Only schemes that routeUrl hands to other code are routed again; for example, if
                // lastUrl was "tel:123", an about:blank navigation opens the dialer once more. Any
                // other last URL is simply reloaded in the view.
                if ("andromo".equals(lastScheme) ||
                        "tel".equals(lastScheme) ||
                        "mailto".equals(lastScheme) ||
                        "geo".equals(lastScheme) ||
                        "market".equals(lastScheme) ||
                        "vnd.youtube".equals(lastScheme) ||
                        "sms".equals(lastScheme) ||
                        "smsto".equals(lastScheme)) {
                    routeUrl(view, lastParseUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Default case: the URL is remembered and WebView loads it itself.
            lastUrl = urlString;
            return false;
        }

        /**
         * Records lastUrl, then starts an intent with the given action; on any exception it shows
         * errorResource unless that is 0 and returns false.
         */
        private boolean launchExternal(String action, Uri uri, int errorResource) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorResource != 0) {
                    Toast.makeText(getApplicationContext(),
                            errorResource, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
    }

    /**
     * Shared by all instances; shouldShowAds asks it with the key "none".
     */
    private static AndromoActivity.AdGate helper = new AndromoActivity.AdGate();

    /**
     * Fine comes before coarse; the grant results come back in this order, and
     * onRequestPermissionsResult needs every entry granted.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Becomes null after onDestroy or a renderer crash; the lifecycle, key and menu handlers check
     * for null before using it.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so indicator calls check it first.
     */
    MenuItem refreshItem;

    /**
     * Read by onCreate to enable geolocation in the settings and by ChromeClient to refuse
     * prompts.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * True only between onResume and onPause; showOfflineError reads it.
     */
    private boolean resumed;

    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can still
     * show the indicator.
     */
    private boolean loading = false;

    private String currentUrl;

    int menuIndex = -1;
    private int pendingId = -1;
    /**
     * Read only by routeUrl: when false, ordinary links load in the view and sms links open
     * through launchIntentForUri.
     */
    private boolean handleExternally = false;

    // Invokes a no-argument WebView method by name, ignoring it when unavailable
    private void callWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // InvocationTargetException wraps an exception thrown by the invoked method
                // itself, so that failure is dropped silently too.
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        // The activity class names come from the string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html59580_activity_title);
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
        // Requests the content banner into contentAdLayout, the same call onCreate makes directly.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            // The expanded action view of the refresh item acts as the loading indicator;
            // onPageFinished collapses it.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html59580_activity_title);

        // createInstance must run before the CookieSyncManager.getInstance calls in onResume,
        // onPause and onPageFinished.
        CookieSyncManager.createInstance(this);

        this.webView = (WebView) findViewById(R.id.webView1);
        // Both clients are set before any URL loads, so the first navigation already goes through
        // routeUrl.
        this.webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new WebClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets a secure page load some insecure subresources instead of
            // blocking all of them.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only on API levels above 7.
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom is on, the on-screen zoom buttons are hidden, and
        // pages use a wide viewport zoomed out to fit the screen.
        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);

        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // A download is first offered to an app that views its MIME type; if none exists,
                // the URL is opened through IntentHelper.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // getStringExtra returns null when the extra is absent, which the check below handles
            // along with the empty string.
            navigationPage = launchIntent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Html59580" + navigationPage;
            this.webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Restores the back/forward list written by saveState in onSaveInstanceState after the
            // activity is recreated.
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Html59580_webview_content));
        }
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);

        // A page may have started loading before the menu existed, so the indicator is shown now.
        if (loading) {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    public void onDestroy() {
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Back first walks the WebView history; only when nothing is left does the activity handle
        // the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, msg);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    // Loading currentUrl instead of reload() matters after an error, when the view
                    // holds about:blank and reload would only reload the blank page.
                    if (currentUrl != null) {
                        this.webView.loadUrl(currentUrl);
                    } else {
                        this.webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onPause() {
        super.onPause();
        // Pauses the view and stops cookie syncing; onResume reverses both in the mirrored order.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults)
    {
        // Other request codes, and results with no pending prompt, go to the superclass.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean allowed = false;
        // Allowed only if the result array is non-empty and every entry is granted; an empty
        // array, as when the request is interrupted, counts as a denial. For example, fine granted
        // and coarse denied gives false.
        if (grantResults.length > 0) {
            allowed = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                    break;
                }
            }
        }

        pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
        // Clearing the pair makes a later result with code 1 go to the superclass instead of
        // answering the same callback twice.
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    public void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // Saves the back/forward list that onCreate restores when there is no navigation
            // extra.
            this.webView.saveState(outState);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }
}
