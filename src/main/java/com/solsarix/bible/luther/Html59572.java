/*
 * Hosts one WebView that shows bundled HTML pages or a start URL and hands links the page should
 * not open itself to other apps. onCreate configures the WebView, attaches ChromeClient for
 * storage quota and geolocation prompts and NavigationClient for page events and link routing,
 * then loads a page chosen from an intent extra, the saved state or a string resource.
 * NavigationClient writes lastUrl on the activity and lastHandledUrl on itself; the refresh item
 * and the error dialog reload lastUrl, and a navigation to about:blank replays lastHandledUrl. A
 * geolocation prompt that needs runtime permission waits in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers it for request code 1.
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

public class Html59572 extends AndromoActivity {
	WebView webView;
	MenuItem refreshItem;
	int pendingIndex = -1;
	private int pendingCode = -1;
	/**
	 * Last page URL whose load started, other than about:blank, so it still names a page that
	 * failed and was replaced by the blank page.
	 */
	private String lastUrl;
	/**
	 * When true, sms and smsto links skip their own branch in handleUrl, and any link that
	 * UriChecks does not class as internal is opened outside the WebView.
	 */
	private boolean externalOpen = false;
	/**
	 * True from onPageStarted to onPageFinished; onCreateOptionsMenu reads it because the menu can
	 * be built after a load has already begun.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and ChromeClient's answer; while
	 * false every location prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives five zoom and viewport settings together in onCreate.
	 */
	private boolean zoomEnabled = true;
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Fine and coarse location are requested together under request code 1, the code
	 * onRequestPermissionsResult checks for.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

	/**
	 * True between onResume and onPause; handleLoadError shows its dialog only while this holds.
	 */
	private boolean resumed;

	// Calls a no-argument WebView method by name, ignoring any failure.
	private void invokeWebViewMethod(String method) {
		if (this.webView != null) {
			try {
				// Called with "onPause" and "onResume" from the lifecycle methods, so the WebView
				// pauses and resumes along with the activity.
				WebView.class.getMethod(method).invoke(this.webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e2) {
			} catch (InvocationTargetException e3) { }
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
		return getString(R.string.Html59572_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adGate.isEnabled(this, "none");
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

	/**
	 * Expanding the refresh item marks a load in progress and onPageFinished collapses it. The
	 * item is null until the options menu exists, which is why onCreateOptionsMenu checks loading
	 * again.
	 */
	protected final void updateRefreshItem() {
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html59572_activity_title);
		Intent intent = getIntent();
		String navigationPage = "";
		if (intent != null) {
			// The extra may be absent, giving null; the page choice below treats null like an
			// empty string.
			navigationPage = intent.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE");
		}
		// The CookieSyncManager singleton must exist before getInstance is called in onResume,
		// onPause and onPageFinished.
		CookieSyncManager.createInstance(this);
		this.webView = (WebView) findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new ChromeClient());
		if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}
		this.webView.setWebViewClient(new NavigationClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		// Mixed content mode and third-party cookie settings exist only from Lollipop onward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}
		if (Build.VERSION.SDK_INT >= 8) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		// Downloads go to another app as a VIEW intent carrying the server's MIME type; if no app
		// handles that type, IntentHelper.openUrl gets the bare URL instead.
		this.webView.setDownloadListener(new DownloadListener() {
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					Html59572.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(Html59572.this.webView.getContext(), url);
				}
			}
		});
		if (navigationPage == null || navigationPage.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Html59572_webview_content));
            }
        } else {
            String url = "file:///android_asset/Html59572" + navigationPage;
			this.webView.loadUrl(url);
		}
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.loading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	public void onDestroy() {
		if (this.webView != null) {
			// Nulled after destroy so the null checks in onKeyDown, onOptionsItemSelected and
			// invokeWebViewMethod skip the destroyed view.
			this.webView.destroy();
			this.webView = null;
		}
		super.onDestroy();
	}

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; the activity handles the key only when no earlier
        // page remains.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (this.webView != null) {
                // Reloading lastUrl rather than the current page means refresh after a failed load
                // fetches the failed page again instead of the blank page that replaced it.
                if (this.lastUrl != null) {
                    this.webView.loadUrl(this.lastUrl);
                } else {
                    this.webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
	}

	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		this.resumed = false;
	}

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only code 1 while a geolocation prompt is waiting is handled here; any other result goes
		// to the superclass.
		if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// Location is allowed only when every requested permission was granted.
		boolean granted = false;
		// An empty result array, as from an interrupted request, counts as denied.
		if (grantResults.length > 0) {
			granted = true;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
		}
        // Passing false for retain makes the WebView ask again on the next prompt; clearing the
        // pending pair sends later results to the superclass.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
	}

	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
	        // Pairs with restoreState in onCreate, which is used only when no navigation extra was
	        // given.
	        webView.saveState(outState);
	    }
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	final class ChromeClient extends WebChromeClient {

		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the page's estimate, so an estimate of 5 MB yields a quota of 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (Html59572.this.geolocationEnabled) {
				// With both permissions already held, location is allowed at once without asking.
				if (ContextCompat.checkSelfPermission(Html59572.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html59572.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
					return;
				}
				// Stored before any dialog or request so that the dialog buttons or
				// onRequestPermissionsResult can answer the page later.
				Html59572.this.pendingGeoCallback = callback;
				Html59572.this.pendingGeoOrigin = origin;
				// When Android says a rationale should be shown, a dialog explains first; OK
				// starts the same request as below, while Cancel or dismissing the dialog denies
				// location.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Html59572.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html59572.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					String message = Html59572.this.getString(R.string.location_permission_request);
					DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Html59572.this.pendingGeoCallback.invoke(Html59572.this.pendingGeoOrigin, false, false);
								return;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Html59572.this, Html59572.locationPermissions, 1);
								return;
							default:
								return;
							}
						}
					};
					new AlertDialog.Builder(Html59572.this).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialog) {
							Html59572.this.pendingGeoCallback.invoke(Html59572.this.pendingGeoOrigin, false, false);
						}
					}).create().show();
					return;
				}
				ActivityCompat.requestPermissions(Html59572.this, Html59572.locationPermissions, 1);
				return;
			}
			// Geolocation turned off: every origin is denied.
			callback.invoke(origin, false, false);
		}
	}

	final class NavigationClient extends WebViewClient {
		/**
		 * URL that handleUrl last dealt with, starting empty; replayed when the WebView is sent to
		 * about:blank.
		 */
		String lastHandledUrl = "";

		/**
		 * Records the URI before trying, and returns false with a toast when no activity accepts
		 * the intent.
		 */
		private boolean launchExternalIntent(Uri uri, String scheme) {
			this.lastHandledUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				Html59572.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(Html59572.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private void handleLoadError(final WebView view, String url) {
			// Only errors for the main URL that last started loading are acted on; errors whose
			// URL differs from lastUrl are ignored. The page is swapped for about:blank, and
			// lastUrl survives because onPageStarted skips that URL, so Retry and refresh can
			// fetch it again.
			if (Html59572.this.lastUrl != null && Html59572.this.lastUrl.equals(url)) {
				view.loadUrl("about:blank");
				// The dialog is shown only while the activity is in front and not closing, so none
				// is attached to a window that is going away.
				if (Html59572.this.resumed && !Html59572.this.isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Html59572.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							if (Html59572.this.lastUrl != null) {
								view.loadUrl(Html59572.this.lastUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		/**
		 * A msgId of 0 makes a failed start silent; the URI is recorded whether or not the start
		 * succeeds.
		 */
		private boolean startIntent(String action, Uri uri, int msgId) {
			this.lastHandledUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				Html59572.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				if (msgId != 0) {
					Toast.makeText(Html59572.this.getApplicationContext(), msgId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		public final void onLoadResource(WebView view, String url) {
		}

		public final void onPageFinished(WebView view, String url) {
			Html59572.this.loading = false;
			if (Html59572.this.refreshItem != null) {
				MenuItemCompat.collapseActionView(Html59572.this.refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			// Clearing history on the blank page means canGoBack is false afterwards, so back
			// leaves the activity instead of stepping through pages behind the error.
			if (url.equals("about:blank")) {
			    view.clearHistory();
			}
		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank")) {
				Html59572.this.lastUrl = url;
			}
			Html59572.this.loading = true;
			Html59572.this.updateRefreshItem();
		}

		public final void onReceivedError(WebView view, int errorCode, String description, String url) {
			handleLoadError(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		/**
		 * Returning true tells the system the renderer crash was handled so the app process keeps
		 * running; the dead WebView is destroyed and dropped.
		 */
		public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
			if (Html59572.this.webView != null) {
				Html59572.this.webView.destroy();
				Html59572.this.webView = null;
			}
            return true;
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked rather than loaded, and recorded as the last handled
			// URL.
			if (url == null || url.equals("")) {
				this.lastHandledUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * Returns true when the WebView must not load the URI itself. Checks run in order: app
		 * links, then fixed schemes, then the externalOpen branch, then blank-page replay, so a
		 * tel link is dialed even when externalOpen is set.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			Uri failedUri;
			String scheme = uri.getScheme();
			String urlString = uri.toString();
			if (UriChecks.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html59572.this, uri)) {
					Toast.makeText(Html59572.this.getApplicationContext(), Html59572.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(uri)}), Toast.LENGTH_SHORT).show();
				}
				this.lastHandledUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Telephone links open the dialer with the number filled in rather than placing a
				// call.
				startIntent("android.intent.action.DIAL", IntentFactory.prepare(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!Html59572.this.externalOpen && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalIntent(IntentFactory.prepare(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startIntent("android.intent.action.VIEW", IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntent("android.intent.action.VIEW", IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startIntent("android.intent.action.VIEW", IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startIntent("android.intent.action.VIEW", IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (Html59572.this.externalOpen) {
				String extendedUrl = null;
				failedUri = null;
				try {
					if (UriChecks.isInternal(uri)) {
						this.lastHandledUrl = urlString;
						return false;
					}
					failedUri = IntentFactory.toExternalUri(uri);
					extendedUrl = failedUri.toString();
					try {
                        IntentHelper.openUrl(view.getContext(), extendedUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(Html59572.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					this.lastHandledUrl = extendedUrl;
					return true;
				} catch (Exception e2) {
					if (UriChecks.isInternal(uri)) {
						Toast.makeText(Html59572.this.getApplicationContext(), Html59572.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.shorten(UriChecks.describe(uri))}), Toast.LENGTH_SHORT).show();
						this.lastHandledUrl = urlString;
						return true;
					} else if (failedUri != null) {
						Toast.makeText(Html59572.this.getApplicationContext(), Html59572.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(failedUri)}), Toast.LENGTH_SHORT).show();
						this.lastHandledUrl = extendedUrl;
						return true;
					} else {
						Toast.makeText(Html59572.this.getApplicationContext(), Html59572.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.describe(uri)}), Toast.LENGTH_SHORT).show();
						this.lastHandledUrl = urlString;
						return true;
					}
				}
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                // On a blank page, handle the last URL again.
                boolean lastUrlIsExtended = false;
                String lastUrlScheme;
                // Schemes that handleUrl sends to other apps are dispatched through it again; any
                // other last URL is reloaded in the WebView, and the blank navigation itself is
                // blocked.
                failedUri = Uri.parse(this.lastHandledUrl);
                if (failedUri != null) {
                    lastUrlScheme = failedUri.getScheme();
                    if ("andromo".equals(lastUrlScheme) || "tel".equals(lastUrlScheme) || "mailto".equals(lastUrlScheme) || "geo".equals(lastUrlScheme) || "market".equals(lastUrlScheme) || "vnd.youtube".equals(lastUrlScheme) || "sms".equals(lastUrlScheme) || "smsto".equals(lastUrlScheme)) {
                        lastUrlIsExtended = true;
                    }
                }
                if (lastUrlIsExtended) {
                    handleUrl(view, failedUri);
                } else {
                    view.loadUrl(this.lastHandledUrl);
                }
                return true;
            } else {
                // Any other URL is recorded and left for the WebView to load.
                this.lastHandledUrl = urlString;
                return false;
            }
		}
	}

}
