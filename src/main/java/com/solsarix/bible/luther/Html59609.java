/*
 * Hosts a WebView screen that shows either a bundled HTML page or a start URL from resources, with
 * cookies, DOM storage, plugins and zoom set up in onCreate. The lifecycle callbacks forward pause
 * and resume to the WebView by reflection, start and stop cookie syncing, and save and restore the
 * WebView state. AppWebViewClient keeps the last non-blank page that started loading in reloadUrl,
 * which the refresh item and the retry dialog both use. It also sends tapped links through
 * handleUrl, which gives app links and special schemes to other apps. AppChromeClient answers
 * geolocation prompts, holding the callback and origin until onRequestPermissionsResult gets the
 * result for request code 1.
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

public class Html59609 extends AndromoActivity {

    /**
     * Both location permissions are always requested together under request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };

    MenuItem refreshItem;
    WebView webView;

    int pendingIndex = -1;
    private int pendingRequestCode = -1;

    /**
     * While this stays false, handleUrl sends sms and smsto links to launchUri and lets ordinary
     * links load inside the WebView; its external branch is never taken.
     */
    private boolean useExternalHandling = false;

    /**
     * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it because the
     * menu can be built after a load has already begun.
     */
    private boolean pageLoading = false;

    /**
     * True only between onResume and onPause; showRetryDialog checks it so no dialog is shown over
     * a paused activity.
     */
    private boolean resumed;
    /**
     * Holds the last URL whose load started, other than about:blank. Refresh and Retry load it
     * again, and showRetryDialog compares failing URLs against it so only errors for that page
     * bring up the dialog.
     */
    private String reloadUrl;
    /**
     * While false, onCreate leaves geolocation off and every geolocation prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * A pending geolocation prompt parked here while the permission request runs;
     * onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    private static AdGate activityHelper = new AdGate();

    /**
     * Looks up a public no-argument WebView method by name and calls it. Lookup, access or
     * invocation failures are swallowed, so a missing method makes the call a silent no-op. Once
     * onDestroy or onRenderProcessGone has nulled webView, nothing is called.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                java.lang.reflect.Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e) {}
            catch (IllegalAccessException e) {}
            catch (InvocationTargetException e) {}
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
        return getString(R.string.Html59609_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

  	/**
  	 * Runs the base ad loading first, then places the content banner in contentAdLayout; onCreate
  	 * makes the same banner call.
  	 */
  	@Override
  	public final void loadAds() {
  		super.loadAds();
  		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout, AdUnits.CONTENT);
  	}
  	
    /**
     * The refresh item's expanded action view serves as the loading indicator, and onPageFinished
     * collapses it. Before the menu exists refreshItem is null, and onCreateOptionsMenu catches up
     * using pageLoading.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html59609_activity_title);
        
        // The CookieSyncManager.getInstance() calls in onResume, onPause and onPageFinished depend
        // on this instance existing first.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new AppChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, so package p gives
        // /data/data/p/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        
        // Mixed-content mode and third-party cookies can only be set from Lollipop on, so older
        // devices keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoomEnabled true, pinch zoom works but the on-screen zoom buttons stay hidden, and
        // pages open zoomed out to fit the screen width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Downloads go to any app that can view the URL with its MIME type. If none exists,
        // IntentHelper.openUrl is tried with the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String url = "";
        Intent intent = getIntent();
        if (intent != null) {
        	// getStringExtra can return null here; the check below treats null the same as an
        	// empty string.
        	url = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
        }
        if (url != null && !url.equals("")) {
            url = "file:///android_asset/Html59609" + url;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Html59609_webview_content));
        }

  		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout, AdUnits.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        
        // If a load is already under way when the menu is built, the indicator is expanded at
        // once.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshItem();
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDestroy() {
        // The field is nulled after destroy so that onKeyDown, refresh, onSaveInstanceState and
        // invokeWebViewMethod all skip the dead view.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history; the activity handles it only when there is
        // no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
            if (webView != null) {
                // reloadUrl is preferred because after an error the WebView shows about:blank, and
                // reload() would only reload that blank page.
                if (reloadUrl != null) {
                    webView.loadUrl(reloadUrl);
                }
                else {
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
        
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and starts again in onResume.
        CookieSyncManager.getInstance().stopSync();
        
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a result for request code 1 with a pending prompt is handled here. Access is
        // granted only if there is at least one result and every result is 0 (PERMISSION_GRANTED).
        // For example, {0, -1} gives false, and an empty result from a cancelled request also
        // gives false. Passing false as the last argument means the answer is not remembered for
        // later prompts.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean granted = grantResults.length > 0;
            for (int permission : grantResults) {
                if (permission != 0) {
                    granted = false;
                }
            }
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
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
            // Writes the WebView history into the bundle; onCreate restores it only when no
            // navigation extra was given.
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
     * Supplies database quota growth and geolocation answers to the WebView. Permission answers
     * that arrive later are delivered through the activity's geoCallback and geoOrigin fields.
     */
    final class AppChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * If geolocation is off, the prompt is denied. If both location permissions are already
         * granted, it is allowed. Otherwise the prompt is parked and the permissions are
         * requested, and onRequestPermissionsResult answers it. When the system advises a
         * rationale, a dialog comes first: OK requests the permissions, while Cancel or dismissing
         * the dialog denies the prompt directly.
         */
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (!(ContextCompat.checkSelfPermission(Html59609.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat
                        .checkSelfPermission(Html59609.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    geoCallback = callback;
                    geoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html59609.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat
                            .shouldShowRequestPermissionRationale(Html59609.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);

                        // The same listener serves both buttons and tells them apart by the which
                        // argument.
                        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html59609.this, locationPermissions, 1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }

                        };

                        new AlertDialog.Builder(Html59609.this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick)
                                .setOnCancelListener(onCancel).create().show();
                    }
                    else {
                        ActivityCompat.requestPermissions(Html59609.this, locationPermissions, 1);
                    }
                }
                else {
                    callback.invoke(origin, true, false);
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Tracks page loads for the refresh indicator, reloadUrl and the retry dialog, and decides
     * which link navigations stay in the WebView and which go to other apps.
     */
    @SuppressWarnings("deprecation")
    final class AppWebViewClient extends WebViewClient {

        /**
         * The last URL that handleUrl let load, handed to another app, or blocked. When a
         * navigation to about:blank arrives, handleUrl reads it to decide what to dispatch again.
         */
        String currentUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Flushes cookies after each completed page.
            CookieSyncManager.getInstance().sync();

            // about:blank is the placeholder after a failed load. Clearing history there makes
            // Back leave the activity instead of stepping back through earlier pages.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps reloadUrl pointing at the page that failed, so Retry and
            // Refresh load it again.
            if (!url.equals("about:blank")) {
                reloadUrl = url;
            }
            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks pass the failing URL to the same handler, which ignores any URL
            // other than reloadUrl.
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            Uri requestUri = request.getUrl();
            showRetryDialog(view, requestUri.toString());
        }

        /**
         * Acts only when the failing URL is the current main page, which filters out errors from
         * subresources. The page is replaced with about:blank, and the dialog appears only while
         * resumed and not finishing. Retry loads reloadUrl again; Cancel leaves the blank page in
         * place.
         */
        private void showRetryDialog(final WebView view, String originalUrl) {
            if (reloadUrl != null && reloadUrl.equals(originalUrl)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html59609.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (reloadUrl != null)
                                view.loadUrl(reloadUrl);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dlg = builder.create();
                    dlg.show();
                }
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The WebView rendering process crashed. Should prevent the hosting
            // app from crashing.
            if (webView != null) {
                // Other methods check this field for null, so clearing it keeps them away from the
                // crashed view; the view argument itself is not touched.
                webView.destroy();
                webView = null;
            }

            // Returning true reports the crash as handled, so the app keeps running.
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Records the URI in currentUrl before trying to start it. Any exception shows the given
         * message when errorStringId is non-zero and returns false. Callers ignore the result and
         * still return true, so the WebView never loads these links itself.
         */
        private boolean launchIntent(String action, Uri uri, int errorStringId) {
            currentUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                if (errorStringId != 0) {
                    Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntent, but IntentHelper builds the intent from the URI and scheme, and any
         * failure shows the generic message.
         */
        private boolean launchUri(Uri uri, String scheme) {
            currentUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the link was handled outside the WebView or blocked, and false when
         * the WebView should load it. App links are checked first, then the fixed schemes in
         * order; sms and smsto are caught here only while useExternalHandling is false.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            
            if (UriChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html59609.this, uri)) {
                    String message = getString(R.string.failed_to_open_url, UriChecks.describe(uri));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
                
                currentUrl = uri.toString();
                return true;
            }
            
            else if ("tel".equals(scheme)) {
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepare(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!useExternalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUri(IntentFactory.prepare(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            else if (useExternalHandling) {
                Uri intentUri = null;
                try {
                    if (UriChecks.isInternal(uri)) {
                        currentUrl = urlString;
                        return false;
                    }

                    intentUri = IntentFactory.toExternalUri(uri);
                    urlString = intentUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), urlString);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    currentUrl = urlString;
                    return true;
                }
                catch (Exception e) {}

                if (UriChecks.isInternal(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.describe(uri))), Toast.LENGTH_SHORT)
                            .show();
                    currentUrl = urlString;
                    return true;
                }
                else if (intentUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(intentUri)), Toast.LENGTH_SHORT).show();
                    currentUrl = urlString;
                    return true;
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
                    currentUrl = urlString;
                    return true;
                }
            }
            else {
                // This asset placeholder is always allowed to load in the WebView.
                if ("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                }
				// This is from using about:blank to view redirectUri.
                else if ("about:blank".equalsIgnoreCase(urlString)) {
                    // Dispatches the URL saved in currentUrl again. A listed external scheme goes
                    // back through handleUrl, so "geo:0,0" reaches the geo branch, and anything
                    // else is loaded straight into the WebView. Returning true keeps the blank
                    // page from loading.
                    Uri redirectUri = Uri.parse(currentUrl);
                    if (redirectUri != null) {
                        scheme = redirectUri.getScheme();
                        boolean isExternal = "andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) ||
                                "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
                        if (isExternal) {
                            handleUrl(view, redirectUri);
                        }
                        else {
                            view.loadUrl(currentUrl);
                        }
                    }
                    else {
                        view.loadUrl(currentUrl);
                    }

                    return true;
                }
                else {
                    // Ordinary links are recorded and loaded by the WebView itself.
                    currentUrl = urlString;
                    return false;
                }
            }
        }

        /**
         * From API 24 the request's URL is passed to handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and treated as handled, so nothing loads.
            if (url == null || url.equals("")) {
                currentUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }
    }
}
