/*
 * Shows HTML pages inside a WebView, either bundled asset pages named by an intent extra or a
 * configured start URL, with JavaScript, DOM storage, cookies and zoom set up in onCreate.
 * PageClient decides for each navigation whether the WebView loads the URL itself or hands it to
 * another app through an intent, and remembers lastUrl so that an about:blank navigation can
 * replay the previous target. A failed load of the current page (pageUrl, set in onPageStarted)
 * blanks the view and, while the activity is resumed, offers a Retry dialog. ChromeClient answers
 * geolocation prompts, parking the callback and origin in fields until onRequestPermissionsResult
 * delivers the runtime permission outcome for request code 1. Lifecycle methods forward pause and
 * resume to the WebView and start and stop cookie syncing.
 */
package com.solsarix.bible.luther;

import android.Manifest;
import android.annotation.SuppressLint;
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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings({"ResultOfMethodCallIgnored", "deprecation"})
public class Html59577 extends AndromoActivity {

    // Both location permissions are requested together, and onRequestPermissionsResult allows the
    // page's location request only when every entry comes back granted.
    private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    // Static, so one gate is shared by every instance; shouldShowAds asks it with the key "none".
    private static AdGate activationChecker = new AdGate();

    WebView webView;
    int navigationState = -1;
    MenuItem refreshItem;

    private int menuIndex = -1;

    // True between onResume and onPause; handleLoadError checks it so the error dialog only
    // appears while the activity is in the foreground.
    private boolean resumed;
    // Last non-blank URL whose load started; the refresh item, the Retry button and
    // handleLoadError's main-page check all read it.
    private String pageUrl;
    // When true, handleUrl skips its own sms branch and routes every non-internal link, sms
    // included, through the external-open branch.
    private boolean externalIntentsOnly = false;
    // Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
    // load can still show the progress state.
    private boolean loading = false;
    // Read in onCreate to enable WebView geolocation and in ChromeClient; while false, every page
    // location prompt is denied at once.
    private boolean geolocationEnabled = false;
    // Drives five zoom and viewport settings together in onCreate.
    private boolean zoomEnabled = true;

    // Pending geolocation prompt, held between the permission request and its result; both fields
    // are cleared once the callback is answered in onRequestPermissionsResult.
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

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
        return getString(R.string.Html59577_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return activationChecker.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

    // Expands the refresh item's action view as a busy indicator; the item is null until the menu
    // exists, which is why onCreateOptionsMenu calls this again. onPageFinished collapses it.
    protected final void showLoading() {
        if (refreshItem  != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Other request codes, or a result with no prompt waiting, go to the base class untouched.
        if ((requestCode != 1)
                || (locationCallback == null)
                || (locationOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array, as from an interrupted request, counts as denied; for example
        // [GRANTED, DENIED] also yields false because the loop stops at the first non-granted
        // entry.
        boolean granted = false;
        if (grantResults.length > 0) {
            granted = true;
            for (int result: grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }

        // The third argument false tells the WebView not to remember this decision, so the origin
        // is asked again next time.
        locationCallback.invoke(locationOrigin, granted, false);
        // Clearing the pending state makes a later code-1 result with no prompt waiting fall
        // through to the base class.
        locationCallback = null;
        locationOrigin = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Stores the WebView's history in the bundle so onCreate can restoreState when no
            // navigation page is passed in.
            webView.saveState(outState);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so showLoading and onPageFinished can expand and collapse the indicator.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showLoading();
        }
        return super.onCreateOptionsMenu(menu);
    }

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html59577_activity_title);

        // Creates the sync manager that onResume, onPause and onPageFinished later fetch with
        // getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Keeps web databases under the app's private data directory for this package.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        // Mixed content compatibility and third-party cookies are only set on Lollipop and later,
        // where these WebView settings exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true the page gets pinch zoom without on-screen buttons and is scaled
        // to fit a wide viewport; with false all of these are off.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String urlToDownload, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // let another app view (and download) whatever's at the specified URL.
                Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
                // Passing the server's mime type lets the system pick an app that can handle that
                // content.
                downloadIntent.setDataAndType(Uri.parse(urlToDownload), mimetype);
                try
                {
                    startActivity(downloadIntent);
                }
                catch(ActivityNotFoundException e)
                {
                    // no app handles this mime type, so just open the URL itself.
                    IntentHelper.openUrl(webView.getContext(), urlToDownload);
                }
            }
        });

