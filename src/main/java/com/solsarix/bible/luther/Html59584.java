/*
 * Shows web content in a WebView, sends special link schemes to other apps, and handles offline
 * errors, location permission prompts, refresh and back navigation. onCreate sets up the WebView
 * with AppWebChromeClient and AppWebViewClient, then loads a page from an intent extra, from saved
 * state or from a string resource. AppWebViewClient.handleUrl decides for each navigation it
 * receives whether the WebView loads it (false) or the app consumes it (true), and records lastUrl
 * so that a later about:blank can replay it. pageUrl is written in onPageStarted and read by the
 * Retry dialog and the refresh item. geoCallback and geoOrigin carry a pending location prompt
 * across a permission request with code 1 to onRequestPermissionsResult.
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

import java.lang.reflect.InvocationTargetException;

public class Html59584 extends AndromoActivity {

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(com.solsarix.bible.luther.R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityType() { return "HTML Archive"; }

  @Override
  protected final String getActivityTitle() { return getString(com.solsarix.bible.luther.R.string.Html59584_activity_title); }

  @Override
  protected final boolean shouldShowAds() {
    return appChecker.isEnabled(this, "none");
  }

  @Override
  protected final void setContentLayout() {
    setContentView(com.solsarix.bible.luther.R.layout.webview_main);
  }

  @Override
  public final void loadAds() {
    super.loadAds();
    AdManager.loadBanner(this, (LinearLayout)findViewById(com.solsarix.bible.luther.R.id.contentAdLayout), AdUnits.CONTENT);
  }

  WebView webView;
  private String pageUrl;

  final class AppWebChromeClient extends WebChromeClient {
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the page's estimated size and ignores the current and total quotas; for
      // example, an estimate of 5 MB yields a 10 MB quota.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      // geolocationEnabled starts false, and while it stays false every origin is refused without
      // any prompt.
      if (geolocationEnabled) {
        // Both fine and coarse location must already be granted to allow the origin at once;
        // retain is false, so the WebView asks again next time.
        if (ContextCompat.checkSelfPermission(Html59584.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(Html59584.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
          callback.invoke(origin, true, false);
        } else {
          // Kept so that the dialog listeners and onRequestPermissionsResult can answer the prompt
          // later; a newer prompt overwrites these fields.
          geoCallback = callback;
          geoOrigin = origin;

          // The explanation dialog appears only when the system reports that a rationale should be
          // shown. OK requests the permissions, while Cancel or dismissing the dialog refuses the
          // origin.
          if (ActivityCompat.shouldShowRequestPermissionRationale(Html59584.this, "android.permission.ACCESS_FINE_LOCATION") ||
              ActivityCompat.shouldShowRequestPermissionRationale(Html59584.this, "android.permission.ACCESS_COARSE_LOCATION")) {
            String permissionRequest = getString(com.solsarix.bible.luther.R.string.location_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                  geoCallback.invoke(geoOrigin, false, false);
                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                  // Request code 1 must match the check in onRequestPermissionsResult, which
                  // delivers the final answer to geoCallback.
                  ActivityCompat.requestPermissions(Html59584.this, locationPermissions, 1);
                }
              }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                geoCallback.invoke(geoOrigin, false, false);
              }
            };

            new AlertDialog.Builder(Html59584.this).setMessage(permissionRequest).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
          } else {
            ActivityCompat.requestPermissions(Html59584.this, locationPermissions, 1);
          }
        }
      } else {
        callback.invoke(origin, false, false);
      }
    }
  }

  // Reloads the last started page into the WebView that reported the error.
  final class ReloadClient implements DialogInterface.OnClickListener {
    private final WebView view;

    ReloadClient(WebView view) {
      this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      // pageUrl is read when the button is clicked, not when this listener is built, so Retry
      // loads the most recently started page; onPageStarted never stores about:blank here.
      if (pageUrl != null) {
        view.loadUrl(pageUrl);
      }
    }
  }

  final class AppWebViewClient extends WebViewClient {
    /**
     * The last URL that handleUrl accepted or routed elsewhere; the about:blank branch of
     * handleUrl replays it.
     */
    String lastUrl = "";

    /**
     * The checks run in order: app links, then the fixed schemes, then the openExternally branch,
     * then the asset URL, then about:blank. Anything else falls through to a normal WebView load.
     */
    private boolean handleUrl(WebView view, Uri webUri) {
      String scheme = webUri.getScheme();

      String useUrl = webUri.toString();


      // App links are checked before any scheme test. A failed open shows a toast, but the link is
      // still consumed and recorded.
      if (UriChecks.isAppLink(webUri)) {
        if (!IntentHelper.openAppLink(Html59584.this, webUri)) {
          Toast.makeText(getApplicationContext(), getString(com.solsarix.bible.luther.R.string.failed_to_open_url, UriChecks.describe(webUri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = webUri.toString();
        return true;
      }
      if ("tel".equals(scheme)) {

        // The tel URI is converted to a dial URI and opened with ACTION_DIAL, which only fills in
        // the dialer and needs no call permission.
        Uri callUri = IntentFactory.prepare(UriChecks.toDialUri(webUri), 5432);

        launchIntent(Intent.ACTION_DIAL, callUri, com.solsarix.bible.luther.R.string.dialer_not_available);

        return true;
      } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        launchUri(IntentFactory.prepare(webUri, 5432), scheme);
        return true;
      } else if ("mailto".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(webUri, 5418), com.solsarix.bible.luther.R.string.no_email_clients_configured);
        return true;
      } else if ("geo".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(webUri, 5418), com.solsarix.bible.luther.R.string.no_app_found_to_open_map_location);
        return true;
      } else if ("market".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(webUri, 5432), com.solsarix.bible.luther.R.string.no_app_found_to_open_market_link);
        return true;
      } else if ("vnd.youtube".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(webUri, 5383), com.solsarix.bible.luther.R.string.no_app_found_to_open_url);
        return true;
      }

      // In this mode internal URIs still load in the WebView, and every other outcome returns
      // true, so the WebView never loads an external URI itself.
      if (openExternally) {
        Uri intentUri = null;
        try {
          if (UriChecks.isInternal(webUri)) {
            lastUrl = useUrl;
            return false;
          }
          intentUri = IntentFactory.toExternalUri(webUri);
          useUrl = intentUri.toString();
          try {
            IntentHelper.openUrl(view.getContext(), useUrl);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), com.solsarix.bible.luther.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = useUrl;
          return true;
        } catch (Exception ignored) { }

        if (UriChecks.isInternal(webUri)) {
          Toast.makeText(getApplicationContext(), getString(com.solsarix.bible.luther.R.string.failed_to_open_url, UriChecks.shorten(UriChecks.describe(webUri))), Toast.LENGTH_SHORT).show();
        } else if (intentUri != null) {
          Toast.makeText(getApplicationContext(), getString(com.solsarix.bible.luther.R.string.failed_to_open_url, UriChecks.describe(intentUri)), Toast.LENGTH_SHORT).show();
          lastUrl = useUrl;
          return true;
        } else {
          Toast.makeText(getApplicationContext(), getString(com.solsarix.bible.luther.R.string.failed_to_open_url, UriChecks.describe(webUri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = useUrl;
        return true;
      } else if ("file:///android_asset/webkit/".equals(useUrl)) {
        return false;
      } else if ("about:blank".equalsIgnoreCase(useUrl)) {
        // Re-handle the previous URL if it was routed to an external app, otherwise load it again.
        Uri uri = Uri.parse(lastUrl);
        String lastScheme = uri != null ? uri.getScheme() : null;
        // Unlike the other schemes in this list, "andromo" has no branch of its own above. Passing
        // the URI back into handleUrl runs it through the whole decision chain again.
        if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
          // The recursive result is discarded; the true at the end cancels loading of the
          // about:blank page itself.
          handleUrl(view, uri);
        } else {
          view.loadUrl(lastUrl);
        }
      } else {
        lastUrl = useUrl;
        return false;
      }

      return true;
    }

    private void showOfflineDialog(WebView view, String failingUrl) {
      // Only failures of the last started page trigger the dialog, so failing subresources with
      // other URLs are ignored. Loading about:blank replaces the error page, and onPageFinished
      // then clears history for it.
      if (pageUrl != null && pageUrl.equals(failingUrl)) {
        view.loadUrl("about:blank");

        // The dialog is built only while the activity is resumed and not finishing, because
        // showing one on a window that is going away can throw.
        if (resumed) {
          if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Html59584.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new ReloadClient(view));
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            });
            builder.create()
                .show();
          }
        }
      }
    }

    /**
     * lastUrl is set before the launch, so an about:blank replay relaunches the same target. If
     * startActivity throws, the method returns false and shows errorId, unless errorId is 0.
     */
    private boolean launchIntent(String action, Uri uri, int errorId) {
      lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        if (errorId != 0) {
          Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }

    /**
     * Works like launchIntent, but IntentHelper builds the intent for the scheme, and every
     * failure shows the generic no-app toast.
     */
    private boolean launchUri(Uri uri, String scheme) {
      lastUrl = uri.toString();
      try {
        Intent intent = IntentHelper.createIntent(uri, scheme);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), com.solsarix.bible.luther.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return false;
    }

    @Override
    public final void onLoadResource(WebView view, String url) {
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
      // Ends the loading state set by onPageStarted and collapses the refresh action view that
      // served as a progress indicator.
      loading = false;

      if (refreshItem != null) {
        MenuItemCompat.collapseActionView(refreshItem);
      }

      CookieSyncManager.getInstance().sync();

      // Clearing history after the blank placeholder keeps the back key in onKeyDown from stepping
      // into it; earlier entries are dropped too.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      // about:blank is skipped so that after an error pageUrl still names the failed page for
      // Retry and refresh.
      if (!url.equals("about:blank")) {
        pageUrl = url;
      }

      loading = true;
      // If the menu does not exist yet, refreshItem is null and onCreateOptionsMenu expands it
      // later when loading is still true.
      updateRefreshItem();
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      showOfflineDialog(view, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      int errorCode = error.getErrorCode();
      // Both error overloads lead to showOfflineDialog, whose URL comparison filters out errors
      // reported for subresources.
      showOfflineDialog(view, request.getUrl().toString());
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // Returning true tells the system the app handled the renderer's death, so the app process
      // is not killed. The destroyed WebView is nulled, and later uses in this activity check for
      // null.
      if (webView != null) {
        webView.destroy();
        webView = null;
      }
      return true;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return handleUrl(view, request.getUrl());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (url != null && !url.equals("")) {
        // The string overload also routes through handleUrl; a null or empty URL is consumed
        // without a load and stored in lastUrl.
        return handleUrl(view, Uri.parse(url));
      }
      lastUrl = url;
      return true;
    }
  }

  // Invokes a no-argument WebView method by name, ignoring any failure.
  private void callWebView(String methodName) {
    if (webView != null) {
      try {
        WebView.class.getMethod(methodName).invoke(webView);
      } catch (NoSuchMethodException ignored) {
      } catch (IllegalAccessException ignored) {
      } catch (InvocationTargetException ignored) {
      }
    }
  }

  protected final void updateRefreshItem() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
    }
  }

  MenuItem refreshItem;
  int pendingCode = -1;
  private int lastRequest = -1;
  /**
   * When true, handleUrl sends non-internal links to other apps. With its initial false, ordinary
   * links load in the WebView and sms links go through launchUri.
   */
  private boolean openExternally = false;
  private boolean loading = false;
  private boolean resumed;
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;

  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;
  /**
   * Requested together with code 1; onRequestPermissionsResult grants the origin only if every
   * entry is granted.
   */
  private static String locationPermissions[] = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

  private static AndromoActivity.AdGate appChecker = new AndromoActivity.AdGate();

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setActivityTitle(com.solsarix.bible.luther.R.string.Html59584_activity_title);

    // Must be created before the getInstance calls in onPageFinished, onPause and onResume, which
    // fail if no instance exists.
    CookieSyncManager.createInstance(this);
    webView = (WebView)findViewById(com.solsarix.bible.luther.R.id.webView1);
    webView.setWebChromeClient(new AppWebChromeClient());
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new AppWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptFileSchemeCookies(true);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Compatibility mode lets some insecure content load on secure pages. From Lollipop onward,
      // third-party cookies are off by default and are switched on here.
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    // With zoomEnabled true, pinch zoom works but the on-screen zoom buttons stay hidden; overview
    // mode and the wide viewport follow the same flag.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    // A download is handed to an app that views its MIME type. If none matches,
    // IntentHelper.openUrl receives the raw URL instead.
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

    // Precedence is intent extra, then saved state, then the default resource. When the extra is
    // present, it reloads that page even on recreation instead of restoring history.
    String intentPage = "";
    Intent intent = getIntent();
    if (intent != null) {
      intentPage = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
    }
    if (intentPage != null && !intentPage.equals("")) {
      String pageUrl = "file:///android_asset/Html59584".concat(intentPage);
      webView.loadUrl(pageUrl);
    } else {
      if (savedInstanceState != null) {
        webView.restoreState(savedInstanceState);
      } else {
        webView.loadUrl(getString(com.solsarix.bible.luther.R.string.Html59584_webview_content));
      }
    }

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(com.solsarix.bible.luther.R.menu.webview_options_menu, menu);
    // refreshItem is first available here. A load that started earlier found it null, so it is
    // expanded now.
    refreshItem = menu.findItem(com.solsarix.bible.luther.R.id.refresh);
    if (loading) {
      updateRefreshItem();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDestroy() {
    // Destroyed before super.onDestroy and nulled, so late callbacks that check webView skip it.
    if (webView != null) {
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back walks the WebView history first, and only an empty history falls through to the default
    // back handling.
    if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case com.solsarix.bible.luther.R.id.refresh: {
        if (webView != null) {
          // pageUrl is used because after an error the WebView shows about:blank, and reloading
          // would only reload the placeholder; reload is the fallback before any page has started.
          if (pageUrl != null) {
            webView.loadUrl(pageUrl);
          } else {
            webView.reload();
          }
        }
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pauses the WebView and cookie syncing. Clearing resumed stops showOfflineDialog from
    // building dialogs while paused.
    callWebView("onPause");
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    boolean handled = false;

    // Code 1 is handled here only while a geolocation prompt is pending; any other case goes to
    // the superclass.
    if (requestCode == 1) {
      if (geoCallback != null && geoOrigin != null) {
        boolean granted = false;
        // granted ends true only if the results are non-empty and all granted; for example,
        // {GRANTED, DENIED} gives false, and an empty array from an interrupted request also
        // refuses.
        if (grantResults.length > 0) {
          for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
              granted = false;
              break;
            } else {
              granted = true;
            }
          }
        }
        geoCallback.invoke(geoOrigin, granted, false);
        // Cleared so that the pending prompt is answered exactly once.
        geoCallback = null;
        geoOrigin = null;
        handled = true;
      }
    }

    if (!handled) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Mirrors onPause, resuming the WebView and cookie syncing and allowing offline dialogs again.
    callWebView("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (webView != null) {
      // Saves the back/forward list, which onCreate restores when no navigation extra is present.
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
}
