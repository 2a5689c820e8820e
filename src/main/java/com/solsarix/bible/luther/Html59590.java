/*
 * Shows bundled HTML pages in a WebView, hands special links such as phone, SMS, mail, map, store,
 * video and app links to other apps, and offers a retry dialog when the current page fails to
 * load. onCreate sets up the view and picks the first page from an intent extra, saved state or a
 * string resource. LinkWebViewClient then decides for each URL whether the WebView loads it, and
 * records currentUrl and loadingPage from the page start and finish callbacks, which drive the
 * refresh menu item. GeoChromeClient answers page location requests, parking the WebView callback
 * and origin in fields until a dialog or onRequestPermissionsResult gives the answer. Lifecycle
 * methods pause, resume, save and destroy the WebView, and most later uses check it for null
 * because it can be destroyed early.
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

import com.solsarix.bible.luther.AdUnits;

import java.lang.reflect.InvocationTargetException;

public class Html59590 extends AndromoActivity {
    WebView webView;
    int menuIndex = -1;
    private int pendingIndex = -1;
    /**
     * When true, handleUrl opens ordinary links outside the app. SMS links then skip their own
     * branch and take that same external path.
     */
    private boolean openLinksExternally = false;
    /**
     * Set true in onPageStarted and false in onPageFinished. onCreateOptionsMenu reads it so that
     * a menu built in the middle of a load still shows the loading state.
     */
    private boolean loadingPage = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the answer in GeoChromeClient.
     * While it is false, every page location request is refused.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch that drives all five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    MenuItem refreshItem;
    /**
     * The last page URL that started loading, excluding about:blank. Refresh and the error
     * dialog's Retry both reload it, and handleLoadError compares failing URLs against it.
     */
    private String currentUrl;
    /**
     * Holds the WebView's location callback and its origin between asking for permission and
     * getting the answer. The request code 1 ties the request to onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * True between onResume and onPause. handleLoadError checks it so that no dialog is built
     * while the activity is not in the foreground.
     */
    private boolean resumed;

    // Calls a no-argument WebView method by reflection, ignoring it where unavailable.
    private void invokeWebViewMethod(String methodName) {
        // The null check matters because onDestroy and onRenderProcessGone both destroy the view
        // and null the field. Reflection failures are swallowed, so pausing or resuming never
        // throws.
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }

    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Html59590_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The decision is delegated to the shared AdGate instance declared further down in the
        // class.
        return sharedHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

    /**
     * The expanded action view serves as the loading indicator, and onPageFinished collapses it
     * again. The item is null until onCreateOptionsMenu has run, so page starts before that point
     * are ignored here.
     */
    protected final void updateRefreshItem() {
        if(this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setActivityTitle(R.string.Html59590_activity_title);
        String url = "";
        // The sync manager must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView)this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new GeoChromeClient());
        if(this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new LinkWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored under the app's own data directory, built from the package
        // name.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance();
        // This is a static setting that lets pages loaded from file URLs, such as the bundled
        // asset pages, keep cookies.
        CookieManager.setAcceptFileSchemeCookies(true);
        // The mixed content mode and third-party cookie settings only exist from Lollipop onward.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if(Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom stays available when zoomEnabled is set, but the on-screen zoom buttons are
        // hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are handed to another app together with their MIME type. If no app accepts
        // that type, the bare URL is opened through IntentHelper instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    Html59590.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Html59590.this.webView.getContext(), url);
                }

            }
        });
        // url starts as an empty string, so a missing intent and a missing extra both lead to the
        // same fallback checks below.
        Intent intent = this.getIntent();
        if(intent != null) {
            url = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
        }

        if(url != null && !url.equals("")) {
            url = "file:///android_asset/Html59590" + url;
            this.webView.loadUrl(url);
        } else if(savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(this.getString(R.string.Html59590_webview_content));
        }

        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The item is kept so the page callbacks can expand and collapse it. If a load is already
        // running, it is expanded at once.
        this.refreshItem = menu.findItem(R.id.refresh);
        if(this.loadingPage) {
            this.updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if(this.webView != null) {
            // The field is nulled after destroy so the null checks elsewhere skip the dead view.
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's history. Only when there is nothing to go back to
        // does the key fall through to the activity.
        if(keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.refresh:
                if(this.webView != null) {
                    // currentUrl is preferred over reload() because after a load error the view
                    // holds about:blank, and reload() would simply repeat that blank page.
                    if(this.currentUrl != null) {
                        this.webView.loadUrl(this.currentUrl);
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
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the location request made with code 1 is handled here, and only while a callback is
        // pending. An empty result array counts as denied, as does any single denial; for example,
        // [GRANTED, DENIED] gives false. The pending fields are cleared afterwards so the same
        // callback is not answered twice.
        if(requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            boolean allowed = true;
            if(grantResults.length > 0) {
                for(int result : grantResults) {
                    if(result != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            } else {
                allowed = false;
            }

            // The last argument false means WebView does not remember this answer, so the page is
            // asked again next time.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allowed, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.webView != null) {
            // The saved state is what onCreate restores when there is no navigation extra.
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

    private static AdGate sharedHelper = new AdGate();

    /**
     * Decides how each navigation is handled. lastUrl remembers the last URL it dealt with, so
     * that a later about:blank navigation can be turned back into that URL.
     */
    final class LinkWebViewClient extends WebViewClient {
        String lastUrl = "";

        /**
         * IntentHelper builds the intent for the given scheme. Any exception, including having no
         * app to handle it, shows a toast and returns false; handleUrl ignores this result and
         * still reports the link as handled.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Html59590.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html59590.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * A fallbackMessageId of 0 means a failed start shows no toast.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int fallbackMessageId) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                Html59590.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if(fallbackMessageId != 0) {
                    Toast.makeText(Html59590.this.getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        private void handleLoadError(final WebView view, String url) {
            // Only a failure of the page in currentUrl is acted on; failures reported for other
            // URLs, such as a page's own images or scripts, are ignored. The view is blanked, and
            // because onPageStarted ignores about:blank, currentUrl still names the failed page
            // for Retry.
            if(Html59590.this.currentUrl != null && Html59590.this.currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                if(Html59590.this.resumed && !Html59590.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html59590.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // currentUrl is read when Retry is pressed, so the page that reloads
                            // is the one current at that moment.
                            if(Html59590.this.currentUrl != null) {
                                view.loadUrl(Html59590.this.currentUrl);
                            }

                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }

            }
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer WebView versions call this overload; both overloads end in handleUrl.
            return this.handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // A null or empty URL is consumed by returning true, so the WebView loads nothing.
            if(urlString != null && !urlString.equals("")) {
                Uri uri = Uri.parse(urlString);
                return this.handleUrl(view, uri);
            } else {
                this.lastUrl = urlString;
                return true;
            }
        }

        /**
         * Returns true when this client dealt with the URL and the WebView must not load it, and
         * false to let the WebView load it. The order of checks matters: app links and the fixed
         * schemes are always sent out before the openLinksExternally branch can see them.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            String urlScheme = uri.getScheme();
            String urlString = uri.toString();
            if(UriChecks.isAppLink(uri)) {
                if(!IntentHelper.openAppLink(Html59590.this, uri)) {
                    Toast.makeText(Html59590.this.getApplicationContext(), Html59590.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(uri)}), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uri.toString();
                return true;
            } else if("tel".equals(urlScheme)) {
                // Opens the dialer with the number filled in rather than placing the call.
                this.startIntentWithFallback("android.intent.action.DIAL", IntentFactory.prepare(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if(!Html59590.this.openLinksExternally && ("sms".equals(urlScheme) || "smsto".equals(urlScheme))) {
                this.launchExternalIntent(IntentFactory.prepare(uri, 5432), urlScheme);
                return true;
            } else if("mailto".equals(urlScheme)) {
                this.startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if("geo".equals(urlScheme)) {
                this.startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if("market".equals(urlScheme)) {
                this.startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if("vnd.youtube".equals(urlScheme)) {
                this.startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if(Html59590.this.openLinksExternally) {
                Uri externalUri = null;
                String externalUrl = null;
                boolean resolved = false;

                try {
                    if(UriChecks.isInternal(uri)) {
                        this.lastUrl = urlString;
                        return false;
                    }

                    // If the check or the conversion throws, resolved stays false and control
                    // falls through to the toast path below.
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    resolved = true;
                } catch (Exception e) {
                }

                if(resolved) {
                    try {
                        try {
                            IntentHelper.openUrl(webView.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Html59590.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        this.lastUrl = externalUrl;
                        return true;
                    } catch (Exception e) {
                    }
                }

                // The link could not be opened outside the app: report it
                if(UriChecks.isInternal(uri)) {
                    Toast.makeText(Html59590.this.getApplicationContext(), Html59590.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.shorten(UriChecks.describe(uri))}), Toast.LENGTH_SHORT).show();
                } else if(externalUri != null) {
                    Toast.makeText(Html59590.this.getApplicationContext(), Html59590.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(externalUri)}), Toast.LENGTH_SHORT).show();
                    this.lastUrl = externalUrl;
                    return true;
                } else {
                    Toast.makeText(Html59590.this.getApplicationContext(), Html59590.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(uri)}), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = urlString;
                return true;
            } else if("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else if("about:blank".equalsIgnoreCase(urlString)) {
                // A blank navigation is redirected to lastUrl. If that URL used an outside-app
                // scheme, handleUrl runs on it again; for example, a remembered "mailto:" link
                // reopens the mail app. Any other URL is loaded again in the view.
                Uri lastUri = Uri.parse(this.lastUrl);
                boolean openOutside = false;
                if(lastUri != null) {
                    String scheme = lastUri.getScheme();
                    openOutside = "andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
                }

                if(openOutside) {
                    this.handleUrl(webView, lastUri);
                } else {
                    webView.loadUrl(this.lastUrl);
                }

                return true;
            } else {
                // Any remaining URL is remembered and loaded by the WebView itself.
                this.lastUrl = urlString;
                return false;
            }
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            final String urlString = request.getUrl().toString();
            this.handleLoadError(view, urlString);
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            this.handleLoadError(view, failingUrl);
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells WebView the app has handled the lost renderer, so the app
            // process keeps running. The destroyed view is nulled so the guarded methods skip it
            // from then on.
            if(Html59590.this.webView != null) {
                Html59590.this.webView.destroy();
                Html59590.this.webView = null;
            }

            return true;
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that after an error, currentUrl still names the page to
            // retry or refresh.
            if(!url.equals("about:blank")) {
                Html59590.this.currentUrl = url;
            }

            Html59590.this.loadingPage = true;
            Html59590.this.updateRefreshItem();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            Html59590.this.loadingPage = false;
            if(Html59590.this.refreshItem != null) {
                MenuItemCompat.collapseActionView(Html59590.this.refreshItem);
            }

            // Cookies are flushed to storage after each page finishes.
            CookieSyncManager.getInstance().sync();
            if(url.equals("about:blank")) {
                // After the blank page shown on an error, the history is cleared. onKeyDown then
                // finds nothing to go back to, so Back leaves the activity.
                view.clearHistory();
            }

        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }
    }

    /**
     * Grants more Web SQL storage when it is requested, and answers page location requests
     * according to geolocationEnabled and the app's runtime permissions.
     */
    final class GeoChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each request is granted double the estimated size; for example, an estimate of
            // 1,000,000 bytes yields a quota of 2,000,000.
            quotaUpdater.updateQuota(2L * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if(Html59590.this.geolocationEnabled) {
                // A grant needs both fine and coarse location. If either is missing, the request
                // is parked in the pending fields until the user answers.
                if(ContextCompat.checkSelfPermission(Html59590.this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Html59590.this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    Html59590.this.pendingGeoCallback = callback;
                    Html59590.this.pendingGeoOrigin = origin;
                    // When neither permission needs an explanation, the system request is made
                    // directly, and its answer arrives in onRequestPermissionsResult with code 1.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(Html59590.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Html59590.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        ActivityCompat.requestPermissions(Html59590.this, locationPermissions, 1);
                        return;
                    }

                    String message = Html59590.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html59590.this.pendingGeoCallback.invoke(Html59590.this.pendingGeoOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // OK leads to the system permission request, which is answered
                                    // later in onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Html59590.this, Html59590.locationPermissions, 1);
                            }

                        }
                    };
                    DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Dismissing the explanation dialog with Back counts as a denial.
                            Html59590.this.pendingGeoCallback.invoke(Html59590.this.pendingGeoOrigin, false, false);
                        }
                    };
                    (new AlertDialog.Builder(Html59590.this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
                    return;
                }

                // Location is allowed only when geolocationEnabled is true and both permissions
                // are already held.
                callback.invoke(origin, true, false);
            } else {
                callback.invoke(origin, false, false);
            }

        }
    }
}
