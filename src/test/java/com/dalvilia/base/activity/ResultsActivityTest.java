/*
 * Drives the app from the part screen to the results screen and checks four things: the results
 * web view posts the search to MainActivity.searchUrl, and replaying that post against the URL
 * returns a page with the expected seller row. A cpnative link is handed to the system as a view
 * intent. The back key and the double-back button end the screens in their set order.
 * PostingWebView replaces the web view's postUrl so the test can read what it was given, and it
 * needs a server answering at searchUrl.
 */
package com.dalvilia.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.dalvilia.base.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Config(shadows = ResultsActivityTest.PostingWebView.class)
public class ResultsActivityTest extends AppTest {

	/** The device's web view, keeping what it was asked to post. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Static, so the URL and body from the last postUrl call stay readable after the activity
		 * made it; they are overwritten, never cleared, between tests.
		 */
		static String url;
		static byte[] body;

		@Implementation
		protected void postUrl(String url, byte[] body) {
			PostingWebView.url = url;
			PostingWebView.body = body;
		}
	}

	@Test
	public void resultsPostTheSearchAndOpenSellersPhonesOutside() throws Exception {
		SelectPartActivity parts = SelectPartActivityTest.partScreenFor2005HondaCivic();
		// Cancelling the postal-code dialog still goes on to the results screen with an empty zip.
		SelectPartActivityTest.pickRadiator(parts).findViewById(R.id.btnPCCancel).performClick();
		ResultsActivity results = next(ResultsActivity.class);
		assertEquals(MainActivity.searchUrl, PostingWebView.url);
		// Sends the captured body to the captured URL, so the assertion checks both the form body
		// and the server's answer to it.
		HttpURLConnection server = (HttpURLConnection) new URL(PostingWebView.url).openConnection();
		server.setDoOutput(true);
		server.getOutputStream().write(PostingWebView.body);
		String page = new String(server.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(page.contains("<td>Springfield Auto Recyclers</td><td>$80</td><td><a href=\"cpnative://tel:555-0100\">"));

		WebView web = (WebView) results.findViewById(R.id.wvResults);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "cpnative://tel:555-0100"));
		Intent call = shadowOf(results).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, call.getAction());
		assertEquals("tel:555-0100", call.getDataString());

		// With history, back steps the web view back once and keeps the screen open; without it,
		// the double-back button ends this screen and its result finishes the part screen too.
		shadowOf(web).setCanGoBack(true);
		results.onBackPressed();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(results.isFinishing());
		shadowOf(web).setCanGoBack(false);
		click(results, R.id.ibDblBack);
		returnResult(results, parts);
		assertTrue(parts.isFinishing());
	}
}
