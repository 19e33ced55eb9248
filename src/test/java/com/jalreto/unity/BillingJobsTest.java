/*
 * Robolectric tests of the billing flow between the game's App, the InAppBilling library and
 * MarketBillingService. setUp binds the market through Launch.device(), so each test begins after
 * App's first start has sent its requests. MarketBillingService logs every request under Market
 * with its keys, game messages appear under Unity and library messages under the billing log tag.
 * The tests count these lines and read the first, restore and pr preferences, which carry state
 * across starts.
 */
package com.jalreto.unity;

import static com.jalreto.unity.Launch.count;
import static com.jalreto.unity.Launch.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalreto.lib.InAppBilling.Billing;
import com.jalreto.lib.InAppBilling.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest {

	private static final String BILLING_LOG = "-= Billing =-";
	private static final String BIND = "com.android.vending.billing.MarketBillingService.BIND";

	private App app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = (App) Launch.device();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Scans every broadcast the app recorded and keeps the last one whose action is the market
	 * prefix plus the given name, or null when none matches.
	 */
	private Intent lastBroadcast(String action) {
		Intent last = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().equals("com.android.vending.billing." + action)) {
				last = intent;
			}
		}
		return last;
	}

	/**
	 * Only the product id and state are set, and every other field keeps its default.
	 */
	private static Purchase purchase(int state) {
		Purchase purchase = new Purchase();
		purchase.productId = "item";
		purchase.purchaseState = state;
		return purchase;
	}

	@Test
	public void firstStartRestoresTransactionsAndLaterStartDoesNot() {
		// The first start sent exactly one restore, and it carried a nonce.
		assertEquals(1, count("Market", "RESTORE_TRANSACTIONS", "NONCE="));
		// With first and restore both cleared, a second onCreate must not send another restore, so
		// the count stays at one.
		prefs.edit().putBoolean("first", false).putBoolean("restore", false).commit();
		app.onCreate();
		idle();
		assertEquals(1, count("Market", "RESTORE_TRANSACTIONS"));
	}

	@Test
	public void billingSupportIsAskedAndAnUnboundMarketIsReported() {
		// The check ran at start and answered 0, so the game was not told that purchases are
		// unsupported.
		assertEquals(1, count("Market", "CHECK_BILLING_SUPPORTED"));
		assertEquals(0, count("Unity", "androidPurcahseNotSupported"));
		// Once the BIND action can't be bound, a new start must tell the game
		// androidPurcahseNotSupported without any looper run. The empty argument leaves the
		// trailing space in the logged line.
		shadowOf(app).declareActionUnbindable(BIND);
		app.onCreate();
		assertEquals(1, count("Unity", "Plugin androidPurcahseNotSupported "));
	}

	@Test
	public void unsignedPurchaseIsRefused() {
		Robolectric.buildActivity(UnityMagmaActivity.class).setup();
		Billing.initialize(app, app, true);
		// Opening the test item sets the restore flag at once, before the looper runs.
		UnityMagmaActivity.OpenInApp(Purchase.TEST_ITEM_PURCHASED);
		assertTrue(prefs.getBoolean("restore", false));
		idle();
		assertEquals(1, count("Market", "REQUEST_PURCHASE", "ITEM_ID=android.test.purchased"));
		// The returned PURCHASE_INTENT, a market checkout view, is started on the app.
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
		// The notification id comes from the IN_APP_NOTIFY broadcast, and the following
		// GET_PURCHASE_INFORMATION must carry exactly that id together with a nonce.
		String notificationId = lastBroadcast("IN_APP_NOTIFY").getStringExtra("notification_id");
		assertEquals(1, count("Market", "GET_PURCHASE_INFORMATION", "NONCE=", "NOTIFY_IDS=[" + notificationId + "]"));
		// The purchase data arrives with an empty signature, so it is reported as not verified.
		// Nothing reaches the game and no notification is confirmed.
		assertEquals(1, count(BILLING_LOG, "NOT VERIFIED"));
		assertEquals(0, count("Unity", "transaction"));
		assertEquals(0, count("Market", "CONFIRM_NOTIFICATIONS"));
	}

	@Test
	public void purchaseResponseTellsTheGameAndClearsThePrefs() {
		Robolectric.buildActivity(UnityMagmaActivity.class).setup();
		String[] messages = { "transactionOk", "transactionNok", "transactionRefunded" };
		// messages is indexed by state, so the loop needs PURCHASED to be 0 and REFUNDED to be 2.
		for (int state = Purchase.PURCHASED; state <= Purchase.REFUNDED; state++) {
			// first is set again before each round so that every round shows the response clearing
			// it.
			prefs.edit().putBoolean("first", true).commit();
			assertTrue(app.purchaseResponse(purchase(state)));
			assertEquals(1, count("Unity", "Plugin " + messages[state] + " item"));
			assertFalse(prefs.getBoolean("restore", true));
			assertFalse(prefs.getBoolean("first", true));
			// pr must be left as an empty string, since the null default would fail this check if
			// the key were removed.
			assertEquals("", prefs.getString("pr", null));
		}
		// State 3 is none of the handled ones, so purchaseResponse returns false.
		assertFalse(app.purchaseResponse(purchase(3)));
	}

	@Test
	public void refundWithNoActivityWaitsForTheNextStart() throws Exception {
		Launch.noActivity();
		// With no activity, the refund can't reach the game, so purchaseResponse returns false and
		// keeps the product id in pr.
		assertFalse(app.purchaseResponse(purchase(Purchase.REFUNDED)));
		assertEquals("item", prefs.getString("pr", ""));
		assertEquals(0, count("Unity", "transactionRefunded"));
		// The next activity start delivers the kept refund once and then empties pr.
		Robolectric.buildActivity(UnityMagmaActivity.class).setup();
		assertEquals(1, count("Unity", "Plugin transactionRefunded item"));
		assertEquals("", prefs.getString("pr", null));
	}

	@Test
	public void responseCodeReachesItsRequestOnce() {
		Billing.initialize(app, app, true);
		Billing.requestRestoreTransactions();
		idle();
		// The restore's RESPONSE_CODE broadcast finds its registered request once, and that
		// request handles code 0.
		assertEquals(1, count(BILLING_LOG, "RespondCode match"));
		assertEquals(1, count(BILLING_LOG, "RestoreTransactionsRequest response code : 0"));
		// Sending the same broadcast again must not match, so a request answers only its first
		// RESPONSE_CODE.
		app.sendBroadcast(lastBroadcast("RESPONSE_CODE"));
		idle();
		assertEquals(1, count(BILLING_LOG, "RespondCode match"));
		assertEquals(1, count(BILLING_LOG, "RespondCode Not match"));
	}

	@Test
	public void restoreFromTheGameAndFromTheDialog() {
		Robolectric.buildActivity(UnityMagmaActivity.class).setup();
		UnityMagmaActivity.OpenRestoreInApp();
		idle();
		// Two restores so far: the first start's and the game's.
		assertEquals(2, count("Market", "RESTORE_TRANSACTIONS"));
		UnityMagmaActivity.restorePurchaseDialog();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Restore Purchase", shadowOf(dialog).getTitle());
		// The negative button must close the dialog without sending a restore.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(2, count("Market", "RESTORE_TRANSACTIONS"));
		UnityMagmaActivity.restorePurchaseDialog();
		idle();
		// The positive button must send the third restore.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(3, count("Market", "RESTORE_TRANSACTIONS"));
	}

	@Test
	public void terminateUnbindsTheMarket() {
		// Terminating the app must unbind the single market connection.
		app.onTerminate();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}
}
