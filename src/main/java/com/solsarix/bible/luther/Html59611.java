/*
 * Hosts a WebView activity that shows either a bundled HTML page named by an Intent extra or a
 * configured start page, and sets up scripting, storage, cookies, zoom and downloads for it. Link
 * clicks pass through UrlWebViewClient, which sends phone, SMS, mail, map, store and video links
 * to other apps and lets ordinary pages load in place. Geolocation requests from pages are parked
 * in two pending fields until a rationale dialog or the system permission result answers them in
 * onRequestPermissionsResult. Load errors on the current page swap in about:blank and offer a
 * Retry dialog, while reloadUrl and the refresh menu item track which page to load again.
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

public class Html59611 extends AndromoActivity {
    /**
     * Both location permissions are requested together with request code 1, and
     * onRequestPermissionsResult only handles that code.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Shared by every instance of this activity; shouldShowAds asks it whether ads are on for the
     * "none" key.
     */
    private static AndromoActivity.AdGate andromoHelper = new AndromoActivity.AdGate();

    WebView webView;
    MenuItem refreshItem;
    /**
     * Last URL whose load began, skipping about:blank; the refresh item, the error handler and the
     * Retry button all load it.
     */
    private String reloadUrl;
    /**
     * True only between onResume and onPause, so the error dialog is never built while the
     * activity is not in front.
     */
    private boolean resumed;
    int pendingRequestCode = -1;
    private int pendingOption = -1;
    /**
     * When false, SMS links go straight to an intent; when true they reach the external-handler
     * branch of handleUrlOverride instead.
     */
    private boolean useExternalHandler = false;
    /**
     * Set true in onPageStarted and false in onPageFinished, so a menu created in the middle of a
     * load can still show the loading state.
     */
    private boolean loading = false;
    /**
     * When false, onCreate leaves geolocation off and every page prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Holds the WebView's geolocation answer while a rationale dialog or system permission request
     * is open; cleared once answered.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    final class WebChromeHandler extends WebChromeClient {
        private WebChromeHandler() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Three outcomes: feature off means deny, both permissions held means allow, otherwise
            // ask the user and answer later.
            if (!Html59611.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (ContextCompat.checkSelfPermission(Html59611.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html59611.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // Stored on the activity because the answer arrives later, either in the dialog
                // listeners or in onRequestPermissionsResult.
                Html59611.this.pendingLocationCallback = callback;
                Html59611.this.pendingLocationOrigin = origin;
                // If the system says a rationale should be shown, explain first with a dialog, and
                // request permissions only if the user presses OK.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html59611.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html59611.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // The last argument false means the denial is not remembered,
                                    // so the page may prompt again next time.
                                    Html59611.this.pendingLocationCallback.invoke(Html59611.this.pendingLocationOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The system result arrives in onRequestPermissionsResult with
                                    // request code 1, which invokes the pending callback.
                                    ActivityCompat.requestPermissions(Html59611.this, Html59611.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    // Dismissing the dialog with back counts as a denial, so the page is never
                    // left waiting.
                    new AlertDialog.Builder(Html59611.this).setMessage(Html59611.this.getString(R.string.location_permission_request)).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            Html59611.this.pendingLocationCallback.invoke(Html59611.this.pendingLocationOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                // No rationale needed, so the system dialog is shown directly.
                ActivityCompat.requestPermissions(Html59611.this, locationPermissions, 1);
            }
        }
    }

    /**
     * Calls a public no-argument WebView method by name; any lookup or invocation failure is
     * swallowed, and a null webView (after a renderer crash or onDestroy) is skipped.
     */
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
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
        return getString(R.string.Html59611_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads appear only if the shared gate enables them for the "none" key.
        return andromoHelper.isEnabled(this, "none");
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
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it.
     * Nothing happens before the menu exists.
     */
    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setActivityTitle(R.string.Html59611_activity_title);
        // Creates the sync manager that onPause, onResume and onPageFinished later fetch with
        // getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new WebChromeHandler());
        // The WebView setting is turned on only with the flag; the prompt handler checks the same
        // flag again.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new UrlWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Databases live under the app's private data directory, keyed by its package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);
        // On Lollipop and later, mixed HTTP/HTTPS content is allowed in compatibility mode and
        // third-party cookies are accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives all zoom settings together; the on-screen zoom buttons stay hidden, so
        // zooming is by gesture only.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are handed to any app that can view the URL with its MIME type; if none
        // exists, IntentHelper.openUrl gets the raw URL.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });
        // Page choice: a non-empty extra loads that asset if isAssetPageUrl accepts it, else the
        // default page. With no extra, saved WebView state is restored, or the default page loads
        // on first start.
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
        }
        // getStringExtra yields null when the extra is absent, so this test covers both a missing
        // and an empty extra.
        if (page == null || page.equals("")) {
            if (bundle != null) {
                this.webView.restoreState(bundle);
            } else {
                this.webView.loadUrl(getString(R.string.Html59611_webview_content));
            }
        } else {
            String pageUrl = "file:///android_asset/Html59611" + page;
            if (isAssetPageUrl(pageUrl)) {
                this.webView.loadUrl(pageUrl);
            } else {
                this.webView.loadUrl(getString(R.string.Html59611_webview_content));
            }
        }
        // The content banner is requested here as well as in loadAds.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

    /**
     * Accepts a URL only if its path starts with the asset prefix and no segment is "..".
     * Backslashes count as separators, so ".../Html59611/a\..\b" is rejected just like
     * ".../Html59611/a/../b".
     */
    private static boolean isAssetPageUrl(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null || !path.startsWith("/android_asset/Html59611")) {
            return false;
        }
        for (String segment : path.replace('\\', '/').split("/")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    final class UrlWebViewClient extends WebViewClient {
        /**
         * Last URL handed off or allowed to load; an about:blank request uses it to work out what
         * to reopen.
         */
        String lastUrl = "";

        private UrlWebViewClient() {
        }

        /**
         * Records the URI first, then returns true if an app took the intent; any failure shows a
         * toast and returns false.
         */
        private boolean startExternalIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Html59611.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html59611.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Same as startExternalIntent for a plain action intent, but a messageId of 0 suppresses
         * the failure toast.
         */
        private boolean startIntentWithToast(String action, Uri uri, int messageId) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Html59611.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (messageId != 0) {
                    Toast.makeText(Html59611.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            Html59611.this.loading = false;
            if (Html59611.this.refreshItem != null) {
                MenuItemCompat.collapseActionView(Html59611.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // about:blank is what handleLoadError loads in place of a failed page; clearing
            // history once it has loaded drops the back entries behind it.
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            // Skipping about:blank keeps reloadUrl on the page that failed, so refresh and Retry
            // return to it rather than to the blank page.
            if (!url.equals("about:blank")) {
                Html59611.this.reloadUrl = url;
            }
            Html59611.this.loading = true;
            Html59611.this.updateRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            handleLoadError(webView, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            webResourceError.getErrorCode();
            // Both error overloads feed the failing URL into handleLoadError.
            handleLoadError(webView, webResourceRequest.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
            // The crashed WebView is destroyed and nulled; the null checks in onKeyDown, refresh,
            // lifecycle forwarding and onSaveInstanceState then skip it. Returning true tells the
            // system the crash was handled.
            if (Html59611.this.webView != null) {
                Html59611.this.webView.destroy();
                Html59611.this.webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        private void handleLoadError(final WebView webView, String url) {
            if (Html59611.this.reloadUrl != null && Html59611.this.reloadUrl.equals(url)) {
                webView.loadUrl("about:blank");
                // The dialog is shown only when the activity is in front and not closing, though
                // the page is blanked either way.
                if (Html59611.this.resumed && !Html59611.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html59611.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            if (Html59611.this.reloadUrl != null) {
                                // reloadUrl is read when Retry is pressed, so it reflects any load
                                // started in the meantime.
                                webView.loadUrl(Html59611.this.reloadUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            // The API 24 overload takes a Uri directly and shares the same routing.
            return handleUrlOverride(webView, webResourceRequest.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Null or empty URLs are consumed (true stops the load) and recorded as lastUrl.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrlOverride(webView, uri);
        }

        /**
         * Returns true when the WebView must not load the URI and false to let it load. Checks run
         * in order: app links, then scheme handlers, then external-handler mode, then the asset
         * and about:blank cases, then plain loading.
         */
        private boolean handleUrlOverride(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html59611.this, uri)) {
                    Toast.makeText(Html59611.this.getApplicationContext(), Html59611.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(uri)}), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                startIntentWithToast("android.intent.action.DIAL", IntentFactory.prepare(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html59611.this.useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startExternalIntent(IntentFactory.prepare(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentWithToast("android.intent.action.VIEW", IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentWithToast("android.intent.action.VIEW", IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentWithToast("android.intent.action.VIEW", IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentWithToast("android.intent.action.VIEW", IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html59611.this.useExternalHandler) {
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    if (UriChecks.isInternal(uri)) {
                        this.lastUrl = url;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openUrl(webView.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Html59611.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                }
                // The fallback chooses which form of the URI to describe in the toast, and then
                // consumes the click.
                if (UriChecks.isInternal(uri)) {
                    Toast.makeText(Html59611.this.getApplicationContext(), Html59611.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.shorten(UriChecks.describe(uri))}), Toast.LENGTH_SHORT).show();
                } else if (externalUri != null) {
                    Toast.makeText(Html59611.this.getApplicationContext(), Html59611.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(externalUri)}), Toast.LENGTH_SHORT).show();
                    this.lastUrl = externalUrl;
                    return true;
                } else {
                    Toast.makeText(Html59611.this.getApplicationContext(), Html59611.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(uri)}), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = url;
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else {
                // A request for about:blank reopens the last target. If that was an app-handled
                // scheme, it goes back through this method, so "tel:123" then about:blank opens
                // the dialer again; any other URL reloads in the WebView.
                if ("about:blank".equalsIgnoreCase(url)) {
                    Uri lastUri = Uri.parse(this.lastUrl);
                    boolean isExternalScheme = false;
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        isExternalScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    }
                    if (isExternalScheme) {
                        handleUrlOverride(webView, lastUri);
                        return true;
                    }
                    webView.loadUrl(this.lastUrl);
                    return true;
                }
                // Any other URL is recorded and loads in the WebView.
                this.lastUrl = url;
                return false;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept for updateRefreshItem and onPageFinished.
        this.refreshItem = menu.findItem(R.id.refresh);
        // A load that began before the menu existed gets its expanded refresh item now.
        if (this.loading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Nulling the field makes later callbacks that check webView skip it once it is destroyed.
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back walks the WebView history first and falls back to the default handling only when
        // there is none.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (this.webView != null) {
            // reloadUrl is preferred because after an error the WebView holds about:blank, and
            // reload would just reload the blank page.
            if (this.reloadUrl != null) {
                this.webView.loadUrl(this.reloadUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing until onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 with a pending prompt is handled here; anything else goes to the superclass.
        if (requestCode != 1 || this.pendingLocationCallback == null || this.pendingLocationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Granted only if every result is granted; an empty result array counts as denied. For
        // example, [GRANTED, DENIED] gives false.
        boolean granted = true;
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
        } else {
            granted = false;
        }
        // Answers the page once, then clears both fields so a later result cannot reuse a stale
        // callback.
        this.pendingLocationCallback.invoke(this.pendingLocationOrigin, granted, false);
        this.pendingLocationCallback = null;
        this.pendingLocationOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the WebView and cookie syncing that onPause stopped.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.webView != null) {
            // This saved state is what onCreate restores when no page extra is given.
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
}
