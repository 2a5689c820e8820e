/*
 * Shows web content in a WebView inside an ad-supporting activity. At creation it loads one of
 * three things: an asset page named by an intent extra, the saved WebView state, or a start URL
 * from resources. AppWebChromeClient answers geolocation prompts by requesting runtime location
 * permissions. It parks the WebView callback and origin in fields until onRequestPermissionsResult
 * answers with request code 1. AppWebViewClient sends every navigation through handleUrl, which
 * hands tel, sms, mailto, geo, market, vnd.youtube and app links to other apps and records
 * lastRequestUrl. Page start and finish maintain lastUrl, pageLoading and the refresh item, and a
 * failed load of lastUrl blanks the page and offers a retry dialog.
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

import java.lang.reflect.InvocationTargetException;

public class Html59608 extends AndromoActivity {
    /**
     * Both permission requests use this array with request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    /**
     * Holds the last non-blank URL whose load started. Refresh and Retry reload it, and an error
     * is acted on only when its URL equals this value.
     */
    private String lastUrl;
    /**
     * True between onResume and onPause. The retry dialog is shown only while this is true.
     */
    private boolean resumed;
    WebView webView;
    int index = -1;
    private int position = -1;
    /**
     * When false, sms links go through openInExternalApp and ordinary links load in the WebView.
     * When true, handleUrl sends non-internal URIs to outside apps.
     */
    private boolean useExternalHandler = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can expand the
     * refresh item if the menu is built during a load.
     */
    private boolean pageLoading = false;
    MenuItem refreshItem = null;
    /**
     * While false, onCreate leaves WebView geolocation off and every geolocation prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * One gate shared by all instances; shouldShowAds asks it with the key "none".
     */
    private static AndromoActivity.AdGate helper = new AndromoActivity.AdGate();
    /**
     * The callback and origin wait here between a geolocation prompt and the answer to the
     * permission request or rationale dialog.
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

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html59608_activity_title);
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
        // Puts the content banner into contentAdLayout after the base class has loaded its own
        // ads.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

    /**
     * Expands the refresh item's action view to show loading; onPageFinished collapses it again.
     * Does nothing until onCreateOptionsMenu has stored the item.
     */
    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    // Calls a no-argument WebView method by name through reflection.
    private void callWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                // Lookup failures and exceptions thrown by the invoked method are caught and
                // ignored, so the lifecycle callbacks continue either way.
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String page;
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html59608_activity_title);
        // Creates the sync manager that onResume, onPause and onPageFinished later fetch with
        // getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        // Both clients are installed before any load, so onPageStarted sees the first page and
        // records lastUrl. The byte arguments only select the delegating constructors.
        this.webView.setWebChromeClient(new AppWebChromeClient((byte) 0));
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new AppWebViewClient((byte) 0));
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Client-side databases are stored under this app's private databases directory, which is
        // built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);
        // Mixed-content mode and third-party cookies exist only from Lollipop (API 21) on, so
        // older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Pinch zoom follows zoomEnabled while setDisplayZoomControls(false) keeps the on-screen
        // zoom buttons hidden.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are handed to an app that can view the URL with its MIME type; if none
                // exists, IntentHelper.openUrl is tried with the bare URL.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html59608.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Html59608.this.webView.getContext(), url);
                }
            }
        });
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
        } else {
            // A missing intent is treated like an empty extra, so control falls to the restore or
            // default branch.
            page = "";
        }
        if (page != null && !page.equals("")) {
            this.webView.loadUrl("file:///android_asset/Html59608" + page);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Html59608_webview_content));
        }
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is kept so page callbacks can expand or collapse it; a load already running
        // when the menu appears is shown at once.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (this.webView != null) {
            // The view is destroyed and the field nulled, which is why the key, menu, state and
            // reflection handlers check webView for null.
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through WebView history. Only when there is none, or the view is gone,
        // does the activity's own back handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    // lastUrl is preferred because after an error the view shows about:blank,
                    // which reload() would only reload again. reload() is used only before any
                    // page has started.
                    if (this.lastUrl != null) {
                        this.webView.loadUrl(this.lastUrl);
                    } else {
                        this.webView.reload();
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
        // Pauses the WebView and stops cookie syncing; onResume reverses both and sets resumed
        // again.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked callback is handled here. Any other result goes to the
        // base class.
        if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            boolean allGranted = false;
            // An empty result array, as from an interrupted request, counts as denied. Otherwise
            // every entry must be granted.
            if (grantResults.length > 0) {
                allGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                    }
                }
            }
            // The origin gets the answer without it being retained, and the pending fields are
            // cleared so a later result cannot reuse them.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allGranted, false);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // Writes WebView history into the bundle, which onCreate hands to restoreState when no
            // page extra is present.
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

    final class AppWebChromeClient extends WebChromeClient {
        private AppWebChromeClient() {
        }

        AppWebChromeClient(byte b) {
            this();
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Flow: if geolocation is disabled the prompt is denied. If both permissions are held
            // it is allowed. Otherwise the callback is parked and either a rationale dialog
            // appears, where OK requests permissions and Cancel or back denies, or permissions are
            // requested directly.
            if (Html59608.this.geolocationEnabled) {
                // Missing either the fine or the coarse permission triggers a request for both.
                if (ContextCompat.checkSelfPermission(Html59608.this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Html59608.this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    Html59608.this.pendingGeoCallback = callback;
                    Html59608.this.pendingGeoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html59608.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html59608.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        String message = Html59608.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogHandler = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Denies this origin without retaining the decision, so a
                                        // later prompt from the page asks again.
                                        Html59608.this.pendingGeoCallback.invoke(Html59608.this.pendingGeoOrigin, false, false);
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html59608.this, Html59608.locationPermissions, 1);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Html59608.this.pendingGeoCallback.invoke(Html59608.this.pendingGeoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Html59608.this).setMessage(message).setPositiveButton(android.R.string.ok, dialogHandler).setNegativeButton(android.R.string.cancel, dialogHandler).setOnCancelListener(cancelListener).create().show();
                        return;
                    }
                    ActivityCompat.requestPermissions(Html59608.this, Html59608.locationPermissions, 1);
                    return;
                }
                callback.invoke(origin, true, false);
                return;
            }
            callback.invoke(origin, false, false);
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Ignores the current quota and total usage and grants twice the estimate, so an
            // estimate of 5 MB becomes a 10 MB quota.
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }
    }

    final class AppWebViewClient extends WebViewClient {
        /**
         * Holds the URL last routed by handleUrl or handed to another app. It starts empty, and a
         * later about:blank navigation reloads or re-dispatches it.
         */
        String lastRequestUrl;

        private AppWebViewClient() {
            this.lastRequestUrl = "";
        }

        AppWebViewClient(byte b) {
            this();
        }

        @Override
        public final void onReceivedError(final WebView view, int errorCode, String description, String url) {
            // Legacy error callback. It funnels into the same check as the request-based overload.
            showRetryDialogIfError(view, url);
        }

        private void showRetryDialogIfError(final WebView view, String url) {
            // Errors whose URL differs from lastUrl, such as a failing resource of the page, are
            // ignored. Loading about:blank replaces the error page, and onPageStarted leaves
            // lastUrl untouched for about:blank, so Retry reloads the failed URL.
            if (Html59608.this.lastUrl != null && Html59608.this.lastUrl.equals(url)) {
                view.loadUrl("about:blank");
                // The dialog is shown only while the activity is resumed and not finishing.
                // Otherwise the page simply stays blank.
                if (Html59608.this.resumed && !Html59608.this.isFinishing()) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(Html59608.this);
                    dialog.setTitle("No Internet connection");
                    dialog.setMessage("Please check your connection and try again.");
                    dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            if (Html59608.this.lastUrl != null) {
                                view.loadUrl(Html59608.this.lastUrl);
                            }
                        }
                    });
                    dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Passes the request URL so the lastUrl comparison matches the legacy overload.
            showRetryDialogIfError(view, request.getUrl().toString());
        }

        private boolean startIntentWithUrl(String action, Uri uri, int notFoundId) {
            // The URI is recorded before the attempt, so an about:blank navigation can replay it
            // even if launching failed.
            this.lastRequestUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                Html59608.this.startActivity(i);
                return true;
            } catch (Exception e) {
                // Any launch exception shows the given message when its id is non-zero. Callers
                // ignore the result and return true either way, so the WebView never loads these
                // schemes itself.
                if (notFoundId != 0) {
                    Toast.makeText(Html59608.this.getApplicationContext(), notFoundId, Toast.LENGTH_SHORT).show();
                    return false;
                }
                return false;
            }
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Both branches return true, telling the WebView framework the app handled the
            // renderer's death. The dead view is destroyed and nulled.
            if (Html59608.this.webView != null) {
                Html59608.this.webView.destroy();
                Html59608.this.webView = null;
                return true;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked from loading but still stored as the last request.
            if (url == null || url.equals("")) {
                this.lastRequestUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Requests on newer platforms go through the same router as the string overload.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Checks run in a fixed order: app links, tel, sms (external handler off), mailto, geo,
         * market, vnd.youtube, and then either in-view or external routing. Returning true stops
         * the WebView from loading the URI, and false lets it load.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            if (UriChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html59608.this, uri)) {
                    Toast.makeText(Html59608.this.getApplicationContext(), Html59608.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(uri)}), Toast.LENGTH_SHORT).show();
                }
                // The app link is recorded even when opening it failed and a message was shown.
                this.lastRequestUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links open the dialer with the number prefilled through the DIAL action, so
                // no call is placed without the user.
                startIntentWithUrl("android.intent.action.DIAL", IntentFactory.prepare(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else {
                // With the external handler on, sms links skip this branch and reach the generic
                // external routing below.
                if (!Html59608.this.useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    Uri smsUri = IntentFactory.prepare(uri, 5432);
                    openInExternalApp(smsUri, scheme);
                    return true;
                } else if ("mailto".equals(scheme)) {
                    startIntentWithUrl("android.intent.action.VIEW", IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                } else {
                    if ("geo".equals(scheme)) {
                        startIntentWithUrl("android.intent.action.VIEW", IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
                        return true;
                    }
                    if ("market".equals(scheme)) {
                        startIntentWithUrl("android.intent.action.VIEW", IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
                        return true;
                    }
                    if ("vnd.youtube".equals(scheme)) {
                        startIntentWithUrl("android.intent.action.VIEW", IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
                        return true;
                    }
                    if (!Html59608.this.useExternalHandler) {
                        // This exact asset URL loads in place without changing lastRequestUrl.
                        if ("file:///android_asset/webkit/".equals(urlString)) {
                            return false;
                        }
                        // about:blank re-runs the previous request instead of loading. If that
                        // request had a listed scheme, it goes through handleUrl again; after
                        // tel:123, for example, the dialer opens again. Any other previous URL is
                        // loaded into the view.
                        if ("about:blank".equalsIgnoreCase(urlString)) {
                            Uri lastUri = Uri.parse(this.lastRequestUrl);
                            boolean hasExternalScheme = false;
                            if (lastUri != null) {
                                String lastScheme = lastUri.getScheme();
                                if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                                    hasExternalScheme = true;
                                }
                            }
                            if (hasExternalScheme) {
                                handleUrl(view, lastUri);
                            } else {
                                view.loadUrl(this.lastRequestUrl);
                            }
                            return true;
                        }
                        // Ordinary URLs load in the WebView and are remembered for a later
                        // about:blank replay.
                        this.lastRequestUrl = urlString;
                        return false;
                    }
                    // In external mode, internal URIs still load here. Others are converted and
                    // opened outside; a missing handler shows a message but still counts as
                    // handled.
                    Uri fallbackUri = null;
                    String fallbackUrlString = null;
                    try {
                        if (UriChecks.isInternal(uri)) {
                            this.lastRequestUrl = urlString;
                            return false;
                        }
                        fallbackUri = IntentFactory.toExternalUri(uri);
                        fallbackUrlString = fallbackUri.toString();
                        try {
                            try {
                                IntentHelper.openUrl(view.getContext(), fallbackUrlString);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(Html59608.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }
                            this.lastRequestUrl = fallbackUrlString;
                            return true;
                        } catch (Exception e2) {
                        }
                    } catch (Exception e3) {
                    }
                    // The message describes the shortened original when the URI is internal,
                    // otherwise the converted URI when conversion succeeded (recording it), and
                    // otherwise the original URI.
                    if (UriChecks.isInternal(uri)) {
                        Toast.makeText(Html59608.this.getApplicationContext(), Html59608.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.shorten(UriChecks.describe(uri))}), Toast.LENGTH_SHORT).show();
                    } else if (fallbackUri != null) {
                        Toast.makeText(Html59608.this.getApplicationContext(), Html59608.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(fallbackUri)}), Toast.LENGTH_SHORT).show();
                        this.lastRequestUrl = fallbackUrlString;
                        return true;
                    } else {
                        Toast.makeText(Html59608.this.getApplicationContext(), Html59608.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(uri)}), Toast.LENGTH_SHORT).show();
                    }
                    this.lastRequestUrl = urlString;
                    return true;
                }
            }
        }

        private boolean openInExternalApp(Uri uri, String scheme) {
            // Same pattern as startIntentWithUrl, but IntentHelper builds the intent from the URI
            // and scheme, and the failure message is fixed.
            this.lastRequestUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Html59608.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html59608.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading state, collapses the refresh item and flushes cookies to storage.
            Html59608.this.pageLoading = false;
            if (Html59608.this.refreshItem != null) {
                MenuItemCompat.collapseActionView(Html59608.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // After an error blanks the page, history is cleared, so canGoBack turns false and the
            // back key leaves the activity instead of stepping through earlier pages.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is never recorded, so lastUrl keeps the failed page for Retry and
            // refresh.
            if (!url.equals("about:blank")) {
                Html59608.this.lastUrl = url;
            }
            Html59608.this.pageLoading = true;
            Html59608.this.updateRefreshItem();
        }
    }
}
