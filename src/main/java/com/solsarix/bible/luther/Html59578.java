/*
 * Shows one HTML page set inside a WebView and sets up that WebView in onCreate. An inner
 * WebViewClient decides for each link whether the WebView loads it or an intent opens it in
 * another app. An inner WebChromeClient answers storage quota requests and geolocation prompts.
 * Both clients share the activity's fields: onPageStarted records reloadUrl, which the refresh
 * item and the offline dialog reuse, and the loading flag drives the refresh item's expanded view.
 * A location prompt that still needs runtime permission is kept in two fields until
 * onRequestPermissionsResult answers it for request code 1.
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

public class Html59578 extends AndromoActivity {

    /**
     * Both permissions are checked together and requested together. A prompt is allowed without
     * asking only when both are already granted.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    /**
     * Shared by every instance; shouldShowAds asks it with the key "none".
     */
    private static AndromoActivity.AdGate helper = new AndromoActivity.AdGate();
    WebView webView;
    MenuItem refreshItem;
    /**
     * Last URL other than about:blank that started loading. Refresh, the Retry button and
     * handleLoadError use it to reach the real page after an error has replaced it with a blank
     * one.
     */
    private String reloadUrl;
    /**
     * Set in onResume and cleared in onPause, so the offline dialog is only built while the
     * activity is in the foreground.
     */
    private boolean resumed;
    int requestCode = -1;
    private int lastRequestCode = -1;
    /**
     * When false, sms and smsto links go to openExternalUri. When true, those links and any scheme
     * not matched earlier go through the external-URI branch of handleUrl.
     */
    private boolean intentHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it so a menu
     * created mid-load still shows the loading state.
     */
    private boolean loading = false;
    /**
     * When false, onCreate leaves WebView geolocation off and every page prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch that onCreate applies to the zoom, overview and wide-viewport settings together.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending answer for a page's location prompt, set together with locationOrigin.
     * onRequestPermissionsResult clears both after invoking it.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

    /**
     * Grows web database quota on demand and turns page geolocation prompts into Android runtime
     * permission requests.
     */
    final class AppWebChromeClient extends WebChromeClient {
        private AppWebChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each overflow grants twice the page's estimate. For example, an estimated 5 MB gets
            // a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The third argument false means WebView does not remember the answer, so the same
            // origin is asked again next time.
            if (!Html59578.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html59578.this, Html59578.locationPermissions[0]) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html59578.this, Html59578.locationPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // Stored before any dialog or request so the dialog buttons and
            // onRequestPermissionsResult can answer the same origin later.
            Html59578.this.locationCallback = callback;
            Html59578.this.locationOrigin = origin;
            // If the system wants a rationale for either permission, a dialog explains first. OK
            // leads to the request, while Cancel or dismissing the dialog denies.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html59578.this, Html59578.locationPermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(Html59578.this, Html59578.locationPermissions[1])) {
                String message = Html59578.this.getString(R.string.location_permission_request);
                DialogInterface.OnClickListener conditionalListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request code 1 is the only code onRequestPermissionsResult
                                // treats as a location answer.
                                ActivityCompat.requestPermissions(Html59578.this, Html59578.locationPermissions, 1);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Html59578.this.locationCallback.invoke(Html59578.this.locationOrigin, false, false);
                                return;
                            default:
                                return;
                        }
                    }
                };
                // The cancel listener covers back presses and taps outside the dialog, which
                // neither button listener sees, so the page still gets a denial.
                new android.support.v7.app.AlertDialog.Builder(Html59578.this).setMessage(message).setPositiveButton(android.R.string.ok, conditionalListener).setNegativeButton(android.R.string.cancel, conditionalListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Html59578.this.locationCallback.invoke(Html59578.this.locationOrigin, false, false);
                    }
                }).create().show();
                return;
            }
            // No rationale needed, so the permissions are requested straight away.
            ActivityCompat.requestPermissions(Html59578.this, Html59578.locationPermissions, 1);
        }
    }

    /**
     * Tracks page load state for the activity and routes each navigation. lastUrl holds the most
     * recent URL it handled, so a later navigation to about:blank can repeat it.
     */
    final class AppWebViewClient extends WebViewClient {
        String lastUrl = "";

        private AppWebViewClient() {
        }

        /**
         * Only a failure of reloadUrl, the main page, is treated as a lost connection. Errors for
         * other resource URLs are ignored.
         */
        private void handleLoadError(final WebView view, String failingUrl) {
            if (Html59578.this.reloadUrl != null && Html59578.this.reloadUrl.equals(failingUrl)) {
                // The blank page hides the error page. onPageStarted skips about:blank, so
                // reloadUrl still holds the failed URL for Retry and refresh.
                view.loadUrl("about:blank");
                // If the activity is paused or finishing, the blank page stays but no dialog is
                // shown.
                if (Html59578.this.resumed && !Html59578.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html59578.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Reads reloadUrl when the button is tapped, which is still the failed
                            // page unless another page has started since.
                            if (Html59578.this.reloadUrl != null) {
                                view.loadUrl(Html59578.this.reloadUrl);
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
        public final void onPageFinished(WebView view, String url) {
            // Collapsing the refresh item ends the loading display that updateRefreshItem started.
            Html59578.this.loading = false;
            if (Html59578.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html59578.this.refreshItem);
            }
            // Writes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();
            // Once the error blank page finishes, the whole back stack is cleared. onKeyDown then
            // finds nothing to go back to and leaves the back key to the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so refresh and Retry keep pointing at the real page after an
            // error.
            if (!url.equals("about:blank")) {
                Html59578.this.reloadUrl = url;
            }
            Html59578.this.loading = true;
            Html59578.this.updateRefreshItem();
        }

        /**
         * Callback used by older platform versions. Both error callbacks go to handleLoadError,
         * whose URL check filters out failed subresources.
         */
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Returning true tells WebView the app has handled the crash. The view is destroyed and
         * nulled, and the activity's other WebView users check for null.
         */
        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (Html59578.this.webView != null) {
                Html59578.this.webView.destroy();
                Html59578.this.webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is taken as handled, so WebView loads nothing.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * Returns true when the app took the URL and WebView must not load it, and false to let
         * WebView load it. The order matters: app links first, then tel, sms, mailto, geo, market
         * and vnd.youtube, then the intentHandling branch, the asset webkit folder, about:blank
         * recovery, and finally plain loading.
         */
        private boolean handleUrl(WebView view, Uri parsedUri) {
            String urlScheme = parsedUri.getScheme();
            String urlText = parsedUri.toString();
            // App links are handed off. When opening fails, a toast names the link, and lastUrl is
            // updated either way.
            if (UriChecks.isAppLink(parsedUri)) {
                if (!IntentHelper.openAppLink(Html59578.this, parsedUri)) {
                    Toast.makeText(Html59578.this.getApplicationContext(), Html59578.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(parsedUri)}), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = parsedUri.toString();
                return true;
            }
            if ("tel".equals(urlScheme)) {
                // ACTION_DIAL only fills in the number in the dialer and places no call.
                launchIntent("android.intent.action.DIAL", IntentFactory.prepare(UriChecks.toDialUri(parsedUri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html59578.this.intentHandling && ("sms".equals(urlScheme) || "smsto".equals(urlScheme))) {
                openExternalUri(IntentFactory.prepare(parsedUri, 5432), urlScheme);
                return true;
            } else {
                if ("mailto".equals(urlScheme)) {
                    launchIntent("android.intent.action.VIEW", IntentFactory.prepare(parsedUri, 5418), R.string.no_email_clients_configured);
                    return true;
                } else if ("geo".equals(urlScheme)) {
                    launchIntent("android.intent.action.VIEW", IntentFactory.prepare(parsedUri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                } else if ("market".equals(urlScheme)) {
                    launchIntent("android.intent.action.VIEW", IntentFactory.prepare(parsedUri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                } else if ("vnd.youtube".equals(urlScheme)) {
                    launchIntent("android.intent.action.VIEW", IntentFactory.prepare(parsedUri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                } else if (Html59578.this.intentHandling) {
                    String extractedUrl = null;
                    Uri extractedUri = null;
                    try {
                        if (UriChecks.isInternal(parsedUri)) {
                            this.lastUrl = urlText;
                            return false;
                        }
                        extractedUri = IntentFactory.toExternalUri(parsedUri);
                        extractedUrl = extractedUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), extractedUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Html59578.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = extractedUrl;
                        return true;
                    } catch (Exception e2) {
                        // Opening failed: report the link that could not be handled
                        if (UriChecks.isInternal(parsedUri)) {
                            Toast.makeText(Html59578.this.getApplicationContext(), Html59578.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.shorten(UriChecks.describe(parsedUri))}), Toast.LENGTH_SHORT).show();
                        } else if (extractedUri != null) {
                            Toast.makeText(Html59578.this.getApplicationContext(), Html59578.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(extractedUri)}), Toast.LENGTH_SHORT).show();
                            this.lastUrl = extractedUrl;
                            return true;
                        } else {
                            Toast.makeText(Html59578.this.getApplicationContext(), Html59578.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(parsedUri)}), Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = urlText;
                        return true;
                    }
                } else if ("file:///android_asset/webkit/".equals(urlText)) {
                    return false;
                } else {
                    // A navigation to about:blank repeats lastUrl instead. URIs with one of the
                    // listed schemes go back through handleUrl, and anything else is loaded in the
                    // WebView. isScheme requires one of those schemes, so the nested call never
                    // comes back to this branch.
                    if ("about:blank".equalsIgnoreCase(urlText)) {
                        Uri lastUri = Uri.parse(this.lastUrl);
                        boolean isScheme = false;
                        if (lastUri != null) {
                            String lastScheme = lastUri.getScheme();
                            if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                                isScheme = true;
                            }
                        }
                        if (isScheme) {
                            handleUrl(view, lastUri);
                        } else {
                            view.loadUrl(this.lastUrl);
                        }
                        return true;
                    }
                    this.lastUrl = urlText;
                    return false;
                }
            }
        }

        /**
         * Records dataUri in lastUrl before trying, so about:blank recovery can repeat it even
         * when the launch fails. A failureMessageId of zero suppresses the toast.
         */
        private boolean launchIntent(String action, Uri dataUri, int failureMessageId) {
            Intent intent;
            this.lastUrl = dataUri.toString();
            try {
                intent = new Intent(action, dataUri);
                Html59578.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (failureMessageId != 0) {
                    Toast.makeText(Html59578.this.getApplicationContext(), failureMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same bookkeeping as launchIntent, but IntentHelper.createIntent builds the intent from
         * the URI and its scheme.
         */
        private boolean openExternalUri(Uri dataUri, String urlScheme) {
            this.lastUrl = dataUri.toString();
            try {
                Html59578.this.startActivity(IntentHelper.createIntent(dataUri, urlScheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Html59578.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        // Class list read from the string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html59578_activity_title);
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
        // Called after the base class loads its ads; it then fills the content banner slot.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

    /**
     * The expanded action view of the refresh item serves as the loading display until
     * onPageFinished collapses it.
     */
    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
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
        setActivityTitle(R.string.Html59578_activity_title);
        // The instance must exist before onPageFinished, onPause and onResume call getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new AppWebChromeClient());
        // Geolocation is switched on in settings only when the field allows it; otherwise the
        // WebView default stays.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new AppWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored in the app's own databases directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance();
        // Static setter; the getInstance call just before it makes sure the cookie manager exists
        // first.
        CookieManager.setAcceptFileSchemeCookies(true);
        // From Lollipop on, mixed content and third-party cookies are blocked by default, so both
        // are relaxed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled turns on pinch zoom and fitting the page to the screen width, while the
        // on-screen zoom buttons stay hidden.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is handed to a viewer app by URL and MIME type. If no app takes it, the URL
        // goes to IntentHelper.openUrl.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent("android.intent.action.VIEW");
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html59578.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Html59578.this.webView.getContext(), url);
                }
            }
        });
        String url = "";
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
        }
        if (url == null || url.equals("") || !isAssetPage(url)) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Html59578_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Html59578".concat(String.valueOf(url)));
        }
        // The content banner is loaded at the end of creation as well as in loadAds.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so page callbacks can expand and collapse it. If a page is already loading when the
        // menu appears, the loading display starts now.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Destroyed before super and nulled, so later callbacks that check for null skip it.
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first. Only with no history, or with the WebView gone,
        // does the activity handle it.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            // Loading reloadUrl fetches the real page again even when the blank error page is
            // showing. reload() is used only before any page has started.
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
        // Pauses the WebView through reflection, stops cookie syncing, and clears resumed so no
        // offline dialog appears while paused.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        // Only request code 1 with a pending prompt is handled here; anything else goes to the
        // superclass.
        if (requestCode != 1 || this.locationCallback == null || this.locationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result, from an interrupted request, counts as denied. Otherwise every entry
        // must be granted; for example, fine granted but coarse denied gives false.
        if (grantResults.length <= 0) {
            granted = false;
        } else {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            granted = allGranted;
        }
        this.locationCallback.invoke(this.locationOrigin, granted, false);
        // Cleared so a later result cannot answer the same prompt twice.
        this.locationCallback = null;
        this.locationOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie syncing and allows dialogs again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // Saves the WebView's history into the bundle; onCreate restores it when no asset page
            // extra is given.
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

    // Whether a page path stays within the activity's asset folder
    private static boolean isAssetPage(String page) {
        // Builds the same asset URL that onCreate loads and rejects it if any path segment, also
        // split on backslashes and trimmed, is "..". For example, "/a/../b" and "/a\..\b" both
        // give false.
        Uri uri = Uri.parse("file:///android_asset/Html59578".concat(page));
        for (String segment : uri.getPathSegments()) {
            for (String part : segment.split("\\\\")) {
                if ("..".equals(part.trim())) {
                    return false;
                }
            }
        }
        return true;
    }

    // Calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String name) {
        if (this.webView != null) {
            try {
                // getMethod finds only public methods with no arguments. The three caught
                // exceptions are ignored, so a missing method does nothing.
                WebView.class.getMethod(name).invoke(this.webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }
}
