/*
 * Drives the Html59572 web screen by calling its WebViewClient callbacks directly instead of
 * loading real pages. setUp builds the activity, drains the main looper so start-up posts run, and
 * takes the client that Robolectric's WebView shadow recorded. The tests then check where links
 * are routed, how a load error on the current page turns into a retry dialog, what Back does after
 * the renderer is gone, and that destroying the activity destroys its WebView.
 */
package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Html59572Test {
	/**
	 * The page the screen starts on; the error test uses it to tell an error on the current page
	 * from one on another resource.
	 */
	private static final String START = "file:///android_asset/Html59572/index.html";
	private Html59572 activity;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void setUp() {
		this.activity = Robolectric.buildActivity(Html59572.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		this.webView = (WebView) this.activity.findViewById(R.id.webView1);
		this.client = shadowOf(this.webView).getWebViewClient();
	}

	/**
	 * Asserts that the client handles the URL itself, then returns the activity that this started,
	 * or null when it started none.
	 */
	private Intent follow(String url) {
		assertTrue(this.client.shouldOverrideUrlLoading(this.webView, url));
		return shadowOf(this.activity).getNextStartedActivity();
	}

	@Test
	public void linksGoWhereTheCodeSendsThem() {
		// The slashes after the scheme and the space inside the number are removed before the
		// number is dialed.
		Intent dial = follow("tel://0301 234");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0301234", dial.getData().toString());
		Intent mail = follow("mailto:info@example.org");
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:info@example.org", mail.getData().toString());
		// An app link naming this screen opens a new instance of it with the path in the
		// NAVIGATION_PAGE extra, and the new instance loads that path from the screen's asset
		// folder.
		Intent page = follow("andromo://Html59572/page2.html");
		assertEquals(Html59572.class.getName(), page.getComponent().getClassName());
		assertEquals("/page2.html", page.getStringExtra("com.solsarix.bible.luther.NAVIGATION_PAGE"));
		Html59572 second = Robolectric.buildActivity(Html59572.class, page).setup().get();
		assertEquals("file:///android_asset/Html59572/page2.html", shadowOf((WebView) second.findViewById(R.id.webView1)).getLastLoadedUrl());
		// Asset pages are left to the WebView to load itself.
		assertFalse(this.client.shouldOverrideUrlLoading(this.webView, "file:///android_asset/Html59572/page2.html"));
	}

	@Test
	public void unknownAppLinkShowsAToast() {
		// A link to an unknown screen starts nothing and shows the failed-to-open toast naming the
		// URL.
		assertNull(follow("andromo://Html1/page.html"));
		assertEquals(this.activity.getString(R.string.failed_to_open_url, "andromo://Html1/page.html"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loadErrorOfTheCurrentPageOffersRetry() {
		// A started page expands the refresh action view, and it stays expanded until a page
		// finishes.
		this.client.onPageStarted(this.webView, START, null);
		assertTrue(this.activity.refreshItem.isActionViewExpanded());
		// An error for another URL, such as a script the page loads, shows no dialog.
		this.client.onReceivedError(this.webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://localhost/other.js");
		assertNull(ShadowDialog.getLatestDialog());
		// An error for the page being loaded replaces it with a blank page. Once that blank page
		// finishes, the refresh view collapses and the retry dialog is up.
		this.client.onReceivedError(this.webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", START);
		assertEquals("about:blank", shadowOf(this.webView).getLastLoadedUrl());
		this.client.onPageFinished(this.webView, "about:blank");
		assertFalse(this.activity.refreshItem.isActionViewExpanded());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The positive button reloads the failed page once the main looper has run.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(START, shadowOf(this.webView).getLastLoadedUrl());
	}

	@Test
	public void backAfterTheRendererIsGoneLeavesTheScreen() {
		// Returning true tells the WebView that the client handled the lost renderer, so the app
		// process is not killed with it.
		assertTrue(this.client.onRenderProcessGone(this.webView, new RenderProcessGoneDetail() {
			public boolean didCrash() {
				return true;
			}

			public int rendererPriorityAtExit() {
				return 0;
			}
		}));
		// A full Back press, down and then up, is enough to finish the activity.
		this.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		this.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(this.activity.isFinishing());
	}

	@Test
	public void leavingTheScreenDestroysItsWebView() {
		ActivityController<Html59572> controller = Robolectric.buildActivity(Html59572.class).setup();
		WebView view = (WebView) controller.get().findViewById(R.id.webView1);
		// Running the complete pause, stop and destroy sequence must reach the WebView's
		// destroy().
		controller.pause().stop().destroy();
		assertTrue(shadowOf(view).wasDestroyCalled());
	}
}
