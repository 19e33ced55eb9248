/*
 * Robolectric tests of UnityMagmaActivity's jobs apart from billing: screen flags, the options
 * menu, the ad banner per screen size, links, the more-games screen, analytics, device ids, kryp
 * and dkryp, Base64 and forceRefund. Each test starts from Launch.device() and a fully set-up
 * activity. After most of the game's static calls the tests run the main looper with idle() before
 * checking. Results are read from Robolectric shadows and from log lines, counted with
 * Launch.count().
 */
package com.jalreto.unity;

import static com.jalreto.unity.Launch.count;
import static com.jalreto.unity.Launch.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.jalreto.mmusia.activities.MMUSIAMoreGamesActivity;
import com.jalreto.mmusia.data.LanguageBase;

import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {

	private ActivityController<UnityMagmaActivity> controller;
	private UnityMagmaActivity activity;

	@Before
	public void setUp() {
		Launch.device();
		controller = Robolectric.buildActivity(UnityMagmaActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * Takes the content frame's last child as the ad container and returns its first child as the
	 * banner, so this relies on the ad layout being added after the game's view.
	 */
	private View adView() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
	}

	/**
	 * Pops the next activity started for result and checks its action, data and request code. Each
	 * call uses up one recorded start.
	 */
	private void assertStarted(String action, String data, int requestCode) {
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(action, started.intent.getAction());
		assertEquals(data, started.intent.getDataString());
		assertEquals(requestCode, started.requestCode);
	}

	@Test
	public void startKeepsTheScreenOnAndBeginsAnalytics() {
		// The keep-screen-on flag is tested as one bit, since other window flags may be set as
		// well.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(1, count("Analytics", "startNewSession"));
	}

	@Test
	public void menuOpensNewsAndQuits() {
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		String[] titles = new String[menu.size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = menu.getItem(i).getTitle().toString();
		}
		// The titles are compared in order, so index 1 is the news item and index 3 is quit in the
		// steps below.
		assertArrayEquals(new String[] { "About", "Magma Mobile News", "Settings", "Quit" }, titles);
		activity.onOptionsItemSelected(menu.getItem(1));
		IntentForResult news = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MMUSIAMoreGamesActivity.class.getName(), news.intent.getComponent().getClassName());
		// The news screen must be started for a result, with request code 999999, and must not
		// finish the activity.
		assertEquals(999999, news.requestCode);
		assertFalse(activity.isFinishing());
		activity.onOptionsItemSelected(menu.getItem(3));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void adsShowHideShowAgainAndGoWithTheActivity() {
		UnityMagmaActivity.showAds();
		idle();
		View ad = adView();
		// AdView logs its size as width x height in dp, so 320x50 shows that the default banner
		// size was chosen on a normal screen.
		assertEquals(1, count("AdMob", "loadAd 320x50"));
		UnityMagmaActivity.hideAds();
		idle();
		assertEquals(View.GONE, ad.getVisibility());
		UnityMagmaActivity.showAds();
		idle();
		// Showing again must reuse the same view and make it visible. The count of all loadAd
		// lines stays at one, so no second ad request is made.
		assertSame(ad, adView());
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals(1, count("AdMob", "loadAd"));
		// Destroying the activity must destroy the banner exactly once.
		controller.destroy();
		assertEquals(1, count("AdMob", "destroy"));
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenGetsTheIabBanner() {
		UnityMagmaActivity.showAds();
		idle();
		assertEquals(1, count("AdMob", "loadAd 468x60"));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void xlargeScreenGetsTheLeaderboard() {
		UnityMagmaActivity.showAds();
		idle();
		assertEquals(1, count("AdMob", "loadAd 728x90"));
	}

	@Test
	public void openUrlViewsIt() {
		UnityMagmaActivity.openUrl("http://example.com/");
		idle();
		// A plain URL is started for result with request code 9998, while market links below use
		// 2000.
		assertStarted(Intent.ACTION_VIEW, "http://example.com/", 9998);
	}

	@Test
	public void marketLinkOpensOrToastsWhenNothingCan() {
		UnityMagmaActivity.openMarketLink("market://details?id=x");
		idle();
		assertStarted(Intent.ACTION_VIEW, "market://details?id=x", 2000);
		// With checkActivities on, Robolectric refuses starts that no activity resolves. The
		// second market link therefore can't open, and the activity must show the MARKET_NOT_FOUND
		// toast instead.
		shadowOf(activity.getApplication()).checkActivities(true);
		UnityMagmaActivity.openMarketLink("market://details?id=x");
		idle();
		assertEquals(LanguageBase.MARKET_NOT_FOUND, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void analyticsTracksAndDispatches() {
		UnityMagmaActivity.AnalyticsTrackAndDispatch("level1");
		idle();
		// The tracker logs its queued pages as a list, so [level1] shows the single page was both
		// tracked and dispatched.
		assertEquals(1, count("Analytics", "dispatch [level1]"));
	}

	@Test
	public void moreGamesOpen() {
		UnityMagmaActivity.MmusiaOpenMoreGames();
		UnityMagmaActivity.MmusiaOpenOtherGames();
		idle();
		// Both calls must start the more-games screen as plain starts, so the loop pops two starts
		// in turn.
		for (int i = 0; i < 2; i++) {
			assertEquals(MMUSIAMoreGamesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void deviceIdsAndKryp() {
		assertEquals("com.jalreto.unity", UnityMagmaActivity.getPName());
		// The device id must be the ANDROID_ID that Launch.device() put in secure settings.
		assertEquals(Launch.ANDROID_ID, UnityMagmaActivity.getDeviceID());
		String secret = UnityMagmaActivity.kryp("hello");
		// kryp must not be plain Base64 of the text, and dkryp must undo it, so kryp("hello")
		// decodes back to hello.
		assertNotEquals(Base64.getEncoder().encodeToString("hello".getBytes()), secret);
		assertEquals("hello", UnityMagmaActivity.dkryp(secret));
	}

	@Test
	public void base64IsStandardWithLineBreaks() {
		// Three, four and five bytes cover each padding case: "abc" gives YWJj with no padding,
		// "abcd" ends in two = signs and "abcde" in one.
		for (String text : new String[] { "abc", "abcd", "abcde" }) {
			assertEquals(Base64.getEncoder().encodeToString(text.getBytes()), UnityMagmaActivity.base64Encode(text.getBytes()));
		}
		// 48 bytes encode to 64 characters, past one 60-character line. The MIME encoder with CRLF
		// therefore fixes the expected form as 60 characters, CRLF, then the last 4, and decoding
		// must accept that break.
		byte[] data = new byte[48];
		for (int i = 0; i < data.length; i++) {
			// i * 37 passes 127 from i = 4 (148), so the cast wraps and the data holds negative
			// bytes too.
			data[i] = (byte) (i * 37);
		}
		String encoded = UnityMagmaActivity.base64Encode(data);
		assertEquals(Base64.getMimeEncoder(60, "\r\n".getBytes()).encodeToString(data), encoded);
		assertArrayEquals(data, UnityMagmaActivity.base64Decode(encoded));
	}

	@Test
	public void forceRefundNeedsAnActivity() throws Exception {
		// With an activity, forceRefund returns true and tells the game transactionRefunded for
		// the item. After Launch.noActivity() clears the static activity, it returns false.
		assertTrue(UnityMagmaActivity.forceRefund("item"));
		assertEquals(1, count("Unity", "Plugin transactionRefunded item"));
		Launch.noActivity();
		assertFalse(UnityMagmaActivity.forceRefund("item"));
	}
}
