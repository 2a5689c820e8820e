/*
 * Shows bundled HTML pages or a configured start URL in a WebView inside an activity, with a
 * banner ad, a refresh menu item and back-key navigation through page history. onCreate configures
 * the WebView, attaches ChromeWebClient and NavigationWebViewClient, and picks the first page from
 * an intent extra, saved state or a string resource. NavigationWebViewClient sends each navigation
 * through handleUrl, which passes special schemes to other apps and lets the WebView load the
 * rest. Its page callbacks keep pageUrl and loading current for the refresh item and the
 * no-connection dialog. ChromeWebClient parks geolocation prompts in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers them.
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
import java.lang.reflect.Method;

public class Html59604 extends AndromoActivity {
    /**
     * Static, so one gate is shared by every instance; shouldShowAds queries it with the key
     * "none".
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();
    /**
     * Both permissions are requested together under request code 1, the only code
     * onRequestPermissionsResult handles itself.
     */
    private static String[] locationPermissions = {android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Null before onCreate and after onDestroy or a render-process crash, which is why most uses
     * check it first.
     */
    WebView webView;
    /**
     * Stays null until the options menu is built, so every loading-state change checks it.
     */
    MenuItem refreshMenuItem;
    int index = -1;
    private int lastIndex = -1;
    /**
     * URL of the last page that started loading other than about:blank; refresh reloads it and the
     * error dialog compares failing URLs against it.
     */
    private String pageUrl;
    /**
     * When true, handleUrl stops treating sms links specially and opens URIs that UriChecks does
     * not count as internal outside the WebView.
     */
    private boolean openExternally = false;
    /**
     * True from onPageStarted until onPageFinished; lets onCreateOptionsMenu show the indicator
     * when the menu is built mid-load.
     */
    private boolean loading = false;
    /**
     * When false, onCreate leaves WebView geolocation off and ChromeWebClient denies each prompt
     * without touching runtime permissions.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * True between onResume and onPause; the no-connection dialog is only shown while it is true.
     */
    private boolean resumed;
    /**
     * Set only while a permission request or rationale dialog is outstanding;
     * onRequestPermissionsResult answers and clears it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Rejects a location whose path is null or has any ".." segment, so the intent's start page
     * cannot climb out of the asset folder. For example, a start page "/a/../../b.html" yields
     * ".." segments and returns false, while "/ch1.html" returns true.
     */
    private static boolean staysInAssetFolder(final String location) {
        final String path = Uri.parse(location).getPath();
        if (path == null) {
            return false;
        }
        // Tabs and line breaks are removed before splitting, so a ".." broken up by them is still
        // caught; both slash and backslash separate segments.
        for (final String segment : path.replaceAll("[\\t\\n\\r]", "").split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on the current view.
     * Missing methods and failed calls of the three caught kinds are ignored, and nothing happens
     * when webView is null.
     */
    private void invokeWebViewMethod(final String methodName) {
        if (webView != null) {
            try {
                final Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Ignore
            } catch (IllegalAccessException e) {
                // Ignore
            } catch (InvocationTargetException e) {
                // Ignore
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
        return getString(R.string.Html59604_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads appear only when the shared gate reports them enabled for this activity under the
        // "none" key.
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // The base class loads its ads first, then the content banner goes into the layout's ad
        // container.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

    protected final void showLoadingState() {
        // The refresh item's expanded action view serves as the loading indicator; onPageFinished
        // collapses it again.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html59604_activity_title);
        // The sync manager must exist before onResume, onPause and onPageFinished call getInstance
        // on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView) this.findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeWebClient());
        // The field is read only here, at creation, so geolocation stays as configured for this
        // WebView.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new NavigationWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLightTouchEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Databases live under the app's own data directory, built from the package name.
        webSettings.setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webSettings.setDomStorageEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        // Mixed-content mode and third-party cookies are set only on Lollipop and later, where
        // these calls exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }
        webSettings.setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(zoomEnabled);
        webSettings.setLoadWithOverviewMode(zoomEnabled);
        webSettings.setUseWideViewPort(zoomEnabled);

        // Downloads are not saved in-app: the URL and MIME type go to an ACTION_VIEW intent, and
        // if no activity takes it, IntentHelper.openUrl is tried with the URL alone.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(final String url, final String userAgent,
                                        final String contentDisposition, final String mimetype,
                                        final long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // load default web view content
        String startPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            // The extra may be absent, leaving startPage null; the check below handles both null
            // and empty.
            startPage = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
        }
        String defaultAssetLocation = "file:///android_asset/Html59604";
        if (startPage != null && !startPage.equals("") && staysInAssetFolder(defaultAssetLocation + startPage)) {
            webView.loadUrl(defaultAssetLocation + startPage);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html59604_webview_content));
        }

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a page began loading before the menu existed, the indicator is shown now because
        // onPageStarted found no item to expand.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (loading) {
            showLoadingState();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Destroying and nulling the view makes later callbacks that check webView do nothing.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back key pressed
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reloading pageUrl brings back a page that the error handler replaced with
                    // about:blank, since pageUrl never becomes about:blank; reload is the fallback
                    // before any page has started.
                    if (pageUrl != null) {
                        webView.loadUrl(pageUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused, cookie syncing stops, and resumed is cleared so no error dialog
        // is shown while in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes, or results with no prompt waiting, go to the base class.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Location is allowed only if every result is granted; an empty result array counts as
        // denial. The false retain flag asks the WebView not to remember the answer, and clearing
        // the fields stops a later result from reusing the callback.
        if (grantResults.length > 0) {
            boolean allPermitted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allPermitted = false;
                    break;
                }
            }

            pendingGeoCallback.invoke(pendingGeoOrigin, allPermitted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
            return;
        }

        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        // Cookie syncing restarts and resumed is set so the no-connection dialog may be shown
        // again.
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // The saved back/forward list is what onCreate restores when no start page is given.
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
     * Chrome client that grows database quotas and answers page requests for geolocation.
     */
    final class ChromeWebClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize,
                                            final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Each overflow grants twice the estimated size; an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both fine and coarse location must already be granted for the page to get location
            // without asking.
            final boolean haveLocationAccess = ContextCompat.checkSelfPermission(Html59604.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Html59604.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (haveLocationAccess) {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored so onRequestPermissionsResult or the dialog buttons below can answer this
            // prompt later.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;
            // If the system advises a rationale for either permission, an explanation dialog comes
            // first; otherwise the request goes straight out with code 1.
            final boolean showPrompt = ActivityCompat.shouldShowRequestPermissionRationale(Html59604.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(Html59604.this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
            if (!showPrompt) {
                ActivityCompat.requestPermissions(Html59604.this, locationPermissions, 1);
                return;
            }

            final String message = getString(R.string.location_permission_request);
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // OK starts the runtime request; its answer arrives in
                            // onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(Html59604.this, locationPermissions, 1);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            break;

                        default:
                            break;
                    }
                }
            };
            final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissing the dialog without a button counts as denial.
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                }
            };
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Html59604.this);
            alertDialogBuilder.setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it, tracks loading state, and reacts
     * to load errors.
     */
    final class NavigationWebViewClient extends WebViewClient {
        /**
         * Last URL handled or passed to another app; an about:blank navigation replays it.
         */
        String lastUrl = "";

        private void showNoConnectionDialog(final WebView view, final String url) {
            // Errors for anything other than the current page, such as a failing image inside it,
            // are ignored.
            if (pageUrl == null || !pageUrl.equals(url)) {
                return;
            }
            // Blanking the view hides the error page, while pageUrl keeps the failed URL for Retry
            // and refresh because onPageStarted skips about:blank.
            view.loadUrl("about:blank");
            // The dialog is shown only while the activity is in the foreground and not finishing.
            if (resumed && !isFinishing()) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Html59604.this);
                alertDialogBuilder.setTitle("No Internet connection");
                alertDialogBuilder.setMessage("Please check your connection and try again.");
                alertDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        if (pageUrl != null) {
                            view.loadUrl(pageUrl);
                        }
                    }
                });
                alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });
                alertDialogBuilder.create().show();
            }
        }

        /**
         * lastUrl is updated before the attempt, so about:blank replays even a hand-off that
         * failed; any exception becomes a toast and a false result.
         */
        private boolean launchIntentForUri(Uri uri, String initialUriScheme) {
            lastUrl = uri.toString();
            try {
                final Intent intent = IntentHelper.createIntent(uri, initialUriScheme);
                startActivity(intent);
                return true;
            } catch (final Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Same pattern with a plain intent of the given action; an errorMessage of 0 suppresses
         * the toast.
         */
        private boolean launchActivityForUri(String action, Uri uri, int errorMessage) {
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (Exception e) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Returns true when the navigation is consumed here and false when the WebView should load
         * it itself. Launch helper results are ignored, so a failed hand-off still consumes the
         * navigation.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            final String uriScheme = uri.getScheme();
            final String originalUri = uri.toString();

            // App links are always consumed; a failed open is reported with a toast naming the
            // link.
            if (UriChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html59604.this, uri)) {
                    final String url = UriChecks.describe(uri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, url), Toast.LENGTH_SHORT)
                            .show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Always load uris with tel scheme in the appropriate app
            else if ("tel".equals(uriScheme)) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing a
                // call.
                launchActivityForUri(Intent.ACTION_DIAL, IntentFactory.prepare(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // Always load uris with sms or smsto scheme in the appropriate app, unless links are opened externally
            else if (!openExternally && ("sms".equals(uriScheme) || "smsto".equals(uriScheme))) {
                launchIntentForUri(IntentFactory.prepare(uri, 5432), uriScheme);
                return true;
            }

            // Always load uris with mailto scheme in the appropriate app
            else if ("mailto".equals(uriScheme)) {
                launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            // Always load uris with geo scheme in the appropriate app
            else if ("geo".equals(uriScheme)) {
                launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            // Always load uris with market scheme in the appropriate app
            else if ("market".equals(uriScheme)) {
                launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            // Always load Youtube videos in the appropriate app
            else if ("vnd.youtube".equals(uriScheme)) {
                launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Should it be opened in external browser?
            else if (openExternally) {
                Uri fallbackUri = null;
                String urlToLoad = null;
                try {
                    if (UriChecks.isInternal(uri)) {
                        // Let the WebView load it itself
                        lastUrl = originalUri;
                        return false;
                    }
                    fallbackUri = IntentFactory.toExternalUri(uri);
                    urlToLoad = fallbackUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), urlToLoad);
                    } catch (final ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = urlToLoad;
                    return true;
                } catch (Exception e) {
                    // Fall through to the error message below
                }

                // Which toast appears depends on how far the attempt got: an internal URI, a
                // converted URI that failed to open, or a failure during conversion.
                if (UriChecks.isInternal(uri)) {
                    final String url = UriChecks.describe(uri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shorten(url)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = originalUri;
                    return true;
                } else if (fallbackUri != null) {
                    final String url = UriChecks.describe(fallbackUri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, url), Toast.LENGTH_SHORT)
                            .show();
                    lastUrl = urlToLoad;
                    return true;
                }
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)),
                        Toast.LENGTH_SHORT).show();
                lastUrl = originalUri;
                return true;
            }

            // An about:blank load either hands the last url's scheme to its app again or reloads the last url
            else if ("about:blank".equalsIgnoreCase(originalUri)) {
                final Uri lastUri = Uri.parse(lastUrl);
                final String lastUriScheme1 = lastUri == null ? null : lastUri.getScheme();
                // If the last URL used one of these hand-off schemes it goes through handleUrl
                // again, e.g. a last "mailto:" link reopens the mail app; otherwise, such as for a
                // last http page, that URL is loaded.
                if (lastUriScheme1 != null && ("andromo".equals(lastUriScheme1) || "tel".equals(lastUriScheme1)
                        || "mailto".equals(lastUriScheme1) || "geo".equals(lastUriScheme1)
                        || "market".equals(lastUriScheme1) || "vnd.youtube".equals(lastUriScheme1)
                        || "sms".equals(lastUriScheme1) || "smsto".equals(lastUriScheme1))) {

                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else if ("file:///android_asset/webkit/".equals(originalUri)) {
                return false;
            }

            // Default behaviour: let the WebView load the url
            lastUrl = originalUri;
            return false;
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Loading ends, the indicator collapses and cookies are flushed for each finished
            // page.
            loading = false;
            if (refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();

            // A hack to make sure that about:blank uris don't get added to the browser history
            if (url.equals("about:blank")) {
                // clearHistory drops earlier entries too, so after an error page the back key
                // leaves the activity instead of stepping back.
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // A hack to make sure that about:blank uris don't become the pageUrl
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }
            // Every start, including about:blank, marks loading and expands the indicator.
            loading = true;
            showLoadingState();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            // Older error callback; only the failing URL matters for the dialog.
            showNoConnectionDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            final int errorCode = error.getErrorCode();
            // Newer callbacks also report sub-resource failures; the pageUrl check in
            // showNoConnectionDialog filters those out.
            final String failingUrl = request.getUrl().toString();
            showNoConnectionDialog(view, failingUrl);
        }

        @Override
        public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
            // Returning true tells the system the app handled the renderer's death; the view is
            // destroyed and nulled so later code skips it.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            final Uri uri = request.getUrl();
            // Newer callback; the request's URI goes through the same handleUrl routing.
            return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // A null or empty URL is consumed without loading and recorded as lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            final Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }
    }
}
