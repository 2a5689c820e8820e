/*
 * Shows bundled HTML pages or a configured URL in a WebView and sends links that should not render
 * inside it to other apps. onCreate configures the WebView, attaches HtmlWebViewClient and
 * HtmlChromeClient, and picks the first page from a launch extra, saved state or a string
 * resource. HtmlWebViewClient records lastUrl and lastPageUrl, drives the refresh item's animation
 * through pageLoading and refreshItem, and offers a retry dialog when the current page fails.
 * HtmlChromeClient parks a geolocation callback in pendingGeoCallback and pendingGeoOrigin while
 * runtime location permission is requested, and onRequestPermissionsResult completes it. The
 * lifecycle methods forward pause and resume to the WebView and to cookie syncing.
 */
package com.solsarix.bible.luther;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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

public class Html59601 extends AndromoActivity {

    int sentinel = -1;
    private int savedInt = -1;
    /**
     * When true, handleUrlOverride skips the sms branch and runs the internal-link branch, which
     * keeps only links that UriChecks.isInternal accepts inside the WebView.
     */
    private boolean internalUrlMode = false;
    WebView webView;
    /**
     * Last non-blank URL whose load started. Refresh and the error dialog's Retry reload it, and
     * showConnectionError reports a failure only when the failing URL matches it.
     */
    private String lastPageUrl;
    /**
     * True between onResume and onPause, so the connection dialog is shown only while the activity
     * is in the foreground.
     */
    private boolean resumed;
    MenuItem refreshItem;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu built in the middle of a load
     * can start the refresh animation at once.
     */
    private boolean pageLoading = false;
    /**
     * While false, every geolocation prompt is denied immediately and onCreate leaves geolocation
     * off in the settings.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Holds a geolocation prompt between the permission request and its result. A non-null
     * callback and origin together mean a request is outstanding.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both permissions are requested together under request code 1, the only code that
     * onRequestPermissionsResult treats as a geolocation answer.
     */
    private static String[] locationPermissions = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };

    // Calls a no-argument WebView method by name, ignoring it when unavailable
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // The method is looked up by name at runtime, so a missing method or a failing
                // call is swallowed and does nothing.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    private static AndromoActivity.AdGate adChecker = new AdGate();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through WebView history, and only when there is none does the activity
        // handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final String[] getActivityClasses() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html59601_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adChecker.isEnabled(this, "none");
    }

    private class HtmlWebViewClient extends WebViewClient {
        /**
         * URL most recently routed by handleUrlOverride, including ones handed to other apps. The
         * about:blank branch replays it, and it starts empty.
         */
        String lastUrl = "";

        private void showConnectionError(final WebView view, final String url) {
            // Errors whose URL differs from lastPageUrl, such as failing subresources, are
            // ignored. A failing main page is replaced with a blank page before the dialog is
            // shown.
            if ((lastPageUrl != null) && lastPageUrl.equals(url)) {
                view.loadUrl("about:blank");
                // The dialog is skipped if the activity is paused or finishing, because showing a
                // dialog on a finishing activity fails.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(Html59601.this);
                    adb.setTitle("No Internet connection");
                    adb.setMessage("Please check your connection and try again.");
                    adb.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (lastPageUrl != null) {
                                view.loadUrl(lastPageUrl);
                            }
                        }
                    });
                    adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    adb.create().show();
                }
            }
        }

        /**
         * Starts an activity for the action and uri and reports whether it started. On any
         * exception it toasts the given message unless the id is 0. lastUrl is set before the
         * attempt so a later about:blank replay can retry the same target.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int errorStringResId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorStringResId != 0) {
                    Toast.makeText(getApplicationContext(), errorStringResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Builds the intent through IntentHelper.createIntent with the scheme. Any failure always
         * shows the generic no-app message.
         */
        private boolean startExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns false to let the WebView load the URI and true to consume it. Checks run in
         * order: app links, then the tel, sms, mailto, geo, market and vnd.youtube schemes, each
         * handed to another app. Internal mode comes next, then two special URLs, and anything
         * else loads in the WebView. For example, "tel:123" goes to the dialer and returns true,
         * so the WebView never tries to load it.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // An app link is consumed whether or not it opens, and a failure only produces a
            // toast.
            if (UriChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html59601.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepare(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            if (!internalUrlMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startExternalIntent(IntentFactory.prepare(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // In internal mode, internal links load in the WebView. Every other link is converted
            // to an external URI, opened outside the app and consumed.
            if (internalUrlMode) {
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    if (UriChecks.isInternal(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch (android.content.ActivityNotFoundException ignored) {
                        Toast.makeText(getApplicationContext(), com.solsarix.bible.luther.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                } catch (Exception ignored) {
                    if (UriChecks.isInternal(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.describe(uri))), Toast.LENGTH_SHORT).show();
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            }

            // This exact asset URL is left for the WebView to load.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // A blank-page navigation replays lastUrl. If its scheme is one of the external
            // schemes or "andromo", it is routed again. Otherwise it is loaded in the WebView. For
            // example, a lastUrl of "geo:0,0" re-runs the geo branch and opens the map intent.
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean isSpecialScheme = false;
                if (lastUri != null) {
                    String s = lastUri.getScheme();
                    isSpecialScheme = "andromo".equals(s) || "tel".equals(s) || "mailto".equals(s)
                        || "geo".equals(s) || "market".equals(s) || "vnd.youtube".equals(s)
                        || "sms".equals(s) || "smsto".equals(s);
                }
                if (isSpecialScheme) {
                    handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Default case: the WebView loads the URL, and lastUrl records it.
            lastUrl = url;
            return false;
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so after showConnectionError blanks the view,
            // lastPageUrl still names the failed page for Retry and Refresh.
            if (!url.equals("about:blank")) {
                lastPageUrl = url;
            }
            pageLoading = true;
            startRefreshAnimation();
        }

        public final void onLoadResource(WebView view, String url) {
        }

        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            // Collapsing the action view stops the refresh animation that onPageStarted began.
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // CookieSyncManager must already exist here, which onCreate ensures by calling
            // createInstance before any load.
            CookieSyncManager.getInstance().sync();
            // Once the blank error page finishes, the whole back stack is cleared, so Back no
            // longer steps into earlier pages.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * The legacy and API 24 error callbacks both pass the failing URL to showConnectionError.
         */
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
        }

        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }

        /**
         * A null or empty URL is consumed without loading. Any other URL is parsed and routed like
         * the API 24 overload.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlOverride(view, Uri.parse(url));
        }

        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The dead WebView is destroyed and the field is nulled, so the null checks in the
            // other methods skip it. Returning true tells the system the crash was handled, so the
            // app process is not killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }
    }

    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private class HtmlChromeClient extends WebChromeClient {
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With geolocation disabled, the origin is denied. With both permissions already held,
            // it is allowed. The third argument, false, means the answer is not remembered for
            // later prompts.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            if (ContextCompat.checkSelfPermission(Html59601.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(Html59601.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // The callback is stored before any request, because the answer arrives later in a
            // dialog button or in onRequestPermissionsResult.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;
            // When Android asks for a rationale, a dialog explains first: OK requests the
            // permissions, while Cancel or dismissing the dialog denies the origin.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html59601.this, "android.permission.ACCESS_FINE_LOCATION") ||
                ActivityCompat.shouldShowRequestPermissionRationale(Html59601.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html59601.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                        }
                    }
                };
                new AlertDialog.Builder(Html59601.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    })
                    .create()
                    .show();
            } else {
                ActivityCompat.requestPermissions(Html59601.this, locationPermissions, 1);
            }
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsed, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; for example, an estimate of 5 MB raises the quota
            // to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // After the base ads load, a banner is placed in the content ad layout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setActivityTitle(R.string.Html59601_activity_title);
        // createInstance must run before the getInstance calls in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new HtmlChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new HtmlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored in the app's private databases directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);
        // On API 21 and later, mixed HTTP and HTTPS content is allowed in compatibility mode and
        // third-party cookies are accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled switches zoom, overview mode and wide viewport together. The on-screen zoom
        // buttons stay hidden while pinch zoom still works.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {
            // A download is first offered to any app that views the URL with its MIME type. If
            // none exists, IntentHelper.openUrl is used instead.
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });
        String navigationPage = "";
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            navigationPage = launchIntent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            String pageUrl = "file:///android_asset/Html59601" + navigationPage;
            webView.loadUrl(pageUrl);
        } else if (bundle != null) {
            webView.restoreState(bundle);
        } else {
            webView.loadUrl(getString(R.string.Html59601_webview_content));
        }
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Items other than refresh fall through to the base class.
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (webView != null) {
            // Refresh reloads lastPageUrl rather than the current URL, so after an error blanked
            // the view it retries the failed page. reload is used only when nothing has been
            // recorded.
            if (lastPageUrl != null) {
                webView.loadUrl(lastPageUrl);
            } else {
                webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // WebView.onResume and WebView.onPause are called by name, and cookie syncing runs only
        // while the activity is resumed.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (webView != null) {
            // The saved state is what onCreate restores when the activity is recreated without a
            // navigation extra.
            webView.saveState(bundle);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The refresh item is kept for the animation, which starts immediately if a load began
        // before the menu existed.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed and nulled before super.onDestroy, so later callbacks see null
        // and skip it.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 with a pending geolocation prompt is handled here, and every other result
        // goes to the base class.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Access is granted only if the array is non-empty and every entry is PERMISSION_GRANTED.
        // An empty array denies, and {GRANTED, DENIED} also denies.
        boolean granted = false;
        if (grantResults.length > 0) {
            int[] arr = grantResults;
            int len = arr.length;
            int i = 0;
            while (true) {
                if (i < len) {
                    if (arr[i] == PackageManager.PERMISSION_GRANTED) {
                        i++;
                    } else {
                        granted = false;
                        break;
                    }
                } else {
                    granted = true;
                    break;
                }
            }
        }
        // The prompt is answered once and then cleared, so a later result with code 1 falls
        // through to the base class.
        pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }
}