        // Start page priority: a non-empty navigation extra, then saved instance state, then the
        // configured default URL.
        String url = "";
        String intentUrl = null;
        Intent configIntent = getIntent();
        if (configIntent != null) {
            intentUrl = configIntent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
        }
        if (intentUrl != null && !intentUrl.equals("")) {
            url = "file:///android_asset/Html59577" + intentUrl;
            webView.loadUrl(url);
        } else if(savedInstanceState != null) {
            // Restores the history saved in onSaveInstanceState instead of loading a fresh page,
            // for example after rotation.
            webView.restoreState(savedInstanceState);
        } else {
            url = getString(R.string.Html59577_webview_content);
            webView.loadUrl(url);
        }

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        
        if (webView != null) {
            // After an error the view shows about:blank while pageUrl still holds the failed page,
            // so loading pageUrl returns to it where reload() would only reload the blank page.
            if (pageUrl != null) {
                webView.loadUrl(pageUrl);
            } else {
                webView.reload();
            }
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key first walks back through WebView history; only when there is nothing to go
        // back to does the activity handle it.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (webView != null)
                && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    // Calls a public no-argument WebView method by name through reflection, doing nothing when it
    // is absent or throws.
    private void callWebViewMethod(String methodName) {
        if (webView == null) {
            return;
        }
        try {
            Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException|IllegalAccessException|InvocationTargetException e) {
            // method not available on this WebView, ignore
        }
    }

    @Override
    public void onResume()
    {
    	super.onResume();

        // Resumes the WebView's own processing and restarts cookie syncing, matching the calls
        // undone in onPause.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        
        resumed = true;
    }

    @Override
    public void onPause()
    {
    	super.onPause();

        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onDestroy() {
        // The field is nulled after destroy so the null checks elsewhere skip the dead view.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    final class PageClient extends WebViewClient {

        /**
         * The last URL handled or launched; the about:blank branch of handleUrl uses it to reopen
         * the previous target.
         */
        String lastUrl = "";

        /**
         * Returns true when the WebView must not load the URI itself, because it was sent to
         * another app or handled here, and false to let the WebView load it. Branch order matters:
         * app links and the fixed schemes are tested before the externalIntentsOnly branch, so
         * those schemes never reach it.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private boolean handleUrl(WebView view, Uri uri) {
            boolean res = true;

            String scheme = uri.getScheme();
            String strUri = uri.toString();

            if (UriChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html59577.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // The tel URI is turned into a dial URI and sent with ACTION_DIAL, which opens the
                // dialer with the number filled in rather than placing the call.
                launchActionWithFallback(Intent.ACTION_DIAL, IntentFactory.prepare(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
            } else if ((!externalIntentsOnly) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntent(IntentFactory.prepare(uri, 5432), scheme);
            } else if ("mailto".equals(scheme)) {
                launchActionWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                launchActionWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                launchActionWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                launchActionWithFallback(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
            } else if (externalIntentsOnly) {
                Uri uriToOpen = null;
                String uriToOpenText = null;
                try {
                    if (UriChecks.isInternal(uri)) {
                        lastUrl = strUri;
                        return false;
                    }
                    uriToOpen = IntentFactory.toExternalUri(uri);
                    uriToOpenText = uriToOpen.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), uriToOpenText);
                    } catch(ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uriToOpenText;
                    return true;
                } catch(Exception ex) {
                    if (UriChecks.isInternal(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.describe(uri))), Toast.LENGTH_SHORT).show();
                    } else if (uriToOpen != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uriToOpen)), Toast.LENGTH_SHORT).show();
                        lastUrl = uriToOpenText;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = strUri;
                }
            } else if ("file:///android_asset/webkit/".equals(strUri)) {
                res = false;
            } else if ("about:blank".equalsIgnoreCase(strUri)) {
                boolean canOpenUri = false;
                Uri uriToOpan = Uri.parse(lastUrl);
                if (uriToOpan != null) {
                    String uriToOpanScheme = uriToOpan.getScheme();
                    canOpenUri = "andromo".equals(uriToOpanScheme)
                                    || "tel".equals(uriToOpanScheme)
                                    || "mailto".equals(uriToOpanScheme)
                                    || "geo".equals(uriToOpanScheme)
                                    || "market".equals(uriToOpanScheme)
                                    || "vnd.youtube".equals(uriToOpanScheme)
                                    || "sms".equals(uriToOpanScheme)
                                    || "smsto".equals(uriToOpanScheme);
                }
                if (canOpenUri) {
                    handleUrl(view, uriToOpan);
                } else {
                    view.loadUrl(lastUrl);
                }
            } else {
                // Ordinary URLs load in the WebView and become the new lastUrl.
                lastUrl = strUri;
                res = false;
            }

            return res;
        }

        /**
         * lastUrl is recorded before the attempt; any exception from startActivity counts as a
         * failure, and a toast appears only when a message resource is given (non-zero).
         */
        private boolean launchActionWithFallback(String action, Uri uri, int fallbackMessageResId) {
            lastUrl = uri.toString();
            boolean launched;
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                launched = true;
            } catch (Exception ex) {
                launched = false;
                if (fallbackMessageResId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackMessageResId, Toast.LENGTH_SHORT).show();
                }
            }
            return launched;
        }

        /**
         * Unlike launchActionWithFallback, the intent is built by IntentHelper from the URI and
         * scheme, and a failure always shows the generic no-app toast.
         */
        private boolean launchIntent(Uri uri, String intentScheme) {
            lastUrl = uri.toString();
            boolean launched;
            try {
                Intent intent = IntentHelper.createIntent(uri, intentScheme);
                startActivity(intent);
                launched = true;
            } catch (Exception ex) {
                launched = false;
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return launched;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer platforms call this overload; it reduces the request to its URL and shares
            // handleUrl with the older overload.
            return handleUrl(view, request.getUrl());
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading (WebView view, String url) {
            // A null or empty URL is swallowed (true) so the WebView does not navigate, and
            // lastUrl takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
                return handleUrl(view, Uri.parse(url));
            }
        }
        
        @Override
        public void onLoadResource (WebView view, String url) {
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

        @Override
        public void onPageFinished (WebView view, String url) {
            // End of a load: clears the loading flag, collapses the indicator and flushes cookies
            // to storage.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // Once the blank error page finishes, history is cleared, so canGoBack is false and
            // onKeyDown passes the back key to the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }
        
        @Override
        public void onPageStarted (WebView view, String url, Bitmap favicon) {
            // about:blank is left out so pageUrl keeps the page that failed, which the refresh
            // item and Retry button reload.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }
            loading = true;
            showLoading();
        }
        
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError (final WebView view, int errorCode, String description, String failingUrl) {
            // Older platforms report errors here; both overloads share handleLoadError.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public void onReceivedError (final WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // On newer platforms this also fires for sub-resources, which handleLoadError filters
            // out by comparing with pageUrl.
            handleLoadError(view, request.getUrl().toString());
        }

        private void handleLoadError(final WebView view, String failingUrl) {
            // Only a failure of the main page matters; a failed image or script has a different
            // URL and is ignored.
            if ((pageUrl == null)
                    || (!pageUrl.equals(failingUrl))) {
                return;
            }

            // Replaces the error content with a blank page; onPageStarted leaves pageUrl alone for
            // it.
            view.loadUrl("about:blank");

            // The blank page is still loaded when the activity is paused or finishing, but the
            // dialog is only shown in the foreground.
            if (!resumed
                    || isFinishing()) {
                return;
            }

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html59577.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Reloads whatever pageUrl holds when the button is pressed.
                        if (pageUrl != null) {
                            view.loadUrl(pageUrl);
                        }
                    }
                });
            builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

            builder.create().show();
        }
    }
    
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater){
            // Each quota request is granted at twice the page's estimate, so an estimate of 5 MB
            // yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // When both permissions are already held the origin is allowed at once and no pending
            // state is stored.
            if ((PackageManager.PERMISSION_GRANTED == android.support.v4.content.ContextCompat.checkSelfPermission(Html59577.this, Manifest.permission.ACCESS_FINE_LOCATION))
                    && (PackageManager.PERMISSION_GRANTED == android.support.v4.content.ContextCompat.checkSelfPermission(Html59577.this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
                callback.invoke(origin, true, false);
                return;
            }

            // Parked here so onRequestPermissionsResult or the dialog listeners below can answer
            // the WebView later.
            locationCallback = callback;
            locationOrigin = origin;

            boolean showRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(Html59577.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(Html59577.this, Manifest.permission.ACCESS_COARSE_LOCATION);
            // Without a rationale to show, the system permission dialog is requested directly and
            // its result arrives in onRequestPermissionsResult with code 1.
            if (!showRationale) {
                ActivityCompat.requestPermissions(Html59577.this, locationPermissions, 1);
                return;
            }

            String explainText = getString(R.string.location_permission_request);

            DialogInterface.OnClickListener permissionRequestClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Cancel denies the origin straight away; OK asks the system for the
                    // permissions, and the answer then comes through onRequestPermissionsResult.
                    switch (id) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            locationCallback.invoke(locationOrigin, false, false);
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            ActivityCompat.requestPermissions(Html59577.this, locationPermissions, 1);
                            break;
                        }
                    }
                }
            };

            // Dismissing the explanation dialog with back or an outside tap is treated as a
            // denial, so the WebView's prompt still gets an answer.
            DialogInterface.OnCancelListener permissionRequestCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    locationCallback.invoke(locationOrigin, false, false);
                }
            };

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html59577.this);
            builder.setMessage(explainText);
            builder.setPositiveButton(android.R.string.ok, permissionRequestClickListener);
            builder.setNegativeButton(android.R.string.cancel, permissionRequestClickListener);
            builder.setOnCancelListener(permissionRequestCancelListener);

            builder.create().show();
        }
    }
}
