/*
 * Hosts one web view that shows bundled or remote HTML pages, with cookies, DOM storage, zoom,
 * downloads and optional geolocation set up in onCreate. Lifecycle callbacks pause and resume the
 * web view and cookie syncing, and save or restore its history. UrlWebViewClient keeps currentUrl
 * and the pageLoading flag up to date, which the refresh menu item and the offline dialog both
 * read. URLs the page navigates to pass through handleUrlOverride, which either lets the web view
 * load them or hands them to another app. GeoChromeClient and onRequestPermissionsResult share a
 * pending callback and origin, so a geolocation prompt can be answered after the runtime
 * permission request returns.
 */
package com.solsarix.bible.luther;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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

/**
 * Displays HTML content in a web view component.
 */
public class Html59551 extends AndromoActivity  {
   int pendingIndex = -1;
   private int savedIndex = -1;
   /**
    * When true, handleUrlOverride keeps SMS links out of their own branch and sends non-internal
    * URIs through the external-URI conversion. Otherwise they fall through to the default rules.
    */
   private boolean inlineExternalLinks = false;
   /**
    * Gates both the WebView geolocation setting in onCreate and every answer GeoChromeClient
    * gives. When false, every origin is denied without asking for any permission.
    */
   private boolean geolocationEnabled = false;

   /**
    * Both location permissions are requested together with request code 1. That code is what
    * onRequestPermissionsResult matches.
    */
   private static String [] locationPermissions = new String[] {
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
   };

   /**
    * Static, so one ad gate is shared by every instance of this activity.
    */
   private static AndromoActivity.AdGate adController = new AndromoActivity.AdGate();

   /**
    * Last page URL other than about:blank that started loading. Refresh and the Retry button load
    * it again, and showErrorDialog only reacts to errors for this URL.
    */
   private String currentUrl;
   private boolean pageLoading = false;
   /**
    * True between onResume and onPause. The offline dialog is only shown while this is set.
    */
   private boolean resumed;
   /**
    * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
    */
   private boolean zoomEnabled = true;

   MenuItem refreshItem;
   WebView webView;

