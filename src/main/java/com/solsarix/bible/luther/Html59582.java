/*
 * Shows bundled HTML pages in a WebView, with a chrome client that answers storage-quota and
 * geolocation prompts and a view client that sends each link either into the WebView or out to
 * another app, chosen by its scheme. onCreate sets up the WebView and picks the first page from an
 * intent extra, saved state or a string resource. onPageStarted records reloadUrl, which the
 * refresh menu item and the no-connection Retry button both reload, while loading and refreshItem
 * drive the refresh item's action view. A geolocation prompt stores geoCallback and geoOrigin
 * until a dialog button or onRequestPermissionsResult with request code 1 answers it and, in the
 * latter case, clears them.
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

public class Html59582 extends AndromoActivity {
  /**
   * Answers page requests for extra storage and for location, reading geolocationEnabled and
   * writing geoCallback and geoOrigin on the activity.
   */
  final class PermissionChromeClient extends WebChromeClient {
    private PermissionChromeClient() {
    }

    @Override
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the page's estimate and ignores the current and total quota, so an estimate
      // of 3 MB yields a 6 MB quota.
      quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      // When geolocation is off, control skips to the denial at the end, and the false retain flag
      // means the page is asked again next time.
      if (geolocationEnabled) {
        if (ContextCompat.checkSelfPermission(Html59582.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html59582.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
          callback.invoke(origin, true, false);
          return;
        }
        // The answer may come later, from a dialog button or from onRequestPermissionsResult, and
        // both read these fields, so they must be set before either is triggered.
        geoCallback = callback;
        geoOrigin = origin;
        // A rationale dialog is shown if the system flags either of the two permissions; otherwise
        // the system prompt opens at once.
        if (ActivityCompat.shouldShowRequestPermissionRationale(Html59582.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html59582.this, "android.permission.ACCESS_COARSE_LOCATION")) {
          String message = Html59582.this.getString(R.string.location_permission_request);
          final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                  // Cancel denies at once, while OK opens the system prompt with request code 1,
                  // which onRequestPermissionsResult matches to finish the callback.
                  geoCallback.invoke(geoOrigin, false, false);
                  return;
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Html59582.this, Html59582.locationPermissions, 1);
                  return;
                default:
                  return;
              }
            }
          };
          new AlertDialog.Builder(Html59582.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              // Dismissing the dialog with Back or an outside tap also denies, so the page gets an
              // answer in every case.
              geoCallback.invoke(geoOrigin, false, false);
            }
          }).create().show();
          return;
        }
        ActivityCompat.requestPermissions(Html59582.this, Html59582.locationPermissions, 1);
        return;
      }
      callback.invoke(origin, false, false);
    }
  }

  /**
   * Decides where each navigation goes and reacts to page start, finish and load errors, keeping
   * lastUrl as the last URL it handled.
   */
  final class UrlWebViewClient extends WebViewClient {
    /**
     * Replayed when the WebView is asked for about:blank, so that page is never shown as a
     * destination of its own.
     */
    String lastUrl;

    private UrlWebViewClient() {
      this.lastUrl = "";
    }

    /**
     * Only a failure of the URL stored in reloadUrl, the page itself, causes a reaction, so failed
     * subresources are ignored. The error page is replaced with about:blank, which onPageStarted
     * does not record, so reloadUrl keeps the failed URL for Retry.
     */
    private void handleLoadError(WebView view, String failingUrl) {
      if (reloadUrl != null && reloadUrl.equals(failingUrl)) {
        final WebView webView = view;
        view.loadUrl("about:blank");
        // No dialog is built while the activity is paused or closing, since resumed is set only
        // between onResume and onPause.
        if (resumed && !Html59582.this.isFinishing()) {
          AlertDialog.Builder builder = new AlertDialog.Builder(Html59582.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              // reloadUrl is read when the button is clicked, so Retry reloads the latest page
              // that started, not the URL that was current when the dialog opened.
              if (reloadUrl != null) {
                webView.loadUrl(reloadUrl);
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

    /**
     * lastUrl is set before the launch, so an about:blank replay reaches this URI even when no app
     * could open it; any exception gives a toast and a false result.
     */
    private boolean launchUriIntent(Uri uri, String scheme) {
      this.lastUrl = uri.toString();
      try {
        Html59582.this.startActivity(IntentHelper.createIntent(uri, scheme));
        return true;
      } catch (Exception e) {
        Toast.makeText(Html59582.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    /**
     * Returns true when the link is consumed here and false to let the WebView load it. Checks run
     * in order: app links, tel, sms and smsto (only when external links are off), mailto, geo,
     * market and vnd.youtube, then the external-links branch, the asset folder URL and
     * about:blank.
     */
    private boolean handleUrlOverride(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String uriString = uri.toString();
      if (UriChecks.isAppLink(uri)) {
        if (!IntentHelper.openAppLink(Html59582.this, uri)) {
          Toast.makeText(Html59582.this.getApplicationContext(), Html59582.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(uri)}), Toast.LENGTH_SHORT).show();
        }
        this.lastUrl = uri.toString();
        return true;
      }
      if ("tel".equals(scheme)) {
        launchIntentWithFallback("android.intent.action.DIAL", IntentFactory.prepare(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
        return true;
      }
      // With external links on, sms and smsto links skip this branch and reach the external-links
      // handling below.
      if (!externalLinksEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        launchUriIntent(IntentFactory.prepare(uri, 5432), scheme);
        return true;
      }
      if ("mailto".equals(scheme)) {
        launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(scheme)) {
        launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(scheme)) {
        launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme)) {
        launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }
      // With external links on, internal URIs load in the WebView and every other URI is turned
      // into an external URI and opened outside the app.
      if (externalLinksEnabled) {
        String fallbackUrl = null;
        Uri fallbackUri = null;
        try {
          if (UriChecks.isInternal(uri)) {
            this.lastUrl = uriString;
            return false;
          }
          fallbackUri = IntentFactory.toExternalUri(uri);
          fallbackUrl = fallbackUri.toString();
          try {
            IntentHelper.openUrl(view.getContext(), fallbackUrl);
          } catch (ActivityNotFoundException e2) {
            Toast.makeText(Html59582.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          this.lastUrl = fallbackUrl;
          return true;
        } catch (Exception e3) {
          if (UriChecks.isInternal(uri)) {
            Toast.makeText(Html59582.this.getApplicationContext(), Html59582.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.shorten(UriChecks.describe(uri))}), Toast.LENGTH_SHORT).show();
            this.lastUrl = uriString;
            return true;
          } else if (fallbackUri != null) {
            Toast.makeText(Html59582.this.getApplicationContext(), Html59582.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(fallbackUri)}), Toast.LENGTH_SHORT).show();
            this.lastUrl = fallbackUrl;
            return true;
          } else {
            Toast.makeText(Html59582.this.getApplicationContext(), Html59582.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(uri)}), Toast.LENGTH_SHORT).show();
            this.lastUrl = uriString;
            return true;
          }
        }
      }
      // The asset folder URL itself loads normally and leaves lastUrl unchanged.
      if ("file:///android_asset/webkit/".equals(uriString)) {
        return false;
      }
      // A blank page replays the last URL: special schemes are handled again, anything else is reloaded
      if ("about:blank".equalsIgnoreCase(uriString)) {
        uri = Uri.parse(this.lastUrl);
        // The schemes checked here are the ones the branches above send to other apps, plus
        // andromo, so replaying such a URL relaunches the app instead of loading it.
        boolean isAppUri = uri != null && ("andromo".equals(uri.getScheme()) || "tel".equals(uri.getScheme()) || "mailto".equals(uri.getScheme()) || "geo".equals(uri.getScheme()) || "market".equals(uri.getScheme()) || "vnd.youtube".equals(uri.getScheme()) || "sms".equals(uri.getScheme()) || "smsto".equals(uri.getScheme()));
        if (isAppUri) {
          handleUrlOverride(view, uri);
        } else {
          view.loadUrl(this.lastUrl);
        }
        // about:blank is always consumed, so the blank page is not loaded by this path.
        return true;
      }
      // Every other URL loads in the WebView and becomes the target of a later about:blank replay.
      this.lastUrl = uriString;
      return false;
    }

    /**
     * Builds a plain Intent from the action and URI; an errorTextId of 0 suppresses the toast, and
     * any launch failure gives a false result.
     */
    private boolean launchIntentWithFallback(String action, Uri uri, int errorTextId) {
      this.lastUrl = uri.toString();
      try {
        Html59582.this.startActivity(new Intent(action, uri));
        return true;
      } catch (Exception e) {
        if (errorTextId != 0) {
          Toast.makeText(Html59582.this.getApplicationContext(), errorTextId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }

    @Override
    public final void onLoadResource(WebView view, String url) {
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
      // Loading ends here, so the action view that updateRefreshItem expanded is collapsed again.
      loading = false;
      if (refreshItem != null) {
        MenuItemCompat.collapseActionView(refreshItem);
      }
      // Flushes cookies to storage after every finished page, paired with startSync and stopSync
      // in onResume and onPause.
      CookieSyncManager.getInstance().sync();
      if (url.equals("about:blank")) {
        // After the error page is loaded, history is cleared so the Back handling in onKeyDown
        // cannot step back onto the blank page or the pages before it.
        view.clearHistory();
      }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      // about:blank is excluded so the error page never replaces the URL that refresh and Retry
      // should reload.
      if (!url.equals("about:blank")) {
        reloadUrl = url;
      }
      loading = true;
      updateRefreshItem();
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      handleLoadError(view, failingUrl);
    }

    @Override
    @TargetApi(24)
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      error.getErrorCode();
      // The request URL may belong to a subresource; handleLoadError compares it with reloadUrl so
      // only a failure of the page itself shows the dialog.
      handleLoadError(view, request.getUrl().toString());
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // Clears the activity's field instead of the view argument; later lifecycle code checks that
      // field for null. Returning true tells the system the crash was handled, so the app process
      // is not killed.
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

    @Override
    @TargetApi(24)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return handleUrlOverride(view, request.getUrl());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is consumed without loading and stored as lastUrl.
      if (url == null || url.equals("")) {
        this.lastUrl = url;
        return true;
      }
      Uri uri = Uri.parse(url);
      return handleUrlOverride(view, uri);
    }
  }

  /**
   * Requested together with request code 1, and each must be granted for the page to get location.
   */
  private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
  private static AndromoActivity.AdGate activityHelper = new AndromoActivity.AdGate();
  WebView webView;
  MenuItem refreshItem;
  private boolean externalLinksEnabled = false;
  private GeolocationPermissions.Callback geoCallback = null;
  private boolean geolocationEnabled = false;
  private String geoOrigin = null;
  private boolean loading = false;
  private String reloadUrl;
  /**
   * Neither pending field is read or written elsewhere in this class.
   */
  int pendingIndex = -1;
  private int pendingCode = -1;
  private boolean resumed;
  /**
   * One flag drives five zoom-related settings in onCreate; the on-screen zoom buttons stay hidden
   * regardless of it.
   */
  private boolean zoomEnabled = true;

  // Tells whether a file URL keeps its path inside the folder it names
  private static boolean staysInsideBase(String url) {
    // Uri.getPath returns the decoded path, so an encoded dot pair is checked like a plain one,
    // and a URL with no path is rejected.
    String path = Uri.parse(url).getPath();
    if (path == null) {
      return false;
    }
    for (String segment : path.replace('\\', '/').split("/")) {
      if (segment.equals("..")) {
        return false;
      }
    }
    return true;
  }

  // Calls a WebView lifecycle method by reflection, ignoring failures
  private void invokeWebViewMethod(String name) {
    // Looks up a public no-argument WebView method by name and calls it; a missing method or a
    // failed call is ignored, and nothing happens once webView is null after destroy or a renderer
    // crash.
    if (this.webView != null) {
      try {
        WebView.class.getMethod(name, new Class[0]).invoke(this.webView, new Object[0]);
      } catch (NoSuchMethodException e) {
      } catch (IllegalAccessException e2) {
      } catch (InvocationTargetException e3) {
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
    return getString(R.string.Html59582_activity_title);
  }

  @Override
  protected final boolean shouldShowAds() {
    return activityHelper.isEnabled(this, "none");
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.webview_main);
  }

  @Override
  public final void loadAds() {
    super.loadAds();
    // Puts a banner for the content ad unit into the layout's ad container after the base class
    // loads its ads.
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
  }

  /**
   * Expands the refresh item's action view to show that a page is loading; onPageFinished
   * collapses it again.
   */
  protected final void updateRefreshItem() {
    if (this.refreshItem != null) {
      MenuItemCompat.expandActionView(this.refreshItem);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setActivityTitle(R.string.Html59582_activity_title);
    // The sync manager must exist before onPageFinished, onPause and onResume call getInstance on
    // it.
    CookieSyncManager.createInstance(this);
    this.webView = (WebView) findViewById(R.id.webView1);
    this.webView.setWebChromeClient(new PermissionChromeClient());
    if (this.geolocationEnabled) {
      this.webView.getSettings().setGeolocationEnabled(true);
    }
    this.webView.setWebViewClient(new UrlWebViewClient());
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    // Database storage goes under the app's private data folder, named after the package.
    this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptFileSchemeCookies(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }
    if (Build.VERSION.SDK_INT > 7) {
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(this.zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
    // A download first goes to any app that can view the URL with its MIME type, and opening the
    // URL through IntentHelper is the fallback when none is found.
    this.webView.setDownloadListener(new DownloadListener() {
      @Override
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.parse(url), mimetype);
        try {
          Html59582.this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          IntentHelper.openUrl(webView.getContext(), url);
        }
      }
    });
    String page = "";
    Intent i = getIntent();
    if (i != null) {
      // The extra is a path relative to the bundled page folder; with no intent, page keeps its
      // empty value.
      page = i.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
    }
    if (page == null || page.equals("")) {
      if (savedInstanceState != null) {
        // Saved state is used only when no page was asked for, so an explicit page request takes
        // priority over restoring.
        this.webView.restoreState(savedInstanceState);
      } else {
        this.webView.loadUrl(getString(R.string.Html59582_webview_content));
      }
    } else {
      String pageUrl = "file:///android_asset/Html59582".concat(String.valueOf(page));
      if (staysInsideBase(pageUrl)) {
        this.webView.loadUrl(pageUrl);
      } else {
        this.webView.loadUrl(getString(R.string.Html59582_webview_content));
      }
    }
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    // The menu may be created after a page has already started, so the loading state is applied to
    // the new item here as well.
    this.refreshItem = menu.findItem(R.id.refresh);
    if (this.loading) {
      updateRefreshItem();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDestroy() {
    if (this.webView != null) {
      this.webView.destroy();
      this.webView = null;
    }
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back walks the WebView history first and only leaves the activity when there is nothing left
    // to go back to.
    if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
      this.webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() != R.id.refresh) {
      return super.onOptionsItemSelected(item);
    }
    if (this.webView != null) {
      // reloadUrl is preferred because after a load error the WebView shows about:blank, and
      // reload would reload only that.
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
    // The WebView is paused and cookie syncing stops, and clearing resumed keeps handleLoadError
    // from showing its dialog while paused.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    this.resumed = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only request code 1 with a stored prompt is handled here; anything else goes to the base
    // class.
    if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    boolean grantedAll = true;
    // An empty result array, as when the request is interrupted, counts as denied, and one refused
    // permission is enough to deny.
    if (grantResults.length > 0) {
      for (int result : grantResults) {
        if (result != PackageManager.PERMISSION_GRANTED) {
          grantedAll = false;
          break;
        }
      }
    } else {
      grantedAll = false;
    }
    this.geoCallback.invoke(this.geoOrigin, grantedAll, false);
    // Cleared so a later result without a new prompt falls through to the base class.
    this.geoCallback = null;
    this.geoOrigin = null;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Resumes the WebView and cookie syncing, and allows load-error dialogs again.
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    this.resumed = true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.webView != null) {
      // Saves WebView history and state for the restoreState call in onCreate, unless the WebView
      // was already destroyed.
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
}
