/*
 * Shows bundled HTML pages in a WebView inside an ad-supported activity. It loads a path from the
 * start intent, saved WebView state, or a default string resource. LinkWebViewClient decides for
 * each URL whether the WebView loads it or an external app is started, and keeps lastUrl so an
 * about:blank navigation can be re-dispatched or reloaded. It also tracks failedUrl, replacing a
 * failed page with about:blank and offering a retry dialog. ChromeWebClient keeps a pending
 * geolocation callback until onRequestPermissionsResult answers request code 1. Lifecycle methods
 * forward pause and resume to the WebView, toggle cookie syncing and save the WebView's state.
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

public class Html59599 extends AndromoActivity
{
    // Static variables:
    
    private static String[] LOCATION_PERMISSIONS =
    {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
    
    /**
     * Shared by every instance of this activity; shouldShowAds only asks it whether ads are
     * enabled, passing the key "none".
     */
    private static AdGate helper = new AdGate();
    
    // Classes:
    
    final class ChromeWebClient extends WebChromeClient
    {
        /**
         * Grants twice the estimated size without looking at currentQuota or totalQuota, so a page
         * estimating 5 MB is given a 10 MB quota.
         */
        @Override
        public final void onExceededDatabaseQuota( String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater )
        {
            quotaUpdater.updateQuota( estimatedSize * 2 );
        }
        
        /**
         * Answers a page's location request in one of four ways: deny when the feature is off,
         * grant when both permissions are held, request them directly, or show a rationale dialog
         * first. Every answer passes false for retain, so the WebView asks again next time.
         */
        @Override
        public final void onGeolocationPermissionsShowPrompt( final String origin, final GeolocationPermissions.Callback callback )
        {
            if ( !geolocationEnabled )
            {
                callback.invoke( origin, false, false );
                return;
            }
            
            // Summing works because PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the
            // total is 0 only when both fine and coarse location are granted.
            int permissionCheck;
            permissionCheck = ContextCompat.checkSelfPermission( Html59599.this, Manifest.permission.ACCESS_FINE_LOCATION );
            permissionCheck += ContextCompat.checkSelfPermission( Html59599.this, Manifest.permission.ACCESS_COARSE_LOCATION );
            
            if ( permissionCheck == PackageManager.PERMISSION_GRANTED )
            {
                callback.invoke( origin, true, false );
                return;
            }
            
            // Kept in fields because the answer arrives later, from the dialog listeners or from
            // onRequestPermissionsResult.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;
            
            // When no rationale is needed for either permission, the system dialog is shown at
            // once; request code 1 is the case onRequestPermissionsResult matches.
            if ( !ActivityCompat.shouldShowRequestPermissionRationale( Html59599.this, Manifest.permission.ACCESS_FINE_LOCATION ) &&
                 !ActivityCompat.shouldShowRequestPermissionRationale( Html59599.this, Manifest.permission.ACCESS_COARSE_LOCATION ) )
            {
                ActivityCompat.requestPermissions( Html59599.this, LOCATION_PERMISSIONS, 1 );
                return;
            }
            
            // Otherwise a rationale dialog is shown first, and only its OK button leads to the
            // permission request.
            String message = getString( R.string.location_permission_request );
            
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
            {
                public final void onClick( DialogInterface dialogInterface, int button )
                {
                    // OK starts the permission request, whose result comes back through
                    // onRequestPermissionsResult; Cancel denies the pending origin straight away.
                    switch ( button )
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions( Html59599.this, LOCATION_PERMISSIONS, 1 );
                            break;
                            
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingGeoCallback.invoke( pendingGeoOrigin, false, false );
                            break;
                    }
                }
            };
            
            // Dismissing the dialog by Back or an outside tap also denies, so the page still gets
            // an answer.
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel( DialogInterface dialogInterface )
                {
                    pendingGeoCallback.invoke( pendingGeoOrigin, false, false );
                }
            };
            
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( Html59599.this );
            dialogBuilder.setMessage( message )
                         .setPositiveButton( android.R.string.ok, onClickListener )
                         .setNegativeButton( android.R.string.cancel, onClickListener )
                         .setOnCancelListener( onCancelListener )
                         .create()
                         .show();
        }
    }
    
    final class LinkWebViewClient extends WebViewClient
    {
        /**
         * Last URL this client handled or let the WebView load; starts empty and is read when
         * about:blank is requested.
         */
        String lastUrl = "";
        
        // Routes the URL to an external app where its scheme calls for it; returns false to let the WebView load it
        private boolean handleUrlLoad ( WebView view, android.net.Uri uri )
        {
            // The checks run in a fixed order and the first match wins. Returning true keeps the
            // WebView from loading the URL; returning false lets it load.
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            
            // App links are tried before any scheme check. A failed open only shows a toast, and
            // true is still returned so the WebView does not load the link itself.
            if ( UriChecks.isAppLink( uri ) )
            {
                if ( ! IntentHelper.openAppLink( Html59599.this, uri ) )
                {
                    String errMessage = getString( R.string.failed_to_open_url, UriChecks.describe( uri ) );
                    Toast.makeText( getApplicationContext(), errMessage, Toast.LENGTH_SHORT ).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            
            // tel links open the dialer with ACTION_DIAL, which shows the number without placing
            // the call.
            if ( "tel".equals( scheme ) )
            {
                android.net.Uri data = IntentFactory.prepare( UriChecks.toDialUri( uri ), 5432 );
                startIntentWithFallback( Intent.ACTION_DIAL, data, R.string.dialer_not_available );
                return true;
            }
            
            // sms and smsto are handled here only when externalLinks is off; with it on, they fall
            // through to the externalLinks branch below.
            if ( ! externalLinks && ( "sms".equals( scheme ) || "smsto".equals( scheme ) ) )
            {
                android.net.Uri data = IntentFactory.prepare( uri, 5432 );
                openExternalUri( data, scheme );
                return true;
            }
            
            // mailto, geo, market and vnd.youtube each start ACTION_VIEW. startIntentWithFallback
            // shows the given message when no app can take the intent, and true is returned either
            // way.
            if ( "mailto".equals( scheme ) )
            {
                startIntentWithFallback( Intent.ACTION_VIEW, IntentFactory.prepare( uri, 5418 ), R.string.no_email_clients_configured );
                return true;
            }
            
            if ( "geo".equals( scheme ) )
            {
                startIntentWithFallback( Intent.ACTION_VIEW, IntentFactory.prepare( uri, 5418 ), R.string.no_app_found_to_open_map_location );
                return true;
            }
            
            if ( "market".equals( scheme ) )
            {
                android.net.Uri e_Uri = IntentFactory.prepare( uri, 5432 );
                startIntentWithFallback( Intent.ACTION_VIEW, e_Uri, R.string.no_app_found_to_open_market_link );
                return true;
            }
            
            if ( "vnd.youtube".equals( scheme ) )
            {
                startIntentWithFallback( Intent.ACTION_VIEW, IntentFactory.prepare( uri, 5383 ), R.string.no_app_found_to_open_url );
                return true;
            }
            
            // With externalLinks on, every remaining URL that UriChecks.isInternal does not accept
            // is handed to an outside app instead of the WebView.
            if ( externalLinks )
            {
                android.net.Uri e_Uri = null;
                String e_uriString = null;
                try
                {
                    // Check for links which should not be opened externally
                    if ( UriChecks.isInternal( uri ) )
                    {
                        lastUrl = uriString;
                        return false;
                    }
                    
                    // Any exception from the conversion or the open lands in the outer catch,
                    // except ActivityNotFoundException, which only shows a toast and still counts
                    // as handled.
                    e_Uri = IntentFactory.toExternalUri( uri );
                    e_uriString = e_Uri.toString();
                    
                    try
                    {
                        // Attempt to execute the URL in an external app.
                        IntentHelper.openUrl( view.getContext(), e_uriString );
                    }
                    catch ( ActivityNotFoundException exception )
                    {
                        Toast.makeText( getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT ).show();
                    }
                }
                catch ( Exception exception )
                {
                    // On failure the toast describes the original URL when it counts as internal.
                    // Otherwise it describes the converted URI when conversion got that far, else
                    // the original.
                    if ( UriChecks.isInternal( uri ) )
                    {
                        Toast.makeText( getApplicationContext(),
                                        getString( R.string.failed_to_open_url, UriChecks.shorten( UriChecks.describe( uri ) ) ),
                                        Toast.LENGTH_SHORT ).show();
                        
                        lastUrl = uriString;
                        return true;
                    }
                    else
                    {
                        String uriExceptionMessage;
                        if ( e_Uri != null )
                        {
                            uriExceptionMessage = getString( R.string.failed_to_open_url, UriChecks.describe( e_Uri ) );
                            lastUrl = e_uriString;
                        }
                        else
                        {
                            uriExceptionMessage = getString( R.string.failed_to_open_url, UriChecks.describe( uri ) );
                            lastUrl = uriString;
                        }
                        
                        Toast.makeText( getApplicationContext(), uriExceptionMessage, Toast.LENGTH_SHORT ).show();
                        return true;
                    }
                }
                // After a successful hand-off, the converted URL, not the original, is recorded.
                lastUrl = e_uriString;
                return true;
            }
            
            // The bundled asset webkit folder URL loads in the WebView without updating lastUrl.
            if ( "file:///android_asset/webkit/".equals( uriString ) )
            {
                return false;
            }
            else if ( "about:blank".equalsIgnoreCase( uriString ) )
            {
                // Re-dispatch or reload the last URL
                Uri referringUri = Uri.parse( lastUrl );
                // If the last URL used one of the schemes routed to apps above, or "andromo", it
                // is sent through handleUrlLoad again instead of being loaded. For example, after
                // a tel link lastUrl holds the dial URI, so about:blank sends it to the dialer
                // again.
                boolean handledScheme = false;
                if ( referringUri != null )
                {
                    String referrerScheme = referringUri.getScheme();
                    if ( "andromo".equals( referrerScheme ) || "tel".equals( referrerScheme ) || "mailto".equals( referrerScheme )
                         || "geo".equals( referrerScheme ) || "market".equals( referrerScheme ) || "vnd.youtube".equals( referrerScheme )
                         || "sms".equals( referrerScheme ) || "smsto".equals( referrerScheme ) )
                    {
                        handledScheme = true;
                    }
                }
                
                if ( handledScheme )
                {
                    handleUrlLoad( view, referringUri );
                }
                else
                {
                    view.loadUrl( lastUrl );
                }
                
                // True in both cases, so the WebView never shows the blank page for this request.
                return true;
            }
            
            // Allow all other URLs to open in the WebView by default
            lastUrl = uriString;
            return false;
        }
        
        /**
         * Records lastUrl before trying, so it is updated even when no app responds. On any
         * exception it shows a toast and returns false; handleUrlLoad ignores the result.
         */
        private boolean openExternalUri ( Uri uri, String scheme )
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = IntentHelper.createIntent( uri, scheme );
                startActivity( intent );
            }
            catch ( Exception ex )
            {
                Toast.makeText( getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT ).show();
                return false;
            }
            return true;
        }
        
        /**
         * Starts the intent and reports whether that worked; a fallbackErrorId of 0 suppresses the
         * toast. lastUrl is set first, so it holds the data URI even on failure.
         */
        private boolean startIntentWithFallback( String action, Uri data, int fallbackErrorId )
        {
            lastUrl = data.toString();
            try
            {
                Intent intent = new Intent( action, data );
                startActivity( intent );
                return true;
            }
            catch ( Exception ex )
            {
                if ( fallbackErrorId != 0 )
                {
                    Toast.makeText( getApplicationContext(), fallbackErrorId, Toast.LENGTH_SHORT ).show();
                }
                return false;
            }
        }
        
        /**
         * Acts only when the failing URL is the page last started, so errors for other URLs are
         * ignored. The page is replaced by about:blank, and the dialog appears only while the
         * activity is resumed and not finishing.
         */
        private void showConnectionError( final WebView view, final String url )
        {
            if ( failedUrl != null && failedUrl.equals( url ) )
            {
                view.loadUrl( "about:blank" );
                if ( resumed && !isFinishing() )
                {
                    DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener()
                    {
                        public final void onClick( DialogInterface dialogInterface, int i )
                        {
                            // Retry loads failedUrl. It still holds the failed page, because
                            // onPageStarted does not overwrite it for about:blank.
                            if ( failedUrl != null )
                            {
                                view.loadUrl( failedUrl );
                            }
                        }
                    };
                    
                    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
                    {
                        public final void onClick( DialogInterface dialogInterface, int i )
                        {
                            dialogInterface.dismiss();
                        }
                    };
                    
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( Html59599.this );
                    dialogBuilder.setTitle( "No Internet connection" );
                    dialogBuilder.setMessage( "Please check your connection and try again." );
                    dialogBuilder.setPositiveButton( "Retry", retryListener );
                    dialogBuilder.setNegativeButton( "Cancel", cancelListener );
                    dialogBuilder.create().show();
                }
            }
        }
        
        /**
         * Empty on purpose: resource loads need no handling here.
         */
        @Override
        public final void onLoadResource( WebView view, String url )
        {
        }
        
        /**
         * Ends the loading state and the refresh spinner, and pushes cookies to storage. Reaching
         * about:blank clears the back/forward list, so Back cannot return to the placeholder or
         * the pages before it.
         */
        @Override
        public final void onPageFinished( WebView view, String url )
        {
            loading = false;
            if ( refreshItem != null )
            {
                MenuItemCompat.collapseActionView( refreshItem );
            }
            CookieSyncManager.getInstance().sync();
            
            if ( url.equals( "about:blank" ) )
            {
                view.clearHistory();
            }
        }
        
        /**
         * Every page except about:blank becomes failedUrl, which the error dialog, Retry and the
         * refresh item reload.
         */
        @Override
        public final void onPageStarted( WebView view, String url, Bitmap favicon )
        {
            // Determine a URL to reload if network connectivity has been lost
            if ( !url.equals( "about:blank" ) )
            {
                failedUrl = url;
            }
            
            loading = true;
            startRefreshAnimation();
        }
        
        /**
         * The older error callback receives the failing URL directly and goes through the same
         * dialog path.
         */
        @Override
        public final void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
        {
            showConnectionError( view, failingUrl );
        }
        
        /**
         * The request-based callback converts the request URL to a string before the failedUrl
         * match.
         */
        @TargetApi( 24 )
        @Override
        public final void onReceivedError( WebView view, WebResourceRequest request, WebResourceError error )
        {
            int errorCode = error.getErrorCode();
            
            showConnectionError( view, request.getUrl().toString() );
        }
        
        /**
         * Destroys the WebView and clears the field, so methods that check webView for null skip
         * it afterwards. Returning true tells the system the crash was handled, so the app process
         * is not killed.
         */
        @Override
        public final boolean onRenderProcessGone( WebView view, RenderProcessGoneDetail detail )
        {
            // The render process crashed. Safely clean up the WebView instance.
            if ( webView != null )
            {
                // Destroy the WebView instance
                webView.destroy();
                
                // Make sure the reference is cleared
                webView = null;
            }
            
            // Report the crash as handled
            return true;
        }
        
        /**
         * Passes every request to the default handler, so the WebView fetches resources normally.
         */
        @Override
        public final WebResourceResponse shouldInterceptRequest( WebView view, String url )
        {
            return super.shouldInterceptRequest( view, url );
        }
        
        /**
         * Newer request-based path; it gives the request URI to the same handleUrlLoad as the
         * string overload.
         */
        @TargetApi( 24 )
        @Override
        public final boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request )
        {
            return handleUrlLoad( view, request.getUrl() );
        }
        
        /**
         * A null or empty URL is swallowed: it is stored in lastUrl and the WebView loads nothing.
         */
        @Override
        public final boolean shouldOverrideUrlLoading( WebView view, String url )
        {
            if ( url == null || url.equals( "" ) )
            {
                lastUrl = url;
                return true;
            }
            return handleUrlLoad( view, android.net.Uri.parse( url ) );
        }
    }
    
    // Class variables:
    
    WebView webView;
    int navigationIndex = -1;
    /**
     * Set in onCreateOptionsMenu and null until then, which is why the spinner helpers check it.
     */
    MenuItem refreshItem;
    
    // Class variables:
    
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    private int pendingRequest = -1;
    
    /**
     * Last non-blank page started; compared in showConnectionError and reloaded by Retry and the
     * refresh item.
     */
    private String failedUrl;
    /**
     * True between onResume and onPause; the connection dialog is only shown while it is set.
     */
    private boolean resumed;
    
    // Activity configuration:
    
    private boolean externalLinks = false;
    /**
     * When false, location prompts are denied without asking and the WebView geolocation setting
     * is left at its default.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for built-in zoom, zoom support, overview mode and wide viewport in onCreate.
     */
    private boolean zoomEnabled = true;
    
    // State:
    
    private boolean loading = false;
    
    // Methods:
    
    private void invokeWebViewMethod ( String methodName )
    {
        // Calls the WebView lifecycle method via reflection
        if ( webView != null )
        {
            // The lifecycle method is looked up by name at run time. If it is missing or fails,
            // the exception is swallowed and the call does nothing.
            try
            {
                WebView.class.getMethod( methodName ).invoke( webView );
            }
            catch ( NoSuchMethodException | IllegalAccessException | InvocationTargetException ex )
            {
                // Ignore exceptions
            }
        }
    }

    /**
     * The class list comes from a string-array resource, not from code.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }
    
    @Override
    protected final String getActivityType()
    {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString( R.string.Html59599_activity_title );
    }

    /**
     * Ads show only when the shared AdGate reports them enabled for this activity.
     */
    @Override
    protected final boolean shouldShowAds()
    {
        return helper.isEnabled( this, "none" );
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView( R.layout.webview_main );
    }

    /**
     * Loads the base class ads, then the content banner into contentAdLayout; onCreate ends with
     * the same banner call.
     */
    @Override
    public final void loadAds()
    {
        super.loadAds();

        AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ), AdUnits.CONTENT );
    }

    /**
     * Expanding the refresh item's action view serves as the loading spinner; onPageFinished
     * collapses it.
     */
    protected final void startRefreshAnimation()
    {
        if ( refreshItem != null )
        {
            MenuItemCompat.expandActionView( refreshItem );
        }
    }

    /**
     * Only delegates; WebView back navigation is handled in onKeyDown.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Both clients are attached before any URL is loaded, so the first navigation already passes
     * through the link and geolocation handling.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate ( savedInstanceState );

        setActivityTitle( R.string.Html59599_activity_title );
        
        // Must run before any CookieSyncManager.getInstance call in onPageFinished, onPause or
        // onResume, since getInstance throws if no instance was created.
        CookieSyncManager.createInstance( this );
        
        webView = (WebView) findViewById( R.id.webView1 );
        webView.setWebChromeClient( new ChromeWebClient() );
        
        // WebView geolocation is turned on only with the flag; otherwise ChromeWebClient denies
        // prompts anyway.
        if ( geolocationEnabled )
        {
            webView.getSettings().setGeolocationEnabled( true );
        }
        
        webView.setWebViewClient( new LinkWebViewClient() );
        
        // Enable features
        webView.getSettings().setJavaScriptEnabled( true );
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically( true );
        webView.getSettings().setLightTouchEnabled( true );
        
        webView.getSettings().setDatabaseEnabled( true );
        // Web databases are kept under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath( "/data/data/" + getPackageName() + "/databases/" );
        webView.getSettings().setDomStorageEnabled( true );
        
        CookieManager.getInstance().setAcceptCookie( true );
        CookieManager.getInstance().setAcceptFileSchemeCookies( true );
        
        // Mixed-content mode and third-party cookies need Lollipop or later.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            webView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
            CookieManager.getInstance().setAcceptThirdPartyCookies( webView, true );
        }
        
        // Plugin state is set only above API level 7.
        if ( Build.VERSION.SDK_INT > 7 )
        {
            webView.getSettings().setPluginState( WebSettings.PluginState.ON );
        }
        
        // Zoom is driven by zoomEnabled, with the on-screen zoom buttons always hidden.
        webView.getSettings().setBuiltInZoomControls( zoomEnabled );
        webView.getSettings().setDisplayZoomControls( false );
        webView.getSettings().setSupportZoom( zoomEnabled );
        
        webView.getSettings().setLoadWithOverviewMode( zoomEnabled );
        webView.getSettings().setUseWideViewPort( zoomEnabled );
        
        // Downloads are offered to an app that can view the URL with its MIME type. If none
        // exists, the plain URL is opened with IntentHelper.
        webView.setDownloadListener( new DownloadListener()
        {
            public final void onDownloadStart( String url, String userAgent, String contentDisposition, String mimetype, long contentLength )
            {
                Intent intent = new Intent( Intent.ACTION_VIEW );
                intent.setDataAndType( Uri.parse( url ), mimetype );
                try
                {
                    startActivity( intent );
                }
                catch ( ActivityNotFoundException exception )
                {
                    IntentHelper.openUrl( webView.getContext(), url );
                }
            }
        } );
        
        String url = "";
        Intent startIntent = getIntent();
        if ( startIntent != null )
        {
            url = startIntent.getStringExtra( "com.solsarix.bible.luther.NAVIGATION_PAGE" );
        }
        if ( url != null && ! url.equals( "" ) )
        {
            url = "file:///android_asset/Html59599" + url;
            webView.loadUrl( url );
        }
        else if ( savedInstanceState != null )
        {
            webView.restoreState( savedInstanceState );
        }
        else
        {
            webView.loadUrl( getString( R.string.Html59599_webview_content ) );
        }
        
        AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ), AdUnits.CONTENT );
    }
    
    /**
     * The menu can be created after a load has begun, so the spinner is started here when loading
     * is still true.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        getMenuInflater().inflate( R.menu.webview_options_menu, menu );
        
        refreshItem = menu.findItem( R.id.refresh );
        
        if ( loading )
        {
            startRefreshAnimation();
        }
        
        return super.onCreateOptionsMenu( menu );
    }

    /**
     * The WebView is destroyed before the activity's own teardown, and the field is cleared so
     * later null checks skip it.
     */
    @Override
    public void onDestroy()
    {
        if ( webView != null )
        {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Back first walks the WebView's history and reaches the activity only when there is nothing
     * to go back to.
     */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        if ( keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack() )
        {
            webView.goBack();
            return true;
        }

        return super.onKeyDown( keyCode, event );
    }
    
    /**
     * Refresh reloads failedUrl when set, because after an error the WebView shows about:blank and
     * a plain reload would only reload the blank page.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
            case R.id.refresh:
                if ( webView != null )
                {
                    if ( failedUrl != null )
                    {
                        webView.loadUrl( failedUrl );
                    }
                    else
                    {
                        webView.reload();
                    }
                }
                return true;
            
            default:
                break;
        }
        return super.onOptionsItemSelected( item );
    }

    /**
     * Forwards pause to the WebView, stops cookie syncing and clears resumed, so no connection
     * dialog is shown while paused.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        invokeWebViewMethod( "onPause" );
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }
    
    /**
     * Request code 1 answers the pending geolocation callback once and then clears it. An empty
     * grantResults array, as when the request is interrupted, counts as denied. Other codes, or
     * code 1 with nothing pending, go to the base class.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        switch ( requestCode )
        {
            case 1:
                if ( pendingGeoCallback != null && pendingGeoOrigin != null )
                {
                    // Granted only if every requested permission was granted
                    boolean granted = grantResults.length > 0;
                    for ( int permission : grantResults )
                    {
                        if ( permission != PackageManager.PERMISSION_GRANTED )
                        {
                            granted = false;
                            break;
                        }
                    }
                    pendingGeoCallback.invoke( pendingGeoOrigin, granted, false );
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    return;
                }
                break;
        }
        
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
    }

    /**
     * Mirrors onPause: resumes the WebView, restarts cookie syncing and sets resumed.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        invokeWebViewMethod( "onResume" );
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    /**
     * Saves the WebView's back/forward state into the bundle; onCreate restores it only when no
     * page extra was passed.
     */
    @Override
    public void onSaveInstanceState ( Bundle savedInstanceState )
    {
        super.onSaveInstanceState( savedInstanceState );
        if ( webView != null )
        {
            webView.saveState( savedInstanceState );
        }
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
}