   /**
    * Invokes the specified method on the current web view, resolving it from WebView base class.
    * A missing or failing method is ignored.
    */
   private void invokeWebViewMethod(String name) {
      // getMethod looks only at public methods, including inherited ones. If the name cannot be
      // found or the call throws, nothing happens, and the activity lifecycle carries on.
      if (webView != null) {
         try {
            Method m = WebView.class.getMethod(name);
            m.invoke(webView);
         } catch (NoSuchMethodException e) {
         } catch (IllegalAccessException e) {
         } catch (InvocationTargetException e) {
         }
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
      return getString(R.string.Html59551_activity_title);
   }

   @Override
   protected final boolean shouldShowAds() {
      return adController.isEnabled(this, "none");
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

   protected final void updateRefreshState() {
      // The menu may not exist yet when a page starts. In that case onCreateOptionsMenu calls this
      // again once refreshItem has been set.
      if (refreshItem != null) {
         // Expands the refresh item's action view while a page loads. onPageFinished collapses it
         // again.
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setActivityTitle(R.string.Html59551_activity_title);

      // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
      // onPageFinished.
      CookieSyncManager.createInstance(this);

      webView = (WebView) findViewById(R.id.webView1);
      webView.setWebChromeClient(new GeoChromeClient());
      if (geolocationEnabled) {
         webView.getSettings().setGeolocationEnabled(true);
      }
      webView.setWebViewClient(new UrlWebViewClient());
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      webView.getSettings().setLightTouchEnabled(true);

      webView.getSettings().setDatabaseEnabled(true);
      // Databases are kept under the app's own data directory for this package.
      webView.getSettings().setDatabasePath( "/data/data/" + getPackageName() + "/databases/" );

      // Javascript window.localStorage API
      webView.getSettings().setDomStorageEnabled(true);

      CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.setAcceptCookie(true);
      CookieManager.setAcceptFileSchemeCookies(true);
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         // From Lollipop on, mixed HTTP/HTTPS content is allowed in compatibility mode and
         // third-party cookies are accepted for this view.
         webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
      }

      // Allow browser plugins
      if (android.os.Build.VERSION.SDK_INT > 7) {
         webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      webView.getSettings().setBuiltInZoomControls(zoomEnabled);
      webView.getSettings().setDisplayZoomControls(false);
      webView.getSettings().setSupportZoom(zoomEnabled);
      webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
      webView.getSettings().setUseWideViewPort(zoomEnabled);

      // Download support
      webView.setDownloadListener(new DownloadListener() {
         @Override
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

      String navigationPage = "";
      Intent intent = getIntent();
      if (intent != null) {
         navigationPage = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
      }
      // With no navigation page, a recreated activity restores its saved web view state. A fresh
      // start loads the URL held in the content string resource.
      if (navigationPage == null || navigationPage.equals("")) {
         if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
         } else {
            String webViewContent = getString(R.string.Html59551_webview_content);
            webView.loadUrl(webViewContent);
         }
      } else {
         webView.loadUrl("file:///android_asset/Html59551" + navigationPage);
      }

      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.webview_options_menu, menu);
      refreshItem = menu.findItem(R.id.refresh);
      if (pageLoading) {
         updateRefreshState();
      }
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public void onDestroy() {
      // The view is set to null after destroy, so the null checks in the other callbacks skip it
      // from then on.
      if (webView != null) {
         webView.destroy();
         webView = null;
      }
      super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back first walks the web view's history. It only reaches the default handling once there
      // is no earlier page.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
         webView.goBack();
         return true;
      }
      return super.onKeyDown(keyCode, event);
   }

   /**
    * Handle option selection (e.g. action bar).
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case R.id.refresh:
            if (webView != null) {
               // Prefers currentUrl over reload(). After a load error the view shows about:blank,
               // and reload() would only reload that blank page.
               if (currentUrl != null) {
                  webView.loadUrl(currentUrl);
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
      invokeWebViewMethod("onPause");
      CookieSyncManager.getInstance().stopSync();
      // Clearing this stops showErrorDialog from building a dialog while the activity is in the
      // background.
      resumed = false;
   }

   /**
    * Set when a geolocation prompt has to wait for a runtime permission request. They stay in
    * place until onRequestPermissionsResult answers and clears them.
    */
   private GeolocationPermissions.Callback pendingGeoCallback = null;
   private String pendingGeoOrigin = null;

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1:
            if (pendingGeoCallback != null && pendingGeoOrigin != null) {
               // Allow only if every requested location permission is granted.
               boolean allow = false;
               // An empty result array, as returned when the request is interrupted, leaves allow
               // false. For example, {GRANTED, DENIED} also gives false, because both permissions
               // must be granted.
               if (grantResults.length > 0) {
                  allow = true;
                  for (int grantResult : grantResults) {
                     if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                     }
                  }
               }
               // The last argument false means WebView does not remember the decision, so the page
               // is asked again next time.
               pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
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
      invokeWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();
      resumed = true;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (webView != null) {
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

   final class GeoChromeClient extends WebChromeClient {
      @Override
      public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // Grants twice the size the page asked for. For example, an estimated 5 MB becomes a 10
         // MB quota.
         quotaUpdater.updateQuota(estimatedSize * 2);
      }

      /**
       * Checks permission to access GPS, if this option is enabled in the activity.
       */
      @Override
      public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
         if (geolocationEnabled) {
            // If both permissions are already granted, the origin is allowed at once and no
            // request is made.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html59551.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && android.support.v4.content.ContextCompat.checkSelfPermission(Html59551.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
               callback.invoke(origin, true, false);
               return;
            }
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;
            // When the system says a rationale should be shown, a dialog explains the request
            // first. OK starts the permission request, while Cancel or dismissing the dialog
            // denies the origin.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html59551.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html59551.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
               String message = getString(R.string.location_permission_request);
               DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(Html59551.this, locationPermissions, 1);
                           break;
                        case Dialog.BUTTON_NEGATIVE:
                           pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                           break;
                     }
                  }
               };
               DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                  public void onCancel(DialogInterface dialog) {
                     pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                  }
               };
               android.support.v7.app.AlertDialog.Builder a = new android.support.v7.app.AlertDialog.Builder(Html59551.this);
               a.setMessage(message)
                   .setPositiveButton(android.R.string.ok, listener)
                   .setNegativeButton(android.R.string.cancel, listener)
                   .setOnCancelListener(cancelListener)
                   .create().show();
            } else {
               // No rationale is needed, so the system permission dialog is shown directly. Its
               // answer arrives in onRequestPermissionsResult with code 1.
               ActivityCompat.requestPermissions(Html59551.this, locationPermissions, 1);
            }
         } else {
            callback.invoke(origin, false, false);
         }
      }
   }

   final class UrlWebViewClient extends WebViewClient {
      /**
       * Last URL this client routed, either loaded or handed to another app. handleUrlOverride
       * replays it when the page navigates to about:blank.
       */
      String lastUrl = "";

      private void showErrorDialog(final WebView view, String url) {
         // Errors for sub-resources or other URLs are ignored. Only a failure of the current page
         // swaps in about:blank and offers a retry.
         if (currentUrl != null && currentUrl.equals(url)) {
            // onPageStarted does not record about:blank, so currentUrl still holds the failed URL
            // for Retry and refresh.
            view.loadUrl("about:blank");
            // Only display the dialog while the activity is in the foreground.
            if (resumed && !Html59551.this.isFinishing()) {
               android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html59551.this);
               builder.setTitle("No Internet connection");
               builder.setMessage("Please check your connection and try again.");
               builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     if (currentUrl != null) {
                        view.loadUrl(currentUrl);
                     }
                  }
               });
               builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                     dialog.dismiss();
                  }
               });
               builder.create().show();
            }
         }
      }

      /**
       * Starts an intent with the given action and URI; shows messageId if that fails and it is not 0.
       *
       * @return True if intent started successfully.
       */
      private boolean startIntentForUri(String action, Uri uri, int messageId) {
         // Recorded before trying, so the about:blank branch of handleUrlOverride can replay it
         // even if the launch fails.
         lastUrl = uri.toString();
         try {
            Intent i = new Intent(action, uri);
            startActivity(i);
            return true;
         } catch (Exception e) {
            if (messageId != 0) {
               Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
            }
            return false;
         }
      }

      /**
       * Starts the intent built for the URI and its scheme.
       *
       * @param scheme  URI scheme.
       * @return True if intent started successfully.
       */
      private boolean launchExternalIntent(Uri uri, String scheme) {
         lastUrl = uri.toString();
         try {
            Intent external = IntentHelper.createIntent(uri, scheme);
            startActivity(external);
            return true;
         } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
         }
      }

      @Override
      public void onLoadResource(WebView view, String url) {
      }

      @Override
      public void onPageFinished(WebView view, String url) {
         pageLoading = false;
         if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
         }
         CookieSyncManager.getInstance().sync();
         // Clearing history once the blank error page has loaded keeps Back from stepping onto
         // pages from before the error.
         if (url.equals("about:blank")) {
            view.clearHistory();
         }
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
         if (!url.equals("about:blank")) {
            currentUrl = url;
         }
         pageLoading = true;
         updateRefreshState();
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String url) {
         showErrorDialog(view, url);
      }

      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
         // The error code is read but not used. Every error goes through the same URL check.
         error.getErrorCode();
         showErrorDialog(view, request.getUrl().toString());
      }

      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
         // Returning true reports the renderer loss as handled, so the app is not killed. The dead
         // view is destroyed and set to null so later callbacks skip it.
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

      /**
       * Decides whether the web view loads the URI itself or hands it to another app.
       *
       * @return True if the web view must not load the URI.
       */
      private boolean handleUrlOverride(WebView view, Uri uri) {
         // The checks run in order, and the first match wins. App links, tel, SMS (unless inline
         // handling is on), mailto, geo, market and vnd.youtube are all handed to other apps and
         // return true. For example, "tel:123" opens the dialer and the web view loads nothing.
         String scheme = uri.getScheme();
         String url = uri.toString();
         if (UriChecks.isAppLink(uri)) {
            if (!IntentHelper.openAppLink(Html59551.this, uri)) {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
            }
            lastUrl = uri.toString();
            return true;
         } else if ("tel".equals(scheme)) {
            startIntentForUri(Intent.ACTION_DIAL, IntentFactory.prepare(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
            return true;
         } else if (!inlineExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            launchExternalIntent(IntentFactory.prepare(uri, 5432), scheme);
            return true;
         } else if ("mailto".equals(scheme)) {
            startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
            return true;
         } else if ("geo".equals(scheme)) {
            startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
            return true;
         } else if ("market".equals(scheme)) {
            startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
            return true;
         } else if ("vnd.youtube".equals(scheme)) {
            startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
            return true;
         } else if (inlineExternalLinks) {
            String intentUri = null;
            Uri intentWebUri = null;
            try {
               if (UriChecks.isInternal(uri)) {
                  // Allow load
                  lastUrl = url;
                  return false;
               }

               // Convert the URI to an intent URI and hand it to another app.
               intentWebUri = IntentFactory.toExternalUri(uri);
               intentUri = intentWebUri.toString();
               try {
                  IntentHelper.openUrl(view.getContext(), intentUri);
               } catch (ActivityNotFoundException e) {
                  Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               }
               lastUrl = intentUri;
               return true;
            } catch (Exception e) {
               if (UriChecks.isInternal(uri)) {
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.describe(uri))), Toast.LENGTH_SHORT).show();
               } else {
                  if (intentWebUri != null) {
                     Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(intentWebUri)), Toast.LENGTH_SHORT).show();
                     lastUrl = intentUri;
                     return true;
                  } else {
                     Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
                  }
               }
               lastUrl = url;
               return true;
            }
         } else if ("file:///android_asset/webkit/".equals(url)) {
            return false;
         } else if ("about:blank".equalsIgnoreCase(url)) {
            Uri lastUri = Uri.parse(lastUrl);
            boolean externalIntent = false;
            if (lastUri != null) {
               scheme = lastUri.getScheme();
               if ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme)
                   || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
                  externalIntent = true;
               }
            }
            // Hand an external last URI to its app again instead of reloading it.
            if (externalIntent) {
               // Recursion ends here: lastUri has one of the listed external schemes, so it
               // matches an earlier branch instead of about:blank.
               handleUrlOverride(view, lastUri);
               return true;
            }
            view.loadUrl(lastUrl);
            return true;
         }
         // Default: the web view loads the URL itself, and it becomes the URL to replay.
         lastUrl = url;
         return false;
      }

      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         // Used on API level 24 and later. Both overloads share handleUrlOverride, so they follow
         // the same rules.
         Uri uri = request.getUrl();
         return handleUrlOverride(view, uri);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String href) {
         // A null or empty link is blocked and stored as lastUrl as it is.
         if (href == null || href.equals("")) {
            lastUrl = href;
            return true;
         }

         Uri uri = Uri.parse(href);
         return handleUrlOverride(view, uri);
      }

   }
}
