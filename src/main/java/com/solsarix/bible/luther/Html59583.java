/*
 * Hosts a WebView that shows HTML content and decides, link by link, whether a URL loads in the
 * view or is handed to another app. onCreate configures the view and picks the first page: an
 * asset path from an intent extra, then saved state, then a default URL resource. PageClient
 * routes navigations by scheme and tracks two URLs: failedUrl for retry and the offline dialog,
 * and lastUrl for replaying after an about:blank navigation. ChromeClient turns WebView
 * geolocation prompts into Android runtime permission requests and keeps the pending callback in
 * geoCallback and geoOrigin until onRequestPermissionsResult answers it under request code 1. The
 * pause and resume callbacks forward to the WebView and start or stop cookie syncing.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Html59583 extends AndromoActivity {
    /**
     * Static, so every instance shares it; only shouldShowAds reads it.
     */
    private static AdGate andromoHelper = new AdGate();
    /**
     * Both permissions are requested together under request code 1, and onRequestPermissionsResult
     * grants location only when every returned result is granted.
     */
    private static String[] locationPermissions =
            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    WebView webView;
    MenuItem refreshItem;
    private boolean resumed;
    /**
     * Set in onPageStarted for every URL except about:blank, so it holds the latest real page
     * started, whether or not that page failed; refresh and the offline dialog's Retry reload it.
     */
    private String failedUrl;
    private int pendingRequest = -1;
    /**
     * When true, links that are not internal are opened outside the view, and sms/smsto links skip
     * their own branch and fall through to that external handling.
     */
    private boolean openLinksExternally = false;
    /**
     * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it because the menu
     * can be built after a load has already begun.
     */
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Together with geoOrigin, holds a geolocation request that waits for the user's permission
     * answer; both are cleared once the result is delivered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Calls a public no-argument WebView method by its name through reflection, such as "onPause"
     * or "onResume"; it does nothing once webView has been destroyed and set to null.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            // The method is looked up by name; failures are ignored
            try {
                Method scrollStateListener = WebView.class.getMethod(name);
                scrollStateListener.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    protected String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Html59583_activity_title);
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean shouldShowAds() {
        return andromoHelper.isEnabled(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void loadAds() {
        super.loadAds();
        LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout, AdUnits.CONTENT);
    }

    /**
     * Expands the refresh item's action view as a busy indicator while a page loads; it does
     * nothing until the menu exists, and onPageFinished collapses it again.
     */
    protected void startRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html59583_activity_title);

        // The sync manager must be created here, because onPause, onResume and onPageFinished
        // later call CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = (WebView) this.findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, e.g. "com.solsarix.bible.luther" gives
        // "/data/data/com.solsarix.bible.luther/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.getInstance().setAcceptFileSchemeCookies(true);

        // Mixed-content mode and third-party cookie settings exist only from API 21 (Lollipop), so
        // older devices keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives all five zoom settings; with display controls off, pinch zoom works
        // without on-screen buttons.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is offered to any app that can view the URL with its MIME type; when no app
        // matches, the URL is passed to IntentHelper.openUrl instead.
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
        String navPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navPage = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
        }

        if ((navPage != null) && !navPage.equals("")) {
            webView.loadUrl("file:///android_asset/Html59583" + navPage);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html59583_webview_content));
        }
        // Loads the content banner into the same layout that loadAds fills.
        LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout, AdUnits.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so startRefresh and onPageFinished can expand and collapse the indicator.
        this.refreshItem = menu.findItem(R.id.refresh);
        // A load that started before the menu existed gets its indicator here.
        if (loading)
            startRefresh();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Setting the field to null after destroy makes the later null checks in the key, refresh
        // and reflection paths skip the dead view.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's own history, and goes to the activity only when the view
        // cannot go back.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // failedUrl is the last non-blank page started, so this reloads the real page
                    // even after an error has replaced it with about:blank, where reload() would
                    // only reload the blank page.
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
        // Pauses the view, stops cookie syncing, then clears resumed so showOfflineDialog shows no
        // dialog while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending geolocation callback is handled here; every other
        // result goes to the superclass.
        if ((requestCode != 1) || (geoCallback == null) || (geoOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Granted only if at least one result exists and all are granted: [GRANTED, DENIED] gives
        // false, and an empty array gives false.
        boolean granted = false;
        if (grantResults.length > 0) {
            granted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        // The third argument, retain, is false, so the page is asked again on its next geolocation
        // request; clearing the fields stops a later result from reusing this callback.
        geoCallback.invoke(geoOrigin, granted, false);
        geoCallback = null;
        geoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Writes the view's history into the bundle that onCreate restores when no navigation
            // extra is given.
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

    int pendingIndex = -1;


    /**
     * Answers storage-quota and geolocation prompts from page content.
     */
    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize,
                                            long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated database size, e.g. a 5 MB estimate gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation disabled, the origin is denied at once and nothing is stored.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            boolean fineLocationGranted = ContextCompat.checkSelfPermission(Html59583.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean coarseLocationGranted = ContextCompat.checkSelfPermission(Html59583.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // When both permissions are already held, the page is allowed at once without asking
            // the user.
            if (fineLocationGranted && coarseLocationGranted) {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored before any dialog or request because the permission answer arrives later, in
            // onRequestPermissionsResult.
            geoCallback = callback;
            geoOrigin = origin;

            // A rationale is shown if either permission calls for one; OK then requests both under
            // code 1, while Cancel or dismissing the dialog denies the origin directly.
            boolean showRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(Html59583.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html59583.this, Manifest.permission.ACCESS_COARSE_LOCATION);

            if (showRationale) {
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html59583.this, locationPermissions, 1);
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

                AlertDialog.Builder builder = new AlertDialog.Builder(Html59583.this);
                builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create().show();
            } else {
                // With no rationale needed, the system permission request is made directly.
                ActivityCompat.requestPermissions(Html59583.this, locationPermissions, 1);
            }
        }
    }


    /**
     * Handles navigation, page start and finish, load errors and loss of the render process for
     * the activity's WebView.
     */
    final class PageClient extends WebViewClient {
        /**
         * Records the URL last allowed or handed off, so an about:blank navigation can replay it.
         */
        String lastUrl = "";


        /**
         * Acts only when the error is for failedUrl, the main page last started, so errors for
         * other URLs are ignored. It replaces the page with about:blank, which onPageStarted does
         * not store as failedUrl, and shows a Retry dialog only while the activity is resumed and
         * not finishing.
         */
        private void showOfflineDialog(final WebView view, String url) {
            if ((failedUrl != null) && failedUrl.equals(url)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html59583.this);
                    builder.setTitle("No Internet connection")
                            .setMessage("Please check your connection and try again.")
                            .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    if (failedUrl != null) {
                                        view.loadUrl(failedUrl);
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    dialogInterface.dismiss();
                                }
                            }).create().show();
                }
            }
        }

        /**
         * Records lastUrl before trying, so it changes even when no app can open the URI; any
         * exception shows a toast and returns false.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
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
         * Returns true when the WebView must not load the URI itself and false to let it load. The
         * checks run in order: app links, tel, sms/smsto (only when not opening links externally),
         * mailto, geo, market, vnd.youtube, external mode, then in-view handling.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html59583.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                launchIntent(Intent.ACTION_DIAL
                        , IntentFactory.prepare(UriChecks.toDialUri(uri), 5432)
                        , R.string.dialer_not_available);
                return true;
            } else if (!openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalUri(IntentFactory.prepare(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {

                launchIntent(Intent.ACTION_VIEW
                        , IntentFactory.prepare(uri, 5418)
                        , R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {

                launchIntent(Intent.ACTION_VIEW
                        , IntentFactory.prepare(uri, 5418)
                        , R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {

                launchIntent(Intent.ACTION_VIEW
                        , IntentFactory.prepare(uri, 5432)
                        , R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {

                launchIntent(Intent.ACTION_VIEW
                        , IntentFactory.prepare(uri, 5383)
                        , R.string.no_app_found_to_open_url);
                return true;
            } else if (openLinksExternally) {
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    if (UriChecks.isInternal(uri)) {
                        lastUrl = url;
                        return false;
                    } else {
                        externalUri = IntentFactory.toExternalUri(uri);
                        externalUrl = externalUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException noBrowser) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = externalUrl;
                        return true;
                    }
                } catch (Exception e) {
                    // handled by the error toast below
                }

                // Picks the toast text: a shortened description for internal URIs, the converted
                // URI when one was built (which also becomes lastUrl), otherwise the original URI.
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
            } else {
                // Webkit generated file?
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    uri = Uri.parse(lastUrl);
                    boolean openExternal = false;
                    if (uri != null) {
                        String lastScheme = uri.getScheme();
                        openExternal = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                                || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                                || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    }
                    if (openExternal) {
                        handleUrl(view, uri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                } else {
                    // Ordinary URLs are recorded and the WebView loads them itself.
                    lastUrl = url;
                    return false;
                }
            }
        }

        /**
         * Records lastUrl before launching, so a failed launch still updates it; an errorString of
         * 0 suppresses the toast, and any exception returns false.
         */
        private boolean launchIntent(String action, Uri uri, int errorString) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorString != 0)
                    Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_SHORT).show();
                return false;
            }
        }


        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state, collapses the indicator and flushes cookies to storage.
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();

            // Clearing history after the blank error page stops the back key from landing on it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so the error path never overwrites the URL that Retry and
            // refresh reload.
            if (!url.equals("about:blank"))
                failedUrl = url;
            loading = true;
            startRefresh();
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, final String url) {
            showOfflineDialog(view, url);
        }

        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            final String url = request.getUrl().toString();

            showOfflineDialog(view, url);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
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
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are blocked and stored as lastUrl without calling handleUrl.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }
    }
}
