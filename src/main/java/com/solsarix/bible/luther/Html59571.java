/*
 * Hosts a WebView screen that loads a bundled asset page named by an intent extra, restores saved
 * history, or falls back to a start URL from resources, and routes tapped links by scheme.
 * onCreate configures the WebView and attaches the inner view client and chrome client. The view
 * client records the latest started page in failedUrl and the latest handled link in lastUrl; the
 * refresh item, retry dialog and about:blank redirect reuse these. Lifecycle callbacks pause and
 * resume the WebView and cookie syncing and set resumed, which decides whether the retry dialog
 * may appear. Location prompts are parked in pending fields until onRequestPermissionsResult
 * answers them under request code 1.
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

/**
 * Extends the parent activity, supplying its layout, title, type label and ad hooks through the
 * final overrides below.
 */
public class Html59571 extends AndromoActivity {
    /**
     * Both location permissions are requested together under request code 1;
     * onRequestPermissionsResult matches that code and grants the prompt only if every result is
     * granted.
     */
    private static String[] locationPermissions = new String[]{
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };
    /**
     * Static, so all instances share it; shouldShowAds asks it whether ads are enabled for the key
     * "none".
     */
    private static AndromoActivity.AdGate helper = new AndromoActivity.AdGate();
    WebView webView;
    MenuItem refreshItem;
    /**
     * Holds the URL of the latest page start other than about:blank, not only failed ones; refresh
     * and Retry reload it, and showRetryDialog compares incoming errors against it.
     */
    private String failedUrl;
    /**
     * True between onResume and onPause; the retry dialog is built only while it is set.
     */
    private boolean resumed;
    int pendingIndex = -1;
    private int savedIndex = -1;
    /**
     * When false, sms links go to an external intent and ordinary links load inside the WebView;
     * when true, links that UriChecks does not call internal are handed to another app instead.
     */
    private boolean openExternally = false;
    /**
     * Set between onPageStarted and onPageFinished; onCreateOptionsMenu reads it to expand the
     * refresh item if the menu is built mid-load.
     */
    private boolean loading = false;
    /**
     * Drives both the WebView geolocation setting in onCreate and whether the chrome client denies
     * location prompts outright.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Callback and origin of a location prompt waiting on the runtime permission dialog;
     * onRequestPermissionsResult answers and clears both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html59571_activity_title);
        // The sync manager must exist before onPause, onResume and onPageFinished call getInstance
        // on it, which fails otherwise.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new Html59571.HtmlChromeClient());
        if(this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new Html59571.HtmlViewClient());
        // JavaScript, automatic window opening, database and DOM storage are all turned on so
        // loaded pages can script and keep data between visits.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // If the package name is com.solsarix.bible.luther, this gives
        // "/data/data/com.solsarix.bible.luther/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);

        // Mixed content mode and third-party cookies exist only from Lollipop, hence the check;
        // older versions keep their defaults.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // setPluginState exists from API level 8, so the call is skipped on level 7 and below.
        if(Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // The single zoomEnabled flag drives pinch zoom, overview mode and wide viewport together,
        // while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are offered to any app that can view the URL with the reported MIME type; if
        // none exists, IntentHelper.openUrl is tried with the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent("android.intent.action.VIEW");
                i.setDataAndType(Uri.parse(url), mimetype);

                try {
                    Html59571.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Html59571.this.webView.getContext(), url);
                }

            }
        });
        String intentParam = "";
        Intent intent = this.getIntent();
        if(intent != null) {
            intentParam = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
        }

        if(intentParam == null || intentParam.equals("")) {
            if(savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(this.getString(R.string.Html59571_webview_content));
            }
        } else {
            intentParam = "file:///android_asset/Html59571" + intentParam;
            webView.loadUrl(intentParam);
        }

        // The content banner loads into contentAdLayout here and again whenever loadAds runs.
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

    // Calls a WebView method by name via reflection, ignoring failures.
    private void invokeWebViewMethod(String methodName) {
        if(this.webView != null) {
            try {
                // Looks up only the public no-argument overload; where the method does not exist,
                // NoSuchMethodException is swallowed and the lifecycle step simply does nothing.
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e) {
                ;
            } catch (IllegalAccessException e) {
                ;
            } catch (InvocationTargetException e) {
                ;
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
        return this.getString(R.string.Html59571_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return helper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        // The webview_main layout must contain webView1 and contentAdLayout, since onCreate and
        // loadAds look both up by id.
        this.setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Reloads the content banner in addition to whatever the parent loads.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it.
     * Before the menu exists this does nothing, which is why onCreateOptionsMenu checks loading
     * again.
     */
    protected final void updateRefreshItem() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed and nulled before the parent teardown; the refresh, back key,
        // pause and save paths check for null afterwards.
        if(this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused after the parent and cookie syncing stops; resumed goes false so
        // errors arriving while hidden load the blank page without a dialog.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The WebView history is written here alongside the parent state. onCreate restores it only
     * when no navigation extra is given.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.webView != null) {
            this.webView.saveState(outState);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The refresh item is kept so page callbacks can expand and collapse it; a load already
        // running when the menu is built expands it at once.
        this.refreshItem = menu.findItem(R.id.refresh);
        if(this.loading) {
            this.updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() != R.id.refresh)
            return super.onOptionsItemSelected(item);
        else {
            if(this.webView != null) {
                // After an error the WebView shows about:blank, so a plain reload would only
                // reload the blank page; failedUrl still holds the real page because onPageStarted
                // skips about:blank.
                if(this.failedUrl != null) {
                    this.webView.loadUrl(this.failedUrl);
                } else {
                    this.webView.reload();
                }
            }
            // The refresh item is consumed even when the WebView is already gone.
            return true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first; only with no history left does the activity
        // handle the key.
        if(keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked prompt is handled here; any other result goes to the
        // parent.
        if(requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            boolean granted = true;
            // An empty result array, as from an interrupted request, counts as denied; otherwise
            // one denied permission denies the prompt. The final false tells WebView not to retain
            // the answer.
            if(grantResults.length > 0) {
                for(int result : grantResults) {
                    if(result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }

            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
            // Clearing both makes a later duplicate result fall through to the parent instead of
            // invoking the callback twice.
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }


    final class HtmlViewClient extends WebViewClient {
        /**
         * Last link handled, launched or loaded; the about:blank redirect in handleUrl replays it.
         * Starts empty.
         */
        String lastUrl = "";

        @Override
        public final void onPageFinished(WebView view, String url) {
            Html59571.this.loading = false;
            if(Html59571.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html59571.this.refreshItem);
            }

            // Cookies are flushed at the end of each page load so they persist.
            CookieSyncManager.getInstance().sync();
            // When the blank error page finishes, all history is cleared, so back cannot return to
            // the blank page or the failed page behind it.
            if(url.equals("about:blank")) {
                view.clearHistory();
            }

        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so the blank page loaded by showRetryDialog does not
            // overwrite the URL to retry.
            if(!url.equals("about:blank")) {
                Html59571.this.failedUrl = url;
            }

            Html59571.this.loading = true;
            Html59571.this.updateRefreshItem();
        }

        @Override
        public final void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            // Both error overloads funnel into showRetryDialog; this one receives the failing URL
            // as a string, the request-based one below passes the request URL.
            this.showRetryDialog(view, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Sub-resource errors also arrive here, but showRetryDialog acts only when the URL
            // matches the page being loaded.
            this.showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroying and nulling the WebView after its renderer dies, then returning true,
            // keeps the app process from being killed with it.
            if(Html59571.this.webView != null) {
                Html59571.this.webView.destroy();
                Html59571.this.webView = null;
            }

            return true;
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overrides route into handleUrl, whose result decides: true means this class
            // handled or blocked the link, false lets the WebView load it.
            return this.handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is not loaded and is stored as lastUrl.
            if(url != null && !url.equals("")) {
                return this.handleUrl(view, Uri.parse(url));
            }
            this.lastUrl = url;
            return true;
        }

        private void showRetryDialog(final WebView view, String failingUrl) {
            // Only errors for the page in failedUrl trigger the blank page and dialog. Example:
            // failedUrl is the page URL and an image fails at a different URL, so the condition is
            // false and the page stays as it is.
            if(Html59571.this.failedUrl != null && Html59571.this.failedUrl.equals(failingUrl)) {
                // The blank page replaces the WebView's own error page while failedUrl keeps the
                // URL to retry.
                view.loadUrl("about:blank");
                // For a paused or finishing activity no dialog is built; the page stays blank and
                // the refresh item can still retry it.
                if(Html59571.this.resumed && !Html59571.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder retryDialog = new android.support.v7.app.AlertDialog.Builder(Html59571.this);
                    retryDialog.setTitle("No Internet connection");
                    retryDialog.setMessage("Please check your connection and try again.");
                    retryDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // failedUrl is read when Retry is pressed, not when the dialog was
                            // built.
                            if(Html59571.this.failedUrl != null) {
                                view.loadUrl(Html59571.this.failedUrl);
                            }

                        }
                    });
                    retryDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    retryDialog.create().show();
                }
            }
        }

        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // Schemes are checked in a fixed order: app links, tel, sms, mailto, geo, market and
            // video links, then ordinary URLs. Each scheme branch returns true so the WebView does
            // not try to load that link itself.
            if(UriChecks.isAppLink(uri)) {
                // A failed app link shows a toast naming the link but still counts as handled.
                if(!IntentHelper.openAppLink(Html59571.this, uri)) {
                    Toast.makeText(Html59571.this.getApplicationContext(), Html59571.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(uri)}), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uri.toString();
                return true;
            } else if("tel".equals(scheme)) {
                // tel links open the dialer with the number rather than placing a call;
                // launchIntent records lastUrl and shows the dialer toast if no app accepts.
                this.launchIntent("android.intent.action.DIAL", IntentFactory.prepare(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if(!Html59571.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.launchExternalIntent(IntentFactory.prepare(uri, 5432), scheme);
                return true;
            } else if("mailto".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if("geo".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if("market".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if("vnd.youtube".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if(!Html59571.this.openExternally) {
                // The WebKit asset directory URL is let through without touching lastUrl.
                if("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else if("about:blank".equalsIgnoreCase(url)) {
                    // Redirect back to the last URL, re-dispatching it if it used a handled scheme
                    Uri lastUri = Uri.parse(this.lastUrl);
                    // Example: if lastUrl was a tel link, the dialer is launched again through
                    // handleUrl; if it was an ordinary page, that page is reloaded in place.
                    // Either way the blank navigation itself is cancelled.
                    boolean handledScheme = false;
                    if(lastUri != null) {
                        String lastUriScheme = lastUri.getScheme();
                        handledScheme = "andromo".equals(lastUriScheme) || "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme) || "geo".equals(lastUriScheme) || "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme) || "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme);
                    }

                    if(handledScheme) {
                        this.handleUrl(view, lastUri);
                    } else {
                        view.loadUrl(this.lastUrl);
                    }

                    return true;
                } else {
                    // Every other URL loads inside the WebView and becomes the target of later
                    // about:blank redirects.
                    this.lastUrl = url;
                    return false;
                }
            } else {
                // In external mode, URLs that UriChecks calls internal load in the WebView; the
                // rest are converted by IntentFactory and opened in another app.
                Uri outsideUri = null;
                String outsideUrl = null;

                try {
                    if(!UriChecks.isInternal(uri)) {
                        outsideUri = IntentFactory.toExternalUri(uri);
                        outsideUrl = outsideUri.toString();

                        try {
                            IntentHelper.openUrl(view.getContext(), outsideUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Html59571.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        this.lastUrl = outsideUrl;
                        return true;
                    }

                    this.lastUrl = url;
                } catch (Exception e) {
                    if(UriChecks.isInternal(uri)) {
                        Toast.makeText(Html59571.this.getApplicationContext(), Html59571.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.shorten(UriChecks.describe(uri))}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                    } else if(outsideUri != null) {
                        Toast.makeText(Html59571.this.getApplicationContext(), Html59571.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(outsideUri)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = outsideUrl;
                    } else {
                        Toast.makeText(Html59571.this.getApplicationContext(), Html59571.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(uri)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                    }

                    return true;
                }

                // Reached only for internal URLs that raised no error, letting the WebView load
                // them.
                return false;
            }
        }

        /**
         * lastUrl is set before starting, so even a failed launch becomes the about:blank redirect
         * target. A toastId of 0 suppresses the message; the result reports whether an activity
         * started.
         */
        private boolean launchIntent(String action, Uri uri, int toastId) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                Html59571.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if(toastId != 0) {
                    Toast.makeText(Html59571.this.getApplicationContext(), toastId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Like launchIntent, but the Intent comes from IntentHelper.createIntent with the scheme,
         * and failure shows the generic no-app toast.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Html59571.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html59571.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    final class HtmlChromeClient extends WebChromeClient {
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            // With geolocation off, each origin is denied and the answer is not retained.
            if(!Html59571.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else {
                // Both fine and coarse location must already be granted to allow at once;
                // otherwise the prompt is parked in the pending fields.
                if(android.support.v4.content.ContextCompat.checkSelfPermission(Html59571.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html59571.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }

                Html59571.this.pendingGeoCallback = callback;
                Html59571.this.pendingGeoOrigin = origin;
                // If neither permission needs a rationale, the system dialog is requested
                // directly; otherwise an explanation dialog comes first and its OK button makes
                // the same request.
                if(!ActivityCompat.shouldShowRequestPermissionRationale(Html59571.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Html59571.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    ActivityCompat.requestPermissions(Html59571.this, Html59571.locationPermissions, 1);
                    return;
                }

                String message = Html59571.this.getString(R.string.location_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel on the explanation dialog denies the parked prompt
                                // without retaining the answer, as does dismissing it below.
                                Html59571.this.pendingGeoCallback.invoke(Html59571.this.pendingGeoOrigin, false, false);
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html59571.this, Html59571.locationPermissions, 1);
                                return;
                            default:
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Html59571.this.pendingGeoCallback.invoke(Html59571.this.pendingGeoOrigin, false, false);
                    }
                };
                (new android.support.v7.app.AlertDialog.Builder(Html59571.this)).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
            }
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each quota request is granted at twice the estimated size. Example: an estimated 5
            // MB database gets a 10 MB quota, whatever the current or total quota.
            quotaUpdater.updateQuota(2L * estimatedSize);
        }
    }
}
