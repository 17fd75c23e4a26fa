/*
 * Checks the about, legal and link screens: which outside intents and link pages their texts
 * start, and what the link page returns when going back. After each link click,
 * next(LinkActivity.class) asserts that the link screen was started and builds it, and only then
 * is MainActivity.linkUrl read.
 */
package com.dalvilia.base.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.dalvilia.base.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class InfoScreensTest extends AppTest {

	@Test
	public void aboutOpensFeedbackPagesAndTheRecyclersPhoneAndMail() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// a recycler build shows no version
		assertEquals("Parts Search", MainActivityTest.text(about, R.id.tvLegalVersion));
		clickText(about, "Send us your feedback");
		// The started intent carries the mail intent in EXTRA_INTENT, so the test unwraps it
		// before checking the address and the subject.
		Intent feedback = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:feedback@recycler.example", feedback.getDataString());
		assertEquals("Parts Search feedback", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
		String[][] pages = { { "Terms of Use", "terms" }, { "End User License Agreement", "eula" },
				{ "Privacy Policy", "privacy" } };
		for (String[] page : pages) {
			clickText(about, page[0]);
			next(LinkActivity.class);
			assertEquals("http://www.recycler.example/" + page[1] + ".htm", MainActivity.linkUrl);
		}
		clickText(about, "5550100");
		// The phone text starts no intent; it opens a dialog whose message has the number after
		// two line breaks.
		assertEquals("Call us at: \n\n5550100", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		clickText(about, "parts@recycler.example");
		Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The data string is decoded first, because the address in it may be percent-encoded.
		assertEquals("mailto:parts@recycler.example", Uri.decode(mail.getDataString()));
	}

	@Test
	public void legalShowsTheVersionAndOpensTheRecyclersPages() throws Exception {
		// Unlike the about test, this one runs startApp first, so the legal screen is built after
		// the launch; the version and links it shows are checked as they stand then.
		startApp();
		LegalActivity legal = Robolectric.buildActivity(LegalActivity.class).setup().get();
		assertEquals("1.0", MainActivityTest.text(legal, R.id.tvLegalVersion));
		int[] links = { R.id.tvLegalTerms, R.id.tvLegalEULA, R.id.tvLegalPrivacyPolicy };
		String[] pages = { "search", "android_eula", "privacy" };
		for (int i = 0; i < links.length; i++) {
			click(legal, links[i]);
			next(LinkActivity.class);
			// Each link id is paired with the page at the same index of pages.
			assertEquals("http://search1234.vendor-site.example/inventory/" + pages[i] + ".htm", MainActivity.linkUrl);
		}
	}

	@Test
	public void linkPageShowsTheLinkAndGoesBackOneOrHome() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		clickText(about, "Terms of Use");
		LinkActivity link = next(LinkActivity.class);
		WebView web = (WebView) link.findViewById(R.id.wvLinks);
		assertEquals("http://www.recycler.example/terms.htm", shadowOf(web).getLastLoadedUrl());
		click(link, R.id.ibBack);
		// The back button returns go_home "0", while the double-back button returns "1".
		assertEquals("0", shadowOf(link).getResultIntent().getStringExtra("go_home"));
		// A new instance is needed because the first one has already finished after the back
		// click.
		LinkActivity again = Robolectric.buildActivity(LinkActivity.class).setup().get();
		click(again, R.id.ibDblBack);
		assertEquals("1", shadowOf(again).getResultIntent().getStringExtra("go_home"));
	}
}
