/*
 * Shows HTML content in a WebView and decides, link by link, whether the WebView loads an address
 * itself or hands it to another app. In onCreate the page comes from a bundled asset named by an
 * intent extra, or from saved state, or from a configured start URL. PageClient routes each
 * navigation by scheme and records the last routed address in lastUrl, so that a later about:blank
 * can replay it. Its page callbacks keep loading, reloadUrl and the refresh menu item in step, and
 * an error on the main page swaps in a blank page and offers a retry dialog. ChromeClient answers
 * geolocation prompts, holding the callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult settles it, while the lifecycle methods pause, resume and destroy the
 * WebView and its cookie syncing.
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

public class Html59562 extends AndromoActivity {
    /**
     * Built once in the static initializer and shared by every instance; shouldShowAds asks it
     * with the key "none".
     */
    private static AndromoActivity.AdGate andromoHelper;
    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult grants access only if every result comes back granted.
     */
    private static String[] locationPermissions;
    int pendingIndex = -1;
    MenuItem refreshItem;
    /**
     * The last non-blank URL whose load started. Refresh and Retry reload it, and
     * showConnectionError compares it with the failing URL to tell a main-page failure from a
     * failed subresource.
     */
    private String reloadUrl;
    /**
     * True only between onResume and onPause; the connection-error dialog is shown only while this
     * holds.
     */
    private boolean resumed;
    private int savedIndex = -1;
    WebView webView;
    private boolean externalLinks = false;
    private boolean loading = false;
    /**
     * Starts false. While false, every geolocation prompt is denied at once and onCreate leaves
     * WebView geolocation off.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, support-zoom, overview-mode and wide-viewport settings in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Set while a permission request or rationale dialog is outstanding, and cleared once
     * onRequestPermissionsResult has answered the WebView.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    final class PageClient extends WebViewClient {
        /**
         * Starts empty. A later about:blank navigation parses it to decide what to replay.
         */
        String lastUrl;

        private PageClient() {
            this.lastUrl = "";
        }

        PageClient(byte b) {
            this();
        }

        /**
         * On API 24 and up the request variant is used; both variants funnel into routeUrl.
         */
        @Override // android.webkit.WebViewClient
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            Uri url = webResourceRequest.getUrl();
            return routeUrl(webView, url);
        }

        @Override // android.webkit.WebViewClient
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is dropped: returning true cancels the load, and lastUrl records
            // the value.
            if (url != null && !url.equals("")) {
                return routeUrl(webView, Uri.parse(url));
            }
            this.lastUrl = url;
            return true;
        }

        /**
         * Returns true when the app has dealt with the URL (or dropped it) and the WebView must
         * not load it, and false to let the WebView load it. Checks run in a fixed order: app
         * links, tel, sms (only while externalLinks is false), mailto, geo, market, vnd.youtube,
         * then external-link mode, the bundled webkit folder, an about:blank replay, and finally a
         * normal load.
         */
        private boolean routeUrl(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriChecks.isAppLink(uri)) {
                // If the app link cannot be opened, a toast names it, but the load is still
                // cancelled.
                if (!IntentHelper.openAppLink(Html59562.this, uri)) {
                    Toast.makeText(Html59562.this.getApplicationContext(), Html59562.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(uri)}), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The URI is turned into a dial URI and sent with ACTION_DIAL, which opens the
                // dialer with the number filled in rather than placing the call.
                launchActionWithFallback("android.intent.action.DIAL", IntentFactory.prepare(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else {
                // While externalLinks is set, sms and smsto links skip this branch and reach the
                // external-link handling further down.
                if (!Html59562.this.externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    launchUriIntent(IntentFactory.prepare(uri, 5432), scheme);
                    return true;
                } else if ("mailto".equals(scheme)) {
                    // The result of launchActionWithFallback is ignored here: the WebView load is
                    // cancelled even when no app took the intent, and only a toast is shown.
                    launchActionWithFallback("android.intent.action.VIEW", IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                } else if ("geo".equals(scheme)) {
                    launchActionWithFallback("android.intent.action.VIEW", IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                } else if ("market".equals(scheme)) {
                    launchActionWithFallback("android.intent.action.VIEW", IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                } else if ("vnd.youtube".equals(scheme)) {
                    launchActionWithFallback("android.intent.action.VIEW", IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                } else if (Html59562.this.externalLinks) {
                    Uri externalUri = null;
                    String externalUrl = null;
                    boolean resolved = false;
                    try {
                        if (UriChecks.isInternal(uri)) {
                            this.lastUrl = url;
                            return false;
                        }
                        externalUri = IntentFactory.toExternalUri(uri);
                        externalUrl = externalUri.toString();
                        resolved = true;
                    } catch (Exception e) {
                    }
                    if (resolved) {
                        // A missing handler app gives a toast but still counts as handled. Any
                        // other exception from openUrl is swallowed here and falls through to the
                        // failure reporting.
                        try {
                            try {
                                IntentHelper.openUrl(webView.getContext(), externalUrl);
                            } catch (ActivityNotFoundException e2) {
                                Toast.makeText(Html59562.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }
                            this.lastUrl = externalUrl;
                            return true;
                        } catch (Exception e3) {
                        }
                    }
                    // Opening externally failed: report the address and stay on the page
                    if (UriChecks.isInternal(uri)) {
                        // All three failure branches cancel the load. The toast shows the
                        // shortened original for internal URIs, the converted URI if conversion
                        // got that far, and the original URI otherwise.
                        Toast.makeText(Html59562.this.getApplicationContext(), Html59562.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.shorten(UriChecks.describe(uri))}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                        return true;
                    } else if (externalUri != null) {
                        Toast.makeText(Html59562.this.getApplicationContext(), Html59562.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(externalUri)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(Html59562.this.getApplicationContext(), Html59562.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(uri)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                        return true;
                    }
                } else if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else {
                    // showConnectionError loads about:blank after an error, so the blank page
                    // stands for "replay the last address". If lastUrl is "geo:0,0", its scheme is
                    // in the list, so routeUrl runs again and fires the map intent again. If
                    // lastUrl is an http page, the WebView simply loads it again.
                    if ("about:blank".equalsIgnoreCase(url)) {
                        Uri lastUri = Uri.parse(this.lastUrl);
                        boolean routeAgain = false;
                        if (lastUri != null) {
                            String lastScheme = lastUri.getScheme();
                            if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                                routeAgain = true;
                            }
                        }
                        if (routeAgain) {
                            routeUrl(webView, lastUri);
                        } else {
                            webView.loadUrl(this.lastUrl);
                        }
                        return true;
                    }
                    // An ordinary web or file URL is recorded and left for the WebView to load.
                    this.lastUrl = url;
                    return false;
                }
            }
        }

        /**
         * Records the URI in lastUrl before starting the activity, so an about:blank replay can
         * find it. Any exception, not just a missing activity, becomes a toast, but only when
         * messageId is non-zero. Returns whether the activity started.
         */
        private boolean launchActionWithFallback(String action, Uri uri, int messageId) {
            this.lastUrl = uri.toString();
            try {
                Html59562.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (messageId != 0) {
                    Toast.makeText(Html59562.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Works like launchActionWithFallback, but builds the intent through
         * IntentHelper.createIntent and always shows the generic no-app toast on failure.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Html59562.this.startActivity(IntentHelper.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Html59562.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override // android.webkit.WebViewClient
        public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            // about:blank is kept out of reloadUrl, so Refresh and Retry aim at the real page
            // rather than the error placeholder.
            if (!url.equals("about:blank")) {
                Html59562.this.reloadUrl = url;
            }
            Html59562.this.loading = true;
            Html59562.this.refreshMenu();
        }

        /**
         * Clears the loading flag, collapses the refresh item expanded in onPageStarted, and
         * flushes cookies through the sync manager created in onCreate. Once the blank placeholder
         * finishes, its history is cleared, so onKeyDown no longer steps back to the failed page.
         */
        @Override // android.webkit.WebViewClient
        public final void onPageFinished(WebView webView, String url) {
            Html59562.this.loading = false;
            if (Html59562.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html59562.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }

        private void showConnectionError(final WebView webView, String failingUrl) {
            // Acts only when the failure is the page recorded in reloadUrl. A failing image or
            // script has a different URL, so nothing happens for it.
            if (Html59562.this.reloadUrl != null && Html59562.this.reloadUrl.equals(failingUrl)) {
                webView.loadUrl("about:blank");
                if (Html59562.this.resumed && !Html59562.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html59562.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override // android.content.DialogInterface.OnClickListener
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // Retry can reload the failed page because onPageStarted never writes
                            // about:blank into reloadUrl.
                            if (Html59562.this.reloadUrl != null) {
                                webView.loadUrl(Html59562.this.reloadUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override // android.content.DialogInterface.OnClickListener
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override // android.webkit.WebViewClient
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            showConnectionError(webView, failingUrl);
        }

        /**
         * Both error overloads feed the failing URL into showConnectionError.
         */
        @Override // android.webkit.WebViewClient
        @TargetApi(24)
        public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            webResourceError.getErrorCode();
            showConnectionError(webView, webResourceRequest.getUrl().toString());
        }

        @Override // android.webkit.WebViewClient
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override // android.webkit.WebViewClient
        public final void onLoadResource(WebView webView, String url) {
        }

        /**
         * Destroys and drops the activity's WebView. Returning true tells the framework the app
         * has handled the lost renderer. The lifecycle and menu methods null-check webView from
         * then on.
         */
        @Override // android.webkit.WebViewClient
        public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
            if (Html59562.this.webView != null) {
                Html59562.this.webView.destroy();
                Html59562.this.webView = null;
            }
            return true;
        }
    }

    final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        ChromeClient(byte b) {
            this();
        }

        @Override // android.webkit.WebChromeClient
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!Html59562.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (android.support.v4.content.ContextCompat.checkSelfPermission(Html59562.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html59562.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                Html59562.this.pendingGeoCallback = callback;
                Html59562.this.pendingGeoOrigin = origin;
                // If neither permission needs a rationale, the system request goes out directly.
                // Otherwise a dialog explains first: OK sends the request, while Cancel or
                // dismissing the dialog denies the origin at once.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html59562.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Html59562.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    ActivityCompat.requestPermissions(Html59562.this, Html59562.locationPermissions, 1);
                    return;
                }
                String message = Html59562.this.getString(R.string.location_permission_request);
                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Html59562.this.pendingGeoCallback.invoke(Html59562.this.pendingGeoOrigin, false, false);
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html59562.this, Html59562.locationPermissions, 1);
                                return;
                            default:
                                return;
                        }
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(Html59562.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override // android.content.DialogInterface.OnCancelListener
                    public final void onCancel(DialogInterface dialogInterface) {
                        Html59562.this.pendingGeoCallback.invoke(Html59562.this.pendingGeoOrigin, false, false);
                    }
                }).create().show();
            }
        }

        @Override // android.webkit.WebChromeClient
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimate each time the quota is exceeded; an estimate of 5 MB
            // yields a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }
    }

    static {
        locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
        andromoHelper = new AndromoActivity.AdGate();
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html59562_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return andromoHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Loads the content banner into the layout slot after the base class has loaded its own
        // ads.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it
     * again.
     */
    protected final void refreshMenu() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setActivityTitle(R.string.Html59562_activity_title);
        // The cookie sync manager must exist before onPageFinished, onResume and onPause call
        // getInstance on it.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        // Both clients are attached before any loadUrl below, so the very first navigation already
        // passes through PageClient and ChromeClient.
        this.webView.setWebChromeClient(new ChromeClient((byte) 0));
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageClient((byte) 0));
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database folder is derived from the package name, for example
        // "/data/data/com.solsarix.bible.luther/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);
        // From Lollipop on, mixed content is handled in compatibility mode and third-party cookies
        // are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download opens a VIEW intent carrying the file's MIME type; if no app matches, the URL
        // is passed to IntentHelper.openUrl instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override // android.webkit.DownloadListener
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html59562.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Html59562.this.webView.getContext(), url);
                }
            }
        });
        // A page extra wins if it passes isAssetPage, then saved state, then the start URL
        // resource. For example, the extra "/index.html" loads the asset under the Html59562
        // folder, while "/../x" is rejected and the next choice applies.
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("") && isAssetPage("file:///android_asset/Html59562" + page)) {
            this.webView.loadUrl("file:///android_asset/Html59562" + page);
        } else if (bundle != null) {
            this.webView.restoreState(bundle);
        } else {
            this.webView.loadUrl(getString(R.string.Html59562_webview_content));
        }
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

    @Override // android.app.Activity
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a page was already loading before the menu existed, the refresh item is expanded now
        // so it matches the loading state.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            refreshMenu();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override // android.app.Activity, android.view.KeyEvent.Callback
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back first walks the WebView's own history and falls back to the default behaviour only
        // when there is nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override // android.app.Activity
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.refresh) {
            if (this.webView != null) {
                // reloadUrl is preferred because after an error the current page is about:blank,
                // which reload would only repeat.
                if (this.reloadUrl != null) {
                    this.webView.loadUrl(this.reloadUrl);
                } else {
                    this.webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView's onPause is reached by name through reflection; cookie syncing stops and
        // error dialogs are suppressed until onResume.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the one ChromeClient uses. Access is granted only if the results are
        // non-empty and every entry is granted, so an empty array from an interrupted request
        // counts as a denial. The pending pair is cleared after one use.
        if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            boolean granted = true;
            if (grantResults.length > 0) {
                int length = grantResults.length;
                int index = 0;
                while (true) {
                    if (index >= length) {
                        break;
                    } else if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    } else {
                        index++;
                    }
                }
            } else {
                granted = false;
            }
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.webView != null) {
            // This state is what onCreate restores when no valid page extra is supplied.
            this.webView.saveState(bundle);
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
     * Rejects any URL whose path contains a ".." part. Segments are also split on either slash, so
     * "..\x" breaks into ".." and "x" and is rejected too. Every other path, including an empty
     * one, passes.
     */
    private static boolean isAssetPage(String url) {
        for (String segment : Uri.parse(url).getPathSegments()) {
            for (String part : segment.split("[/\\\\]")) {
                if ("..".equals(part)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Looks up a public no-argument method on WebView by name and invokes it on the current
     * instance. It does nothing while webView is null, for example after the renderer is lost, and
     * a missing method or a failed call is silently ignored.
     */
    private void callWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            }
        }
    }
}
