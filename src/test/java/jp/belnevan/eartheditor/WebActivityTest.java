/*
 * Robolectric tests for WebActivity. Each test builds the activity with start, takes its WebView
 * and the WebViewClient it installed, and then calls the client's callbacks directly instead of
 * loading real pages. The tests check the spinner, callback results, store-link handoff, the
 * toolbar buttons and how lifecycle calls reach the WebView. Toolbar views are found by their
 * position in the layout.
 */
package jp.belnevan.eartheditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	/**
	 * Only the host matters in the toolbar test: pages on this host keep the outside button
	 * hidden, and other hosts show it.
	 */
	static final String PAGE	= "https://maps.example.com/start";

	ActivityController<WebActivity> controller;
	WebActivity activity;
	WebView webview;
	WebViewClient client;

	/**
	 * A test may call this twice, which replaces every field, so views taken before the second
	 * call still belong to the first activity.
	 */
	void start(String urlScheme){
		Intent intent	= new Intent().putExtra("url", PAGE);
		if(urlScheme!=null){
			intent.putExtra("url_scheme", urlScheme);
		}
		// setup runs the activity through create, start and resume, so the given URL has already
		// been loaded before any assertion.
		controller	= Robolectric.buildActivity(WebActivity.class, intent).setup();
		activity	= controller.get();
		webview	= activity.webview;
		client	= shadowOf(webview).getWebViewClient();
	}

	View toolbarChild(int index){
		// This relies on the layout's third child being the toolbar, whose child 0 is the close
		// button and child 4 the outside button; reordering the layout breaks these lookups.
		return ((ViewGroup)activity.layout.getChildAt(2)).getChildAt(index);
	}

	@Test
	public void opensTheGivenUrl(){
		start(null);
		assertEquals(PAGE, shadowOf(webview).getLastLoadedUrl());
	}

	@Test
	public void spinnerShowsWhileAPageLoads(){
		start(null);
		View progress	= activity.layout.findViewWithTag("progress");
		client.onPageStarted(webview, PAGE, null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		client.onPageFinished(webview, PAGE);
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void callbackUrlIsDecodedAndReturned(){
		start("eartheditor://");
		// A URL starting with the configured scheme is consumed, and its %20 comes back as a space
		// in the RESULT_OK intent.
		assertTrue(client.shouldOverrideUrlLoading(webview, "eartheditor://done?name=New%20York"));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("eartheditor://done?name=New York", shadowOf(activity).getResultIntent().getStringExtra("url"));
		assertTrue(activity.isFinishing());

		// Without url_scheme the same URL is not intercepted, so the WebView is left to load it.
		start(null);
		assertFalse(client.shouldOverrideUrlLoading(webview, "eartheditor://done?name=New%20York"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void storeLinksGoToTheStoreApp(){
		start(null);
		for(String url : new String[]{"market://details?id=a", "amzn://apps/android?p=a"}){
			assertTrue(client.shouldOverrideUrlLoading(webview, url));
			Intent intent	= shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(url, intent.getDataString());
		}
		assertFalse(client.shouldOverrideUrlLoading(webview, "https://maps.example.com/next"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A device without the store app has nothing to open the link with.
		shadowOf(activity.getApplication()).checkActivities(true);
		// With checkActivities on, starting an activity that nothing resolves throws, and the
		// client must still report the link as handled.
		assertTrue(client.shouldOverrideUrlLoading(webview, "amzn://apps/android?p=a"));
	}

	@Test
	public void outsideButtonOpensPagesFromOtherHosts(){
		start(null);
		View button	= toolbarChild(4);
		client.onPageStarted(webview, PAGE, null);
		client.onPageFinished(webview, PAGE);
		assertEquals(View.INVISIBLE, button.getVisibility());

		// Loading the page first keeps the WebView's own URL in step with the callbacks that
		// follow.
		webview.loadUrl("https://other.example.org/page");
		client.onPageStarted(webview, "https://other.example.org/page", null);
		client.onPageFinished(webview, "https://other.example.org/page");
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		Intent intent	= shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://other.example.org/page", intent.getDataString());

		client.onPageStarted(webview, PAGE, null);
		// The button hides as soon as a page on the start host starts loading, before
		// onPageFinished.
		assertEquals(View.INVISIBLE, button.getVisibility());

		client.onPageStarted(webview, "about:blank", null);
		client.onPageFinished(webview, "about:blank");
		// about:blank counts as a foreign page, so the button shows again.
		assertEquals(View.VISIBLE, button.getVisibility());
	}

	@Test
	public void closeButtonCancels(){
		start(null);
		toolbarChild(0).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lifecycleReachesTheWebView(){
		start(null);
		ShadowWebView shadow	= shadowOf(webview);
		controller.pause();
		assertTrue(shadow.wasOnPauseCalled());
		controller.resume();
		assertTrue(shadow.wasOnResumeCalled());
		controller.pause().stop().destroy();
		// Destroying the activity detaches the WebView from its parent as well as destroying it.
		assertNull(webview.getParent());
		assertTrue(shadow.wasDestroyCalled());
	}
}
