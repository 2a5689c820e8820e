/*
 * Shows a WebView screen that opens either a bundled HTML page named by the launching intent or a
 * configured start URL, with JavaScript, DOM storage, databases, cookies and zoom turned on.
 * onCreate configures the view and picks the first page. The inner AppWebViewClient records the
 * current page, drives a loading indicator on the menu's refresh item, shows a retry dialog on
 * load errors and sends special URL schemes to other apps. AppChromeClient answers storage-quota
 * and geolocation prompts; a geolocation prompt that needs a runtime permission is parked in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it. Lifecycle
 * methods forward pause and resume to the WebView and stop or start cookie syncing.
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

public class Html59595 extends AndromoActivity
{
    /**
     * Requested together under request code 1; onRequestPermissionsResult counts the request as
     * granted only when every entry in the result is granted.
     */
    private static String LOCATION_PERMISSIONS[] = {
        "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"
    };
    /**
     * Static, so a single helper is shared by every instance of this screen.
     */
    private static AdGate adHelper = new AdGate();
		@Override
		public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

		@Override
		protected final String getActivityType()
    {
        return "HTML Archive";
    }

		@Override
		protected final String getActivityTitle()
    {
        return getString(R.string.Html59595_activity_title);
    }

		@Override
		protected final boolean shouldShowAds()
    {
        return adHelper.isEnabled(this, "none");
    }

		@Override
		protected final void setContentLayout()
    {
        setContentView(R.layout.webview_main);
    }

		@Override
		public final void loadAds()
    {
        super.loadAds();
        // Puts a banner into contentAdLayout; onCreate also loads a banner into that same layout.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

    int requestIndex;
    private int savedIndex;
    /**
     * When false, sms and smsto links go through openWithIntent and ordinary links stay in the
     * WebView; when true, every URI not judged internal is handed to another app.
     */
    private boolean openExternally;
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it to show the
     * loading state if the menu is built mid-load.
     */
    private boolean loading;
    /**
     * Read in onCreate and in every geolocation prompt; while false, each prompt is answered with
     * a denial.
     */
    private boolean geolocationEnabled;
    private boolean zoomEnabled;
    /**
     * Last URL that started loading other than about:blank; refresh and the error dialog's Retry
     * reload it.
     */
    private String currentUrl;
    MenuItem refreshItem;
    /**
     * True between onResume and onPause, so the error dialog is shown only while the screen is in
     * front.
     */
    private boolean resumed;
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingGeoOrigin;
    WebView webView;

    public Html59595()
    {
        super();
        requestIndex = -1;
        savedIndex = -1;
        openExternally = false;
        loading = false;
        geolocationEnabled = false;
        zoomEnabled = true;
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    /**
     * Percent-decodes the page, strips tabs, newlines and carriage returns, then splits on slash
     * or backslash and rejects any segment that is exactly "..". Decoding first also catches
     * encoded forms: "%2E%2E/x.html" becomes "../x.html" and returns false, while "/a/b.html"
     * returns true.
     */
    private static boolean staysInAssetFolder(String page)
    {
        String decoded = Uri.decode(page).replaceAll("[\\t\\n\\r]", "");
        for(String segment : decoded.split("[/\\\\]"))
        {
            if(segment.equals(".."))
                return false;
        }
        return true;
    }

    /**
     * Expanding the refresh item's action view marks a load in progress; onPageFinished collapses
     * it again.
     */
    protected final void showRefreshIcon()
    {
        if(refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html59595_activity_title);
        // Creates the sync manager that onPause, onResume and onPageFinished later fetch with
        // getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new AppChromeClient());
        if(geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Databases are kept under the app's own data folder, built from the package name.
        webView.getSettings().setDatabasePath((new StringBuilder()).append("/data/data/").append(getPackageName()).append("/databases/").toString());
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);
        // Mixed-content mode and third-party cookie settings are only called on Lollipop or newer.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if(android.os.Build.VERSION.SDK_INT > 7)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // One flag drives all four zoom settings; display controls stay hidden, so zoom is by
        // pinch only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is offered to any app that handles a VIEW intent for its URL and MIME type;
        // if none exists, IntentHelper.openUrl gets the bare URL instead.
        webView.setDownloadListener(new DownloadListener()
        {
						@Override
						public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Intent i = new Intent("android.intent.action.VIEW");
                i.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(i);
                }
                catch(ActivityNotFoundException e)
                {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        }
);
				// Load the page specified in NAVIGATION_PAGE
				String sPage = "";
				Intent intent = getIntent();
				if (intent != null) {
					sPage = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
				}
				if (sPage != null && !sPage.equals("") && staysInAssetFolder(sPage)) {
					String sURL = "file:///android_asset/Html59595" + sPage;
					webView.loadUrl(sURL);
				}
				else
				{
					// Saved state is used only when no valid navigation page was given; it comes
					// from onSaveInstanceState.
					if(savedInstanceState != null)
						webView.restoreState(savedInstanceState);
					else
						webView.loadUrl(getString(R.string.Html59595_webview_content));
				}

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the WebView client can expand and collapse it; if a page was already loading
        // when the menu was built, the loading state is shown at once.
        refreshItem = menu.findItem(R.id.refresh);
        if(loading)
            showRefreshIcon();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        // Nulling the field after destroy lets the null checks in the key, menu and lifecycle
        // handlers skip the dead view.
        if(webView != null)
        {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first steps through the WebView's own history and only reaches the activity when
        // there is none.
        if(keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        } else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.refresh)
        {
            // Reloading currentUrl rather than calling reload() replaces the about:blank
            // placeholder left by an error with the page that failed.
            if(webView != null)
                if(currentUrl != null)
                    webView.loadUrl(currentUrl);
                else
                    webView.reload();
            return true;
        } else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(webView != null)
        {
            try
            {
                // Called through reflection; any failure is swallowed so the activity still
                // pauses.
                WebView.class.getMethod("onPause").invoke(webView);
            }
            catch(NoSuchMethodException e) { }
            catch(IllegalAccessException e) { }
            catch(InvocationTargetException e) { }
        }
        // Paired with startSync in onResume.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        boolean granted;
        // Only request code 1 with a parked geolocation prompt is handled here; anything else goes
        // to the superclass.
        if(requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        granted = false;
        // granted becomes true only if the loop runs past the last entry, so every entry must be
        // PERMISSION_GRANTED; an empty array leaves it false. For example, [GRANTED, DENIED]
        // breaks at index 1 and denies.
        if(grantResults.length > 0)
        {
            int length = grantResults.length;
            int i = 0;
            do
            {
                if(i >= length)
                {
                    granted = true;
                    break;
                }
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    break;
                i++;
            } while(true);
        }
        // Answers the WebView once with retain set to false, then clears the pending pair so a
        // later result cannot answer it again.
        pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(webView != null)
        {
            try
            {
                WebView.class.getMethod("onResume").invoke(webView);
            }
            catch(NoSuchMethodException e) { }
            catch(IllegalAccessException e) { }
            catch(InvocationTargetException e) { }
        }
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Writes the WebView's history into the bundle that onCreate passes to restoreState.
        if(webView != null)
            webView.saveState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    final class AppWebViewClient extends WebViewClient
    {

        /**
         * Acts only when the failed URL is the current page, so failing subresources are ignored.
         * The page is swapped for about:blank, which onPageStarted does not record, so currentUrl
         * still names the failed page for Retry. The dialog is skipped when the activity is paused
         * or finishing.
         */
        private void handleLoadError(final WebView webView, String failedUrl)
        {
            if(currentUrl == null || !currentUrl.equals(failedUrl))
                return;
            webView.loadUrl("about:blank");
            if(resumed && !isFinishing())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(Html59595.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new android.content.DialogInterface.OnClickListener() {

										@Override
										public final void onClick(DialogInterface d, int id)
                    {
                        // Retry reloads the failed page; with no current URL the button does
                        // nothing but close the dialog.
                        if(currentUrl != null)
                            webView.loadUrl(currentUrl);
                    }
                }
);
                builder.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {

										@Override
										public final void onClick(DialogInterface d, int id)
                    {
                        d.dismiss();
                    }
                }
);
                builder.create().show();
            }
        }

        @Override
        public final void onLoadResource(WebView webView, String url)
        {
        }

        @Override
        public final void onPageFinished(WebView webView, String url)
        {
            // Ends the loading state begun in onPageStarted and flushes cookies to storage.
            loading = false;
            if(refreshItem != null)
                MenuItemCompat.collapseActionView(refreshItem);
            CookieSyncManager.getInstance().sync();
            // Clearing history once the blank placeholder has loaded leaves canGoBack false, so
            // the back key then goes to the activity.
            if(url.equals("about:blank"))
                webView.clearHistory();
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap favicon)
        {
            // Skipping about:blank keeps currentUrl on the real page during error handling.
            if(!url.equals("about:blank"))
                currentUrl = url;
            loading = true;
            showRefreshIcon();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
        {
            handleLoadError(webView, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error)
        {
            error.getErrorCode();
            // Both error callbacks route through handleLoadError using the request's URL.
            handleLoadError(webView, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail)
        {
            // Destroys the view and nulls the field so other handlers skip it; returning true
            // tells the system the app has dealt with the lost renderer.
            if(Html59595.this.webView != null)
            {
                Html59595.this.webView.destroy();
                Html59595.this.webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Records the URI in lastUrl before trying. Any exception from startActivity becomes a
         * short toast unless errorMessageId is 0, and false is returned; the callers in handleUrl
         * ignore the result.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch(Exception e)
            {
                if(errorMessageId != 0)
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Like launchIntent, but the intent comes from IntentHelper.createIntent with the scheme,
         * and a failure always shows the generic no-app toast.
         */
        private boolean openWithIntent(Uri uri, String scheme)
        {
            Intent intent = null;
            lastUrl = uri.toString();
            try
            {
                intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch(Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Hands special schemes to other apps; returns true when the WebView must not load the URL itself.
        private boolean handleUrl(WebView webView, Uri uri)
        {
            // Checks run in a fixed order: app links, tel, sms and smsto (only while
            // openExternally is false), mailto, geo, market and vnd.youtube, then the external
            // branch, then about:blank, and finally plain loading. With openExternally true, sms
            // links fall through to the external branch.
            String urlScheme = uri.getScheme();
            String url = uri.toString();
            boolean result;
            if(UriChecks.isAppLink(uri))
            {
                if(!IntentHelper.openAppLink(Html59595.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] {
                        UriChecks.describe(uri)
                    }), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                result = true;
            } else
            if("tel".equals(urlScheme))
            {
                // Uses the DIAL action, so the number is only filled into the dialer and no call
                // is placed.
                launchIntent("android.intent.action.DIAL", IntentFactory.prepare(UriChecks.toDialUri(uri), 0x1538), R.string.dialer_not_available);
                result = true;
            } else
            if(!openExternally && ("sms".equals(urlScheme) || "smsto".equals(urlScheme)))
            {
                openWithIntent(IntentFactory.prepare(uri, 0x1538), urlScheme);
                result = true;
            } else
            if("mailto".equals(urlScheme))
            {
                launchIntent("android.intent.action.VIEW", IntentFactory.prepare(uri, 0x152a), R.string.no_email_clients_configured);
                result = true;
            } else
            {
                if("geo".equals(urlScheme))
                {
                    launchIntent("android.intent.action.VIEW", IntentFactory.prepare(uri, 0x152a), R.string.no_app_found_to_open_map_location);
                    return true;
                }
                if("market".equals(urlScheme))
                {
                    launchIntent("android.intent.action.VIEW", IntentFactory.prepare(uri, 0x1538), R.string.no_app_found_to_open_market_link);
                    return true;
                }
                if("vnd.youtube".equals(urlScheme))
                {
                    launchIntent("android.intent.action.VIEW", IntentFactory.prepare(uri, 0x1507), R.string.no_app_found_to_open_url);
                    return true;
                }
                // While links stay internal, only this exact webkit asset URL returns early;
                // everything else goes on to the about:blank check.
                if(!openExternally) {
									if("file:///android_asset/webkit/".equals(url))
										return false;
								}
                else
                {
                    // Every exit from this branch returns true, blocking the WebView's load,
                    // except an internal URI, which is recorded and loaded in place.
                    String externalUrl = null;
                    Uri externalUri = null;
                    boolean resolved = false;
                    try
                    {
                        if(UriChecks.isInternal(uri))
                        {
                            lastUrl = url;
                            return false;
                        }
                        externalUri = IntentFactory.toExternalUri(uri);
                        externalUrl = externalUri.toString();
                        resolved = true;
                    }
                    catch(Exception e) { }
                    // resolved is true only when the internal check and the conversion both
                    // completed without throwing.
                    if(resolved)
                    {
                        try
                        {
                            try
                            {
                                IntentHelper.openUrl(webView.getContext(), externalUrl);
                            }
                            catch(ActivityNotFoundException e)
                            {
                                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }
                            lastUrl = externalUrl;
                            return true;
                        }
                        catch(Exception e) { }
                    }
                    // If opening failed, the toast names the shortened original for an internal
                    // URI, the converted URI if one exists, or else the original.
                    if(UriChecks.isInternal(uri))
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] {
                            UriChecks.shorten(UriChecks.describe(uri))
                        }), Toast.LENGTH_SHORT).show();
                    else
                    if(externalUri != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] {
                            UriChecks.describe(externalUri)
                        }), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                        return true;
                    }
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] {
                            UriChecks.describe(uri)
                        }), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
                // A request for about:blank replays lastUrl. If its scheme is one the app hands to
                // other apps, it goes back through handleUrl (for example "tel:123" opens the
                // dialer again); otherwise lastUrl loads in the WebView. The blank page itself is
                // never loaded by this path.
                if("about:blank".equalsIgnoreCase(url))
                {
                    uri = Uri.parse(lastUrl);
                    boolean isInternal = false;
                    if(uri != null)
                    {
                        String scheme = uri.getScheme();
                        if("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme))
                            isInternal = true;
                    }
                    if(isInternal)
                        handleUrl(webView, uri);
                    else
                        webView.loadUrl(lastUrl);
                    return true;
                }
                // Any other URL is recorded and left for the WebView to load itself.
                lastUrl = url;
                result = false;
            }
            return result;
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // The request-based overload gives the same answer as the string overload through
            // handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url)
        {
            // A null or empty URL is blocked and recorded in lastUrl.
            if(url != null && !url.equals(""))
                return handleUrl(webView, Uri.parse(url));
            lastUrl = url;
            return true;
        }

        /**
         * Last URL handed out or allowed to load; starts empty and is read when about:blank is
         * requested.
         */
        String lastUrl;

        private AppWebViewClient()
        {
            super();
            lastUrl = "";
        }

    }


    final class AppChromeClient extends WebChromeClient
    {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size, so a 5 MB estimate raises the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if(geolocationEnabled)
            {
                // With both location permissions already held, the origin is allowed at once and
                // nothing is parked.
                if(ContextCompat.checkSelfPermission(Html59595.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html59595.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Parked until the permission result or the rationale dialog answers it.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                // When the system says a rationale is due, a dialog explains first: OK requests
                // the permissions, while Cancel or dismissing the dialog denies the origin.
                if(ActivityCompat.shouldShowRequestPermissionRationale(Html59595.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html59595.this, "android.permission.ACCESS_COARSE_LOCATION"))
                {
                    String message = getString(R.string.location_permission_request);
                    android.content.DialogInterface.OnClickListener buttonListener = new android.content.DialogInterface.OnClickListener() {

												@Override
												public final void onClick(DialogInterface dialog, int which)
                        {
                            switch(which)
                            {
                            case DialogInterface.BUTTON_NEGATIVE: 
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html59595.this, LOCATION_PERMISSIONS, 1);
                                break;
                            }
                        }

                    }
;
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html59595.this);
                    builder.setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

												@Override
												public final void onCancel(DialogInterface dialog)
                        {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    }
).create().show();
                } else
                {
                    // The answer arrives in onRequestPermissionsResult under request code 1.
                    ActivityCompat.requestPermissions(Html59595.this, LOCATION_PERMISSIONS, 1);
                }
            } else
            {
                // With geolocation turned off, every origin is denied without being remembered.
                callback.invoke(origin, false, false);
            }
        }

        private AppChromeClient()
        {
            super();
        }

    }


}
