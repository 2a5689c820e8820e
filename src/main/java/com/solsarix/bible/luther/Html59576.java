/*
 * Shows HTML content in a WebView and decides which links stay in it and which go to other apps.
 * onCreate sets up the WebView's JavaScript, storage, cookies, zoom and downloads, installs
 * PageWebViewClient and PageChromeClient, and then loads a page taken from an intent extra, from
 * saved state or from a string resource. PageWebViewClient.handleUrl sends tel, sms, mailto, geo,
 * market and app links out through intents and keeps ordinary pages in the WebView. It records the
 * last dispatched URL in currentUrl so that an about:blank navigation can replay it. The client
 * callbacks share lastUrl, pageLoading and resumed with the menu and lifecycle methods, which
 * drive the refresh action and the retry dialog. A geolocation prompt is parked in geoCallback and
 * geoOrigin until a dialog or onRequestPermissionsResult answers it.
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
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Html59576 extends AndromoActivity {

    /**
     * Static, so every instance of this activity shares one AdGate; shouldShowAds asks it with the
     * key "none".
     */
    private static AdGate adHelper = new AdGate();

    /**
     * True only between onResume and onPause, so handleLoadError builds its retry dialog only
     * while the activity is in the foreground.
     */
    private boolean resumed;
    /**
     * The last non-blank URL that started loading, or null before the first page starts.
     * handleLoadError compares failing URLs against it, and both Retry and the refresh item reload
     * it.
     */
    private String lastUrl;

    int index = -1;
    private int mode = -1;
    WebView webView;
    MenuItem refreshItem;
    /**
     * While this is false, sms and smsto links go to openExternalIntent and handleUrl skips its
     * generic external-dispatch branch.
     */
    private boolean interceptSchemes = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it so that a
     * menu built mid-load still shows the loading state.
     */
    private boolean pageLoading = false;
    /**
     * When false, onCreate does not enable WebView geolocation and the chrome client denies every
     * prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * A single switch that drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Set together with geoOrigin while a location permission request is pending;
     * onRequestPermissionsResult answers both and clears them.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Requested with request code 1, which is the code onRequestPermissionsResult matches to find
     * the pending geolocation prompt.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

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
       return getString(R.string.Html59576_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

    /**
     * Tracks the page-load state used by the refresh item and error handling, and routes every
     * navigation through handleUrl.
     */
    final class PageWebViewClient extends WebViewClient {

        /**
         * The URL most recently handled or dispatched. It starts empty, and the about:blank branch
         * of handleUrl replays it.
         */
        String currentUrl = "";

        @Override
        public final void onPageStarted (WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that the blank page loaded after an error does not
            // overwrite the failed URL that Retry and refresh need.
            if (!url.equals("about:blank")) {
                lastUrl = url;
            }

            pageLoading = true;
            // Expands the refresh item's action view to signal loading; onPageFinished collapses
            // it again.
            updateRefreshItem();
        }

        @Override
        public final void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(24)
        @Override
        public final void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            @SuppressWarnings("unused")
            int errorCode = error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
            // Do nothing by default.
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;

            if (refreshItem != null) {
                // Ends the loading indicator that updateRefreshItem expanded in onPageStarted.
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Flushes cookies to storage after each page, through the manager created in onCreate.
            CookieSyncManager.getInstance().sync();

            // Clearing history once the blank error page has loaded leaves canGoBack false, so the
            // Back key in onKeyDown leaves the activity instead of walking through the failed
            // navigation.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The API 24 overload already has a parsed Uri, so it goes straight to handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String aUrl) {
            // A null or empty URL is consumed by returning true, so the WebView loads nothing;
            // currentUrl takes that value.
            if (aUrl == null || aUrl.equals("")) {
                currentUrl = aUrl;
                return true;
            }

            return handleUrl(view, Uri.parse(aUrl));
        }

        @SuppressWarnings("SameReturnValue")
        private boolean handleUrl(final WebView view, final Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

                if(UriChecks.isAppLink(uri)) {
                    // Even when the app link cannot be opened, true is still returned so that the
                    // WebView does not try to render it.
                    if (!IntentHelper.openAppLink(Html59576.this, uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
                    }

                    currentUrl = uri.toString();
                    return true;
                }

                if("tel".equals(scheme)) {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call.
                    startIntent("android.intent.action.DIAL", IntentFactory.prepare(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                    return true;
                }

                if((!interceptSchemes) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    Uri smsUri = IntentFactory.prepare(uri, 5432);
                    openExternalIntent(smsUri, scheme);
                    return true;
                }

                // The mailto, geo, market and vnd branches differ only in the number passed to
                // IntentFactory.prepare and in the toast shown when no app can handle the intent.
                if("mailto".equals(scheme)) {
                    startIntent("android.intent.action.VIEW", IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                }

                if("geo".equals(scheme)) {
                    startIntent("android.intent.action.VIEW", IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                }

                if("market".equals(scheme)) {
                    startIntent("android.intent.action.VIEW", IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                }

                if("vnd.youtube".equals(scheme)) {
                    startIntent("android.intent.action.VIEW", IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                }

                // Only reached when interceptSchemes is set. Internal URIs load in the WebView,
                // and any other URI is converted by IntentFactory.toExternalUri and opened outside
                // the app.
                if(interceptSchemes) {
                    Uri intentUri = null;
                    String fallbackUrl = null;

                    try {
                        // A URI for which isInternal is true returns false, which lets the WebView
                        // load it itself.
                        if(UriChecks.isInternal(uri)) {
                            currentUrl = url;
                            return false;
                        }

                        intentUri = IntentFactory.toExternalUri(uri);
                        fallbackUrl = intentUri.toString();

                        try {
                            // A missing handler only produces a toast; the URL still counts as
                            // handled and is recorded in currentUrl.
                            IntentHelper.openUrl(view.getContext(), fallbackUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        currentUrl = fallbackUrl;
                        return true;
                    } catch (Exception e) {
                        // The toast names the most specific URI available: a shortened description
                        // when the URI is internal, the converted URI if conversion succeeded
                        // before the failure, and otherwise the original. currentUrl records the
                        // converted URL whenever one exists.
                        String msg;
                        String failedUrl = url;
                        if(UriChecks.isInternal(uri)) {
                            msg = getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.describe(uri)));
                        } else if(intentUri != null) {
                            msg = getString(R.string.failed_to_open_url, UriChecks.describe(intentUri));
                            failedUrl = fallbackUrl;
                        } else {
                            msg = getString(R.string.failed_to_open_url, UriChecks.describe(uri));
                        }
                        
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();

                        currentUrl = failedUrl;
                        return true;
                    }
                }
                
                // Let the WebView load its internal asset page itself.
                else if("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }
                
                else if("about:blank".equalsIgnoreCase(url)) {
                    // Replay the previous URL: external schemes are dispatched again,
                    // anything else is reloaded in the WebView.
                    Uri currentUri = Uri.parse(currentUrl);
                    boolean canRecover = false;
                    
                    if(currentUri != null) {
                        String currentUrlScheme = currentUri.getScheme();
                        canRecover = "andromo".equals(currentUrlScheme) || "tel".equals(currentUrlScheme) || "mailto".equals(currentUrlScheme) || "geo".equals(currentUrlScheme) || "market".equals(currentUrlScheme) || "vnd.youtube".equals(currentUrlScheme) || "sms".equals(currentUrlScheme) || "smsto".equals(currentUrlScheme);
                    }
                    
                    if(canRecover) {
                        handleUrl(view, currentUri);
                    }
                    else {
                        view.loadUrl(currentUrl);
                    }
                    
                    return true;
                }
                
                // Records an ordinary URL so that a later about:blank can reload it, then lets the
                // WebView load it.
                currentUrl = url;
                return false;
        }

        /**
         * Records currentUrl before launching, so the about:blank replay has the URI even if the
         * launch fails. Any exception becomes a toast unless fallbackMsgId is 0, and the method
         * then returns false.
         */
        private boolean startIntent(String action, Uri uri, int fallbackMsgId) {
            currentUrl = uri.toString();
            
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch(Exception ex) {
                if(fallbackMsgId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackMsgId, Toast.LENGTH_SHORT).show();
                }
            }
            
            return false;
        }

        /**
         * Acts only when failingUrl equals lastUrl, meaning the page that started loading failed;
         * failures of other resources are ignored. It replaces the error content with about:blank,
         * and while the activity is resumed and not finishing it offers a Retry/Cancel dialog.
         */
        private void handleLoadError(final WebView view, String failingUrl) {
            if(lastUrl != null) {
                if(lastUrl.equals(failingUrl)) {
                    // Report failure to the user and let him try again or cancel.
                    view.loadUrl("about:blank");

                    if(resumed && !isFinishing()) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html59576.this);
                        builder.setTitle("No Internet connection");
                        builder.setMessage("Please check your connection and try again.");

                        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // lastUrl still holds the failed URL, because onPageStarted
                                // ignores about:blank, so Retry loads the same page again.
                                if(lastUrl != null) {
                                    view.loadUrl(lastUrl);
                                }
                            }
                        });

                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();
                    }
                }
            }
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the WebView that the app handled the lost renderer, so the app
            // process is not killed with it. Nulling webView makes invokeWebViewMethod, refresh,
            // Back handling and the save and destroy steps skip the dead view.
            if(webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @SuppressWarnings("deprecation")
        private boolean openExternalIntent(Uri uri, String scheme) {
            currentUrl = uri.toString();
            boolean intent_sent = false;
            
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                intent_sent = true;
            } catch(Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            
            return intent_sent;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Passes every request through to the default behaviour, so nothing is intercepted.
            return super.shouldInterceptRequest(view, url);
        }
    }

    /**
     * Handles storage quota requests and geolocation prompts from page scripts.
     */
    final class PageChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Just give them a lot of room...
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if(!geolocationEnabled) {
                // The third argument, false, means the answer is not retained, so the page is
                // asked again next time.
                callback.invoke(origin, false, false);
                return;
            }

            // When both fine and coarse location are already granted, the origin is allowed at
            // once without any dialog.
            if((android.support.v4.content.ContextCompat.checkSelfPermission(Html59576.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && android.support.v4.content.ContextCompat.checkSelfPermission(Html59576.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored first because the answer arrives later, in the dialog listeners or in
            // onRequestPermissionsResult.
            geoCallback = callback;
            geoOrigin = origin;
            
            // If the system wants a rationale, a dialog explains it first: OK requests the
            // permissions, while Cancel or dismissing the dialog denies the origin.
            if(ActivityCompat.shouldShowRequestPermissionRationale(Html59576.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html59576.this, Manifest.permission.ACCESS_COARSE_LOCATION)) { 
                String msg = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener dlgListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html59576.this, locationPermissions, 1);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            geoCallback.invoke(geoOrigin, false, false);
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };
                
                new android.support.v7.app.AlertDialog.Builder(Html59576.this).setMessage(msg).setPositiveButton(android.R.string.ok, dlgListener).setNegativeButton(android.R.string.cancel, dlgListener).setOnCancelListener(cancelListener).create().show();
                
            } else {
                ActivityCompat.requestPermissions(Html59576.this, locationPermissions, 1);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setActivityTitle(R.string.Html59576_activity_title);

        // CookieSyncManager must be created before getInstance is used, here and in
        // onPageFinished, onResume and onPause.
        CookieSyncManager.createInstance(this);
        webView =(WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());

        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());
        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Places the WebView database under the app's own data directory, named from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets secure pages load some insecure content instead of blocking
            // all of it, and the next line allows third-party cookies for this view.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if(android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }


        // All five zoom settings follow zoomEnabled. The on-screen buttons stay hidden even when
        // pinch zoom is allowed.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Offers a download to any app that can view its URL and MIME type. If none exists, the
        // URL is handed to IntentHelper.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                
                try {
                    startActivity(intent);
                } catch(ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String pageUrl = "";
        Intent intent = getIntent();
        if(intent != null) {
            pageUrl = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
        }
        
        if((pageUrl != null) && !pageUrl.equals("")) {
            pageUrl = "file:///android_asset/Html59576" + pageUrl;
            webView.loadUrl(pageUrl);
        } else {
            if(savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html59576_webview_content));
            }
        }

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The menu can be built after a page has already started loading, so the loading state is
        // applied here when pageLoading is set.
        refreshItem = menu.findItem(R.id.refresh);

        if(pageLoading) {
            updateRefreshItem();
        }
        
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Safe to call before the menu exists; it does nothing while refreshItem is null.
     */
    protected final void updateRefreshItem() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case R.id.refresh:
            if(webView != null) {
                // Reloading lastUrl rather than calling reload() matters after an error, when the
                // current page is about:blank and reload() would only reload the blank page.
                if(lastUrl != null) {
                    webView.loadUrl(lastUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pauses and resumes the WebView through reflection; the cookie sync and the resumed flag
        // follow it.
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

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(webView != null) {
            // The saved state is what onCreate restores when no navigation extra is given.
            webView.saveState(savedInstanceState);
        }
    }

    @Override
    public void onDestroy() {
        // Destroyed before super.onDestroy, and nulled so that any later call sees no view.
        if(webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView's history first and falls back to the default behaviour only when
        // there is nothing to go back to.
        if((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Looks up a public, no-argument WebView method by name and calls it on the current view. It
     * does nothing when webView is null, and lookup or call failures are swallowed, so a missing
     * method is silently skipped.
     */
    private void invokeWebViewMethod(String methodName) {
        if(webView == null) {
            return;
        }

        WebView view = webView;
        
        try {
            Method method = WebView.class.getMethod(methodName);
            method.invoke(view);
        } catch(NoSuchMethodException e) {
        } catch(IllegalAccessException e) {
        } catch(InvocationTargetException e) {
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
        case 1: {
                // Only answers a pending geolocation prompt; results with code 1 but no pending
                // callback go to the superclass.
                if((geoCallback != null) && (geoOrigin != null)) {
                    // An empty result counts as denied.
                    boolean anyDenied = grantResults.length == 0;
                    
                    // Access is granted only if every result is granted: [GRANTED, DENIED] gives
                    // false, and [GRANTED, GRANTED] gives true.
                    if(grantResults.length > 0) {
                        for(int r : grantResults) {
                            if(r != PackageManager.PERMISSION_GRANTED) {
                                anyDenied = true;
                                break;
                            }
                        }
                    }
                    
                    geoCallback.invoke(geoOrigin, !anyDenied, false);
                    // Clearing both fields ensures the callback is answered only once, and sends
                    // later results to the superclass.
                    geoCallback = null;
                    geoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                
        } break;
        
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } break;
        }
    }
}
