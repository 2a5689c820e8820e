/*
 * Shows bundled HTML pages or a configured start URL in a WebView, and sets up its storage,
 * cookies, downloads, link routing, load error recovery and location prompts. onCreate configures
 * the view and installs two inner clients. ArchiveWebViewClient decides for each link whether the
 * WebView loads it or an intent opens it, and it tracks page loads for the refresh menu item.
 * ArchiveChromeClient answers storage quota and geolocation requests. Shared fields tie these
 * together: lastPageUrl feeds refresh and Retry, loading and refreshItem drive the refresh item
 * state, and pendingGeoCallback and pendingGeoOrigin carry a location request across the runtime
 * permission round trip.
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

public class Html59549 extends AndromoActivity {
    /**
     * Request code that onRequestPermissionsResult matches to route the answer back to the pending
     * geolocation callback.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 1;
    /**
     * Both permissions are requested together, and location is allowed only if every returned
     * result is granted.
     */
    private static final String[] locationPermissions = new String[]{
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };
    /**
     * Refresh action from the options menu. It stays null until onCreateOptionsMenu runs, so
     * refresh item updates before then are skipped.
     */
    private MenuItem refreshItem;
    /**
     * True between onResume and onPause. The load error dialog is only shown while this is set.
     */
    private boolean resumed;
    /**
     * Most recent non-blank URL reported by onPageStarted. Refresh and Retry reload it, and a load
     * error only triggers recovery when its URL equals this one.
     */
    private String lastPageUrl;
    WebView webView;
    int loadState = -1;
    private int unusedCounter = -1;
    /**
     * When true, non-internal links are sent to outside apps instead of loading in the WebView,
     * and sms links skip their own branch and take that path.
     */
    private boolean externalOpenMode = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built mid-load can show its
     * refresh item expanded at once.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and whether the chrome client can
     * grant location at all.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag applied in onCreate to zoom support, built-in zoom, overview mode and wide viewport
     * together.
     */
    private boolean zoomEnabled = true;
    /**
     * Static, so every instance consults the same gate when deciding whether ads are shown.
     */
    private static AndromoActivity.AdGate accessChecker = new AndromoActivity.AdGate();
    /**
     * Held while a geolocation prompt waits on runtime permission; onRequestPermissionsResult
     * answers it and clears it with pendingGeoOrigin.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    public Html59549() {
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. A null webView, a
     * method the platform lacks, or a failure inside the call all end quietly with nothing done.
     */
    private void invokeWebViewMethod(String methodName) {
        if(this.webView != null) {
            try {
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
        return this.getString(R.string.Html59549_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads depend on the shared gate, asked with this activity and the literal "none".
        return accessChecker.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        // The base class loads its ads first, then the content banner goes into contentAdLayout,
        // which must already be in the inflated layout.
        super.loadAds();
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout, AdUnits.CONTENT);
    }

    /**
     * The expanded action view marks a load in progress; onPageFinished collapses it again.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setActivityTitle(R.string.Html59549_activity_title);
        // The sync manager must exist before getInstance is used in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView)this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new Html59549.ArchiveChromeClient());
        if(this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new Html59549.ArchiveWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, so a package "a.b" gives
        // "/data/data/a.b/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);//cookie support
        CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);
        // Mixed content mode and third-party cookie acceptance are only set from Lollipop onward,
        // where these APIs exist.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        // Plugin state is only set on SDK level 8 and above.
        if(Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // On-screen zoom buttons stay hidden whatever zoomEnabled is, leaving pinch zoom when it
        // is on.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads go to an app that can view the URL and MIME type. If none exists, the URL goes
        // to IntentHelper.openUrl instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    Html59549.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Html59549.this.webView.getContext(), url);
                }

            }
        });
        // The start page is picked in order: the navigation extra, then saved WebView state, then
        // the string resource.
        String navPage = "";
        Intent intent = this.getIntent();
        if(intent != null) {
            // getStringExtra returns null when the extra is absent, and the check below treats
            // that like an empty value.
            navPage = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
        }

        if(navPage != null && !navPage.equals("")) {
            String url = "file:///android_asset/Html59549" + navPage;
            this.webView.loadUrl(url);
        } else if(savedInstanceState != null) {
            // Saved history is restored only when no explicit page was requested, so a navigation
            // extra always wins.
            this.webView.restoreState(savedInstanceState);
        } else {
            String url = this.getString(R.string.Html59549_webview_content);
            this.webView.loadUrl(url);
        }

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout, AdUnits.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept for updateRefreshItem and onPageFinished. If a load is already running when the
        // menu is built, the item is expanded right away.
        this.refreshItem = menu.findItem(R.id.refresh);
        if(this.loading) {
            this.updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Destroying and then nulling the view makes later calls such as invokeWebViewMethod,
        // onKeyDown and onSaveInstanceState see null and skip it.
        if(this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; the activity handles it only when there is nothing
        // to go back to.
        if(keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.refresh:
                if(this.webView != null) {
                    // Loading lastPageUrl instead of reloading means that after an error has
                    // replaced the page with about:blank, refresh retries the page that failed.
                    if(this.lastPageUrl != null) {
                        this.webView.loadUrl(this.lastPageUrl);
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
        // Pauses the WebView through reflection, then stops cookie syncing until onResume.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or results that arrive with no pending geolocation
        // request, go to the base class.
        if(requestCode != PERMISSION_REQUEST_LOCATION || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array counts as denied; otherwise every entry must be granted, so
        // {GRANTED, DENIED} gives false.
        boolean allGranted = grantResults.length > 0;
        for(int result : grantResults) {
            if(result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        // The last argument false tells the WebView not to retain the decision. The pending fields
        // are cleared so a later result cannot answer the same request twice.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allGranted, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the WebView through reflection and restarts cookie syncing.
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.webView != null) {
            // Saves the back/forward list that onCreate restores when no navigation page extra is
            // given.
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

    /**
     * Routes each link and watches page loads. It keeps its own currentUrl alongside the
     * activity's lastPageUrl.
     */
    final class ArchiveWebViewClient extends WebViewClient {
        /**
         * Last URL this client routed, including intent targets. A later about:blank either
         * reloads it or routes it again.
         */
        String currentUrl = "";

        private ArchiveWebViewClient() {
        }

        /**
         * Returns true when the WebView must not load the URI itself. Checks run in order: app
         * links, then tel, sms or smsto outside external mode, mailto, geo, market and vnd.youtube
         * go to intents. Any other URI either loads in the WebView or, in external mode, goes to
         * an outside app unless it is internal.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriStr = uri.toString();
            // App links are handed to IntentHelper. A failure only shows a toast naming the URI,
            // and currentUrl still moves to it.
            if(UriChecks.isAppLink(uri)) {
                if(!IntentHelper.openAppLink(Html59549.this, uri)) {
                    Toast.makeText(Html59549.this.getApplicationContext(), Html59549.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(uri)}), Toast.LENGTH_SHORT).show();
                }

                this.currentUrl = uri.toString();
                return true;
            } else if("tel".equals(scheme)) {
                // tel URIs become dial URIs sent with ACTION_DIAL, so the dialer opens without
                // placing the call.
                this.startIntent("android.intent.action.DIAL", IntentFactory.prepare(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if(!Html59549.this.externalOpenMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.startIntentForUri(IntentFactory.prepare(uri, 5432), scheme);
                return true;
            } else if("mailto".equals(scheme)) {
                this.startIntent("android.intent.action.VIEW", IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if("geo".equals(scheme)) {
                this.startIntent("android.intent.action.VIEW", IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if("market".equals(scheme)) {
                this.startIntent("android.intent.action.VIEW", IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if("vnd.youtube".equals(scheme)) {
                this.startIntent("android.intent.action.VIEW", IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else {
                if(!Html59549.this.externalOpenMode) {
                    // This exact asset URL is left to the WebView without touching currentUrl.
                    if("file:///android_asset/webkit/".equals(uriStr)) {
                        return false;
                    }

                    // about:blank is never loaded here. The previous URL is reloaded, or routed
                    // again if its scheme is one of the intent schemes, so currentUrl "mailto:x"
                    // reopens the mail app.
                    if("about:blank".equalsIgnoreCase(uriStr)) {
                        Uri prevUri = Uri.parse(this.currentUrl);
                        String prevScheme = "";
                        if(prevUri != null) {
                            prevScheme = prevUri.getScheme();
                        }

                        if(!"andromo".equals(prevScheme) && !"tel".equals(prevScheme) && !"mailto".equals(prevScheme) && !"geo".equals(prevScheme) && !"market".equals(prevScheme) && !"vnd.youtube".equals(prevScheme) && !"sms".equals(prevScheme) && !"smsto".equals(prevScheme)) {
                            view.loadUrl(this.currentUrl);
                        } else {
                            this.handleUrlOverride(view, prevUri);
                        }
                        return true;
                    }
                    // Ordinary URLs are recorded and returned as false so the WebView loads them
                    // itself.
                    this.currentUrl = uriStr;
                    return false;
                } else {
                    Uri browserUri = null;
                    String targetUrl = null;
                    try {
                        // Internal URIs stay in the WebView even in external mode.
                        if(UriChecks.isInternal(uri)) {
                            this.currentUrl = uriStr;
                            return false;
                        }

                        // The converted URI is opened in an outside app. If no app accepts it, a
                        // toast appears, and currentUrl still advances to the converted form.
                        browserUri = IntentFactory.toExternalUri(uri);
                        targetUrl = browserUri.toString();

                        try {
                            IntentHelper.openUrl(view.getContext(), targetUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Html59549.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        this.currentUrl = targetUrl;
                    } catch (Exception e) {
                        if(UriChecks.isInternal(uri)) {
                            Toast.makeText(Html59549.this.getApplicationContext(), Html59549.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.shorten(UriChecks.describe(uri))}), Toast.LENGTH_SHORT).show();
                        } else if(browserUri != null) {
                            Toast.makeText(Html59549.this.getApplicationContext(), Html59549.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(browserUri)}), Toast.LENGTH_SHORT).show();
                            this.currentUrl = targetUrl;
                            return true;
                        } else {
                            Toast.makeText(Html59549.this.getApplicationContext(), Html59549.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(uri)}), Toast.LENGTH_SHORT).show();
                        }

                        this.currentUrl = uriStr;
                    }

                    return true;
                }
            }
        }

        /**
         * currentUrl is set before the attempt so a following about:blank can route it again. It
         * returns false when startActivity throws, showing the toast unless errorMessageId is 0.
         */
        private boolean startIntent(String action, Uri uri, int errorMessageId) {
            this.currentUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Html59549.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if(errorMessageId != 0) {
                    Toast.makeText(Html59549.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Works like startIntent, but IntentHelper builds the intent from the URI and scheme, and
         * a failure always shows the same toast.
         */
        private boolean startIntentForUri(Uri uri, String scheme) {
            this.currentUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Html59549.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html59549.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Undoes onPageStarted: clears the loading flag and collapses the refresh item.
            Html59549.this.loading = false;
            if(Html59549.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html59549.this.refreshItem);
            }

            // Cookies are flushed after each finished page.
            CookieSyncManager.getInstance().sync();
            // When about:blank finishes, such as the page handleLoadError loads, the back list is
            // cleared.
            if(url.equals("about:blank")) {
                view.clearHistory();
            }

        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so refresh and Retry keep targeting the page that failed.
            if(!url.equals("about:blank")) {
                Html59549.this.lastPageUrl = url;
            }

            Html59549.this.loading = true;
            Html59549.this.updateRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The legacy error callback and the request-based one below both end in
            // handleLoadError.
            this.handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // This overload can report subresource failures too. Only those whose URL equals
            // lastPageUrl lead to recovery.
            this.handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true reports the renderer loss as handled. The view is destroyed and
            // nulled, so lifecycle methods skip it afterwards.
            if(Html59549.this.webView != null) {
                Html59549.this.webView.destroy();
                Html59549.this.webView = null;
            }

            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based and string overloads both route into handleUrlOverride.
            return this.handleUrlOverride(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are blocked, and the value is still stored as currentUrl.
            if(url != null && !url.equals("")) {
                return this.handleUrlOverride(view, Uri.parse(url));
            } else {
                this.currentUrl = url;
                return true;
            }
        }

        /**
         * Only a failure of the page itself, whose URL equals lastPageUrl, replaces the content
         * with about:blank. The dialog appears only while resumed and not finishing, so it never
         * opens over a closing activity.
         */
        private void handleLoadError(final WebView failedView, final String failedUrl) {
            if(Html59549.this.lastPageUrl != null && Html59549.this.lastPageUrl.equals(failedUrl)) {
                failedView.loadUrl("about:blank");
                if(Html59549.this.resumed && !Html59549.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html59549.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if(Html59549.this.lastPageUrl != null) {
                                // Retry uses lastPageUrl as it stands when tapped, which
                                // about:blank never overwrites.
                                failedView.loadUrl(Html59549.this.lastPageUrl);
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
    }

    /**
     * Answers storage quota requests and geolocation prompts from page content.
     */
    final class ArchiveChromeClient extends WebChromeClient {
        private ArchiveChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(2L * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With geolocation off, every request is denied at once without a prompt.
            if(Html59549.this.geolocationEnabled) {
                boolean fineGranted = android.support.v4.content.ContextCompat.checkSelfPermission(Html59549.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
                boolean coarseGranted = android.support.v4.content.ContextCompat.checkSelfPermission(Html59549.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
                // Both permissions are already held, so location is allowed without asking; the
                // decision is not retained.
                if(fineGranted && coarseGranted) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored so the answer can come later from onRequestPermissionsResult or from
                    // the dialog below.
                    Html59549.this.pendingGeoCallback = callback;
                    Html59549.this.pendingGeoOrigin = origin;
                    // If neither permission needs a rationale, the system prompt is shown
                    // directly; otherwise an explanation dialog comes first.
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html59549.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html59549.this, "android.permission.ACCESS_COARSE_LOCATION");
                    if(!showRationale) {
                        ActivityCompat.requestPermissions(Html59549.this, locationPermissions, PERMISSION_REQUEST_LOCATION);
                    } else {
                        String message = Html59549.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // One listener serves both buttons: OK asks for the permissions,
                                // and Cancel denies location to the pending origin.
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html59549.this, Html59549.locationPermissions, PERMISSION_REQUEST_LOCATION);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Html59549.this.pendingGeoCallback.invoke(Html59549.this.pendingGeoOrigin, false, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button, for example with Back,
                                // denies location the same way.
                                Html59549.this.pendingGeoCallback.invoke(Html59549.this.pendingGeoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html59549.this);
                        dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
                    }
                }
            } else {
                // Geolocation is disabled, so the origin is refused and the refusal is not
                // retained.
                callback.invoke(origin, false, false);
            }
        }
    }
}
