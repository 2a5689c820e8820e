/*
 * Shows an HTML page in a WebView and routes its links, downloads, errors and location requests.
 * onCreate configures the WebView and loads either an asset page named by an intent extra, the
 * saved state, or a default URL from resources. AppWebViewClient decides per URL whether the
 * WebView loads it or an outside app gets an intent, and it keeps lastUrl so a later about:blank
 * can be replaced by the previous target. onPageStarted records reloadUrl, which the refresh item
 * and the retry dialog reload. AppChromeClient answers geolocation prompts, holding the callback
 * in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers request code
 * 1.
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

public class Html59581 extends AndromoActivity {

    /**
     * Set in onCreate and nulled by onDestroy and onRenderProcessGone, so every later use outside
     * onCreate checks it for null first.
     */
    WebView webView;
    int itemIndex = -1;
    private int savedIndex = -1;
    /**
     * Last URL whose load started, excluding about:blank; refresh and the retry dialog reload it,
     * and it stays null until the first page starts.
     */
    private String reloadUrl;
    MenuItem refreshItem;
    /**
     * True only between onResume and onPause; showRetryDialog uses it so no dialog is shown while
     * the activity is not in front.
     */
    private boolean resumed;
    /**
     * Fixed to false here, so web links load inside the WebView and sms links go through
     * launchExternalIntent; when true, web links leave the app and sms links fall through to the
     * web branch.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
     * load can still show the loading state.
     */
    private boolean pageLoading = false;
    /**
     * With this false the WebView setting is never turned on and every geolocation prompt is
     * denied at once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Callback and origin of a geolocation prompt waiting for the permission result; the result is
     * routed to them only while both are non-null.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one gate is shared by every instance of this activity.
     */
    private static AndromoActivity.AdGate adsGate = new AndromoActivity.AdGate();
    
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
        return getString(R.string.Html59581_activity_title);
    }
    
    @Override
    protected final boolean shouldShowAds() {
        return adsGate.isEnabled(this, "none");
    }
    
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Puts the content banner into the layout's ad container after the base class has loaded
        // its ads.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

    protected final void updateRefreshItem() {
        // Expanding the refresh item's action view marks a load in progress; onPageFinished
        // collapses it again. Does nothing before the menu exists.
        if (refreshItem != null) MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }



    // Calls a no-argument WebView method by reflection, ignoring any failure.
    private void invokeWebViewMethod(String name) {
        // No-op once the WebView has been destroyed, so onPause and onResume stay harmless after
        // onDestroy or a lost render process.
        if (webView == null) return;
        
        try {
          // Looks up a public no-argument method by name; lookup or call failures are swallowed so
          // the lifecycle callback always completes.
          Method ptr = WebView.class.getMethod(name);
            ptr.invoke(webView);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html59581_activity_title);
        
        // The sync manager must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new AppChromeClient());
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new AppWebViewClient());
        
        webView.getSettings().setJavaScriptEnabled(true);        
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        
        webView.getSettings().setLightTouchEnabled(true);
        
        // DB support
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are kept in the app's private databases directory, built from the package
        // name.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);      
        // HTML5 API flags
        webView.getSettings().setDomStorageEnabled(true);
        
        CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(true);
        manager = CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);

        // L-only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop and later block mixed content by default; compatibility mode lets secure
            // pages load some insecure resources.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            manager.setAcceptThirdPartyCookies(webView, true);
        }
        
        // Froyo and later
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // Zoom
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Create Download Listener
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch(ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });
 
        Intent intent = getIntent();
        String page = "";

        if (intent != null) {
            // Relative page path within the app's assets; null when the extra is missing.
            page = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
        }

        // Without a page extra, saved state wins over the default URL, so rotation keeps the
        // current page and its history.
        if (page == null || page.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html59581_webview_content));
            }
        } else {
            webView.loadUrl("file:///android_asset/Html59581" + page);
        }

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The menu can be created after onPageStarted already ran, so the loading state is applied
        // here too.
        if (pageLoading) updateRefreshItem();
        return super.onCreateOptionsMenu(menu);
    }
    

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
            if (webView != null) {
                // reloadUrl is preferred over reload() because after an error the WebView shows
                // about:blank, and reload() would only reload that blank page.
                if (reloadUrl != null) {
                    webView.loadUrl(reloadUrl);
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
        // Pause all WebViews on the page...
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused, and clearing resumed stops the retry dialog from
        // showing in the background.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        // Matches the request code used by both requestPermissions calls in AppChromeClient.
        case 1:
            if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                // An empty result array, as from a cancelled request, counts as denied; any single
                // denied entry also denies, so [granted, denied] gives false.
                boolean allGranted = grantResults.length > 0;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) allGranted = false;
                }
                
                // Answers the waiting page without retaining the decision, then clears both fields
                // so a later result cannot reach a stale callback.
                pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
                pendingGeoCallback = null;
                pendingGeoOrigin = null;
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Resume all WebViews on the page...
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved into the same bundle that onCreate hands to restoreState.
        if (webView != null) webView.saveState(outState);
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    

    @Override
    public void onStop() {
        super.onStop();
    }

    final class AppWebViewClient extends WebViewClient {
        /**
         * Last URL handled or handed to another app; an about:blank navigation is replaced by this
         * URL.
         */
        String lastUrl = "";

        /**
         * Returns true when the WebView must not load the URI itself and false to let it load.
         * Checks run in order, so special schemes are taken before the web-link branch.
         */
        private boolean handleUri(WebView view, final Uri uri) {
            boolean retVal = false;
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            if (UriChecks.isAppLink(uri)) {
                // App links are consumed even if opening fails; the user only gets a toast.
                if (!IntentHelper.openAppLink(Html59581.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(
                            R.string.failed_to_open_url, UriChecks.describe(uri)),
                            Toast.LENGTH_SHORT).show();
                }

                retVal = true;
                lastUrl = uri.toString();
            } else {
                if ("tel".equals(scheme)) {
                    // tel links open the dialer with the number converted by UriChecks.toDialUri.
                    launchIntentWithFallback(Intent.ACTION_DIAL,
                            IntentFactory.prepare(UriChecks.toDialUri(uri), 5432),
                            R.string.dialer_not_available);
                    retVal = true;
                } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    launchExternalIntent(IntentFactory.prepare(uri, 5432), scheme);
                    retVal = true;
                } else if ("mailto".equals(scheme)) {
                    launchIntentWithFallback(Intent.ACTION_VIEW,
                            IntentFactory.prepare(uri, 5418),
                            R.string.no_email_clients_configured);
                    retVal = true;
                } else if ("geo".equals(scheme)) {
                    launchIntentWithFallback(Intent.ACTION_VIEW,
                            IntentFactory.prepare(uri, 5418),
                            R.string.no_app_found_to_open_map_location);
                    retVal = true;
                } else if ("market".equals(scheme)) {
                    launchIntentWithFallback(Intent.ACTION_VIEW,
                            IntentFactory.prepare(uri, 5432),
                            R.string.no_app_found_to_open_market_link);
                    retVal = true;
                } else if ("vnd.youtube".equals(scheme)) {
                    launchIntentWithFallback(Intent.ACTION_VIEW,
                            IntentFactory.prepare(uri, 5383),
                            R.string.no_app_found_to_open_url);
                    retVal = true;
                } else if (openExternally) {
                    // Web uri scheme
                    String failedUrl = null;
                    Uri failedUri = null;
                    
                    try {
                        if (UriChecks.isInternal(uri)) {
                            // Local pages stay in the WebView
                            lastUrl = url;
                            // Returns false directly so the WebView loads the page itself.
                            return false;
                        }
                        failedUri = IntentFactory.toExternalUri(uri);
                        failedUrl = failedUri.toString();
                        
                        try {
                            IntentHelper.openUrl(view.getContext(), failedUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                    Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = failedUrl;
                        retVal = true;
                    } catch (Exception e) {
                        if (UriChecks.isInternal(uri)) {
                            Toast.makeText(getApplicationContext(), getString(
                                    R.string.failed_to_open_url, UriChecks.shorten(
                                    UriChecks.describe(uri))), Toast.LENGTH_SHORT).show();
                            retVal = true;
                            lastUrl = url;
                        } else {
                            if (failedUri != null) {
                                Toast.makeText(getApplicationContext(), getString(
                                        R.string.failed_to_open_url, UriChecks.describe(failedUri)),
                                        Toast.LENGTH_SHORT).show();
                                lastUrl = failedUrl;
                                retVal = true;
                            } else {
                                Toast.makeText(getApplicationContext(), getString(
                                        R.string.failed_to_open_url, UriChecks.describe(uri)),
                                        Toast.LENGTH_SHORT).show();
                                retVal = true;
                                lastUrl = url;
                            }
                        }
                    }
                } else if (!"file:///android_asset/webkit/".equals(url)) {
                    if ("about:blank".equalsIgnoreCase(url)) {
                        // Consume the blank page and continue with the last URL instead
                        retVal = true;
                        
                        // Special schemes are dispatched again; anything else is loaded directly
                        Uri lastUri = Uri.parse(lastUrl);
                        // Stays false when the last URI has none of the special schemes, so it is
                        // simply loaded.
                        boolean lastSpecialUrl = false;

                        if (lastUri != null) {
                            final String lastUriScheme = lastUri.getScheme();

                            // These schemes are sent back through handleUri so the outside app is
                            // launched again instead of the WebView trying to load them; for
                            // example a last URL "tel:123" reopens the dialer.
                            lastSpecialUrl = "andromo".equals(lastUriScheme) ||
                                    "tel".equals(lastUriScheme) ||
                                    "mailto".equals(lastUriScheme) ||
                                    "geo".equals(lastUriScheme) ||
                                    "market".equals(lastUriScheme) ||
                                    "vnd.youtube".equals(lastUriScheme) ||
                                    "sms".equals(lastUriScheme) ||
                                    "smsto".equals(lastUriScheme);
                        }
                        
                        if (lastSpecialUrl) {
                            handleUri(view, lastUri);
                        } else {
                            view.loadUrl(lastUrl);
                        }
                    } else {
                        // Anything that doesn't hit here is a standard URL - load and leave
                        retVal = false;
                        // Normal URLs load in the WebView and become the new lastUrl.
                        lastUrl = url;
                    }
                }
            }
            
            return retVal;
        }
        
        private boolean launchIntentWithFallback(String intentAction, Uri uri, int errorMessage) {
            boolean retVal;

            // lastUrl is set before the attempt, so a following about:blank replays this URI even
            // if no app could take it.
            lastUrl = uri.toString();
            try {
                final Intent i = new Intent(intentAction, uri);
                startActivity(i);
                retVal = true;
            } catch (Exception e) {
                // A zero message id means fail silently; otherwise a toast names the missing app
                // type.
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                
                retVal = false;
            }
            
            return retVal;
        }
        
        /**
         * The only caller passes the URI's scheme as newUrl; IntentHelper.createIntent builds the
         * intent from both.
         */
        private boolean launchExternalIntent(Uri uri, String newUrl) {
            boolean retVal;

            lastUrl = uri.toString();
            try {
                Intent i = IntentHelper.createIntent(uri, newUrl);
                startActivity(i);
                retVal = true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                retVal = false;
            }
            
            return retVal;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String newUrl)
        {
            // A null or empty URL is consumed so the WebView never tries to load it.
            if (newUrl == null || newUrl.equals("")) {
                lastUrl = newUrl;
                return true;
            }

            return handleUri(view, Uri.parse(newUrl));
        }
        
        /**
         * API 24 overload; both overloads end in handleUri so the same routing applies.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            return handleUri(view, request.getUrl());
        }

        @Override
        public void onLoadResource(WebView view, String url) {        
        }
        
        private void showRetryDialog(final WebView view, final String url) {
            // Only errors for the page being loaded count; a failing image or script with a
            // different URL is ignored.
            if (reloadUrl == null || !reloadUrl.equals(url)) return;
            
            // The blank page replaces the WebView's own error page, and it is loaded even when no
            // dialog follows.
            view.loadUrl("about:blank");
            if (!resumed || isFinishing()) return;
            
            AlertDialog.Builder builder = new AlertDialog.Builder(Html59581.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // onPageStarted skips about:blank, so reloadUrl still holds the failed URL
                    // here.
                    if (reloadUrl != null) view.loadUrl(reloadUrl);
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
        
        @Override
        public void  onReceivedError(WebView view,  int  errorCode, String  description, String  failingUrl) {
        // Older callback; passes the failing URL on to the shared retry handling.
        showRetryDialog(view,failingUrl);
          }
        
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
          error.getErrorCode();
          // Newer callback; the request URL plays the role of the failing URL.
          showRetryDialog(view,request.getUrl().toString());
          }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The render process is gone; the WebView can no longer be used
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            
            return true;
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
            // Writes cookies to storage after each page so they survive the app being stopped.
            CookieSyncManager.getInstance().sync();
            
            // Get rid of any blank page pollution
            if (url.equals("about:blank")) view.clearHistory();
        }
        
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);            
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Remember the last real URL for refresh and retry.
            if (!url.equals("about:blank")) reloadUrl = url;
            pageLoading = true;
            Html59581.this.updateRefreshItem();
        }
    }
    
    
    final class AppChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url,
                String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
        
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                // Denied without retaining, so the page may ask again later.
                callback.invoke(origin, false, false);
                return;
            }
            
            if (ContextCompat.checkSelfPermission(Html59581.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Html59581.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // Both permissions already granted, so the page gets location right away.
                callback.invoke(origin, true, false);
            } else {
                // Keep the request so the permission result can answer it later.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                
                // When the system says a rationale should be shown, a dialog explains the request
                // first; OK asks for the permissions, while Cancel or dismissing denies the page
                // directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html59581.this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html59581.this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String permissionRequest = getString(R.string.location_permission_request);
                    
                    DialogInterface.OnClickListener clickListener =  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch( which ) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html59581.this, locationPermissions, 1);
                                    break;
                                    
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };
                    
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html59581.this);
                    builder.setMessage(permissionRequest)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
 
                } else {
                    // No rationale needed - request the permission directly.
                    ActivityCompat.requestPermissions(Html59581.this, locationPermissions, 1);
                }
            }
        }
    }
}
