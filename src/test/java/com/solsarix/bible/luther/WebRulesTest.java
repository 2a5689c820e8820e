/*
 * Drives Html59546's WebViewClient, download listener, back-key handling and WebChromeClient, with
 * the screen opened as the launcher opens it. setUp clicks the screen in the launcher list, starts
 * the intent that results and keeps the WebView and its client. follow requires the client to take
 * a URL and returns the next started activity, or null when a toast was shown instead.
 * noAppTakesWhatNoneResolves is called only after the checks that need a taker, because it stays
 * on for the rest of the test.
 */
package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The link rules of the web screens, through Html59546 as the launcher opens it. Every web screen has geolocation
 * switched off, so only the denial of a location prompt can run.
 */
@RunWith(RobolectricTestRunner.class)
public class WebRulesTest {
	private static final String FOLDER = "file:///android_asset/Html59546/";
	private Html59546 activity;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void setUp() {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		// The screen's index in the class array is also its position in the launcher list.
		int position = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes)).indexOf(Html59546.class.getName());
		list.performItemClick(null, position, position);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		this.activity = Robolectric.buildActivity(Html59546.class, intent).setup().get();
		// Idling lets posted load work finish before the client is read.
		shadowOf(Looper.getMainLooper()).idle();
		this.webView = (WebView) this.activity.findViewById(R.id.webView1);
		this.client = shadowOf(this.webView).getWebViewClient();
	}

	private Intent follow(String url) {
		// true means the client handled the URL itself instead of letting the WebView load it; the
		// URL doubles as the failure message.
		assertTrue(url, this.client.shouldOverrideUrlLoading(this.webView, url));
		return shadowOf(this.activity).getNextStartedActivity();
	}

	/** From now on starting an intent that no app takes throws, as on a phone. */
	private static void noAppTakesWhatNoneResolves() {
		// After this, startActivity throws for any intent that no activity resolves.
		shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
	}

	@Test
	public void schemesGoToOtherAppsOrShowAToastWhenNoneTakesThem() {
		// sms links go out as SENDTO carrying the full URL, query included.
		Intent sms = follow("sms:0301234?body=Hello");
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("sms:0301234?body=Hello", sms.getDataString());
		String[] urls = {"geo:52.52,13.40", "market://details?id=org.example", "vnd.youtube:abc123"};
		for (String url : urls) {
			Intent view = follow(url);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(url, view.getDataString());
		}
		noAppTakesWhatNoneResolves();
		String[] all = {"sms:0301234", urls[0], urls[1], urls[2]};
		// Lines up with all by index: the sms and YouTube links share the generic message, while
		// geo and market links have their own.
		int[] toasts = {R.string.no_app_found_to_open_url, R.string.no_app_found_to_open_map_location, R.string.no_app_found_to_open_market_link, R.string.no_app_found_to_open_url};
		for (int i = 0; i < all.length; i++) {
			assertNull(follow(all[i]));
			assertEquals(all[i], this.activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aBlankPageHandlesTheLastUrlAgain() {
		follow("geo:52.52,13.40");
		// about:blank handed to the client starts the last taken URL again, here the geo link.
		Intent again = follow("about:blank");
		assertEquals("geo:52.52,13.40", again.getDataString());
		// A page in the screen's own folder is left to the WebView; after about:blank, the client
		// reloads that page into the WebView and starts no app.
		assertFalse(this.client.shouldOverrideUrlLoading(this.webView, FOLDER + "page2.html"));
		this.webView.loadUrl("about:blank");
		assertNull(follow("about:blank"));
		assertEquals(FOLDER + "page2.html", shadowOf(this.webView).getLastLoadedUrl());
	}

	@Test
	public void aDownloadGoesToAViewerOrElseToTheBrowser() {
		String url = "http://localhost:8080/files/psalms.pdf";
		// With no resolution check yet, the typed VIEW intent for a viewer is started as is.
		shadowOf(this.webView).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 1000);
		Intent viewer = shadowOf(this.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(Uri.parse(url), viewer.getData());
		assertEquals("application/pdf", viewer.getType());
		noAppTakesWhatNoneResolves();
		// Only an http VIEW activity exists, so the typed intent has no taker and the untyped one
		// must go to the browser.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
		shadowOf(this.activity.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		shadowOf(this.activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
		shadowOf(this.webView).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 1000);
		Intent page = shadowOf(this.activity).getNextStartedActivity();
		assertEquals(Uri.parse(url), page.getData());
		assertNull(page.getType());
	}

	@Test
	public void backWalksThePageHistoryBeforeLeaving() {
		// Two history entries allow one goBack; the second press has nothing left to go back to,
		// so the activity finishes.
		shadowOf(this.webView).pushEntryToHistory(FOLDER + "index.html");
		shadowOf(this.webView).pushEntryToHistory(FOLDER + "page2.html");
		back();
		assertEquals(1, shadowOf(this.webView).getGoBackInvocations());
		assertFalse(this.activity.isFinishing());
		back();
		assertEquals(1, shadowOf(this.webView).getGoBackInvocations());
		assertTrue(this.activity.isFinishing());
	}

	private void back() {
		// Both down and up are sent, as a real key press would send them.
		this.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		this.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void aLocationPromptIsDeniedWhenGeolocationIsOff() {
		final Object[] answer = new Object[3];
		shadowOf(this.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost", new GeolocationPermissions.Callback() {
			public void invoke(String origin, boolean allow, boolean retain) {
				answer[0] = origin;
				answer[1] = allow;
				answer[2] = retain;
			}
		});
		assertEquals("http://localhost", answer[0]);
		// allow and retain are both false: the prompt is denied and the answer is not remembered.
		assertEquals(false, answer[1]);
		assertEquals(false, answer[2]);
	}
}
