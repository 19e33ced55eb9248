/*
 * Holds one order parsed from verified purchase-state JSON and handed to the listener;
 * purchaseState is compared against the three state constants, and the android.test product ids
 * trigger the market's static test responses.
 */
package com.jalreto.lib.InAppBilling;

public final class Purchase {

	public final static int PURCHASED = 0;
	public final static int CANCELED = 1;
	public final static int REFUNDED = 2;

	public static final String TEST_ITEM_PURCHASED = "android.test.purchased";
	public static final String TEST_ITEM_CANCELED = "android.test.canceled";
	public static final String TEST_ITEM_REFUNDED = "android.test.refunded";
	public static final String TEST_ITEM_UNAVAILABLE = "android.test.item_unavailable";


	/**
	 * Null when the JSON has no notificationId; such a purchase is never confirmed.
	 */
	public String notificationId;
	public String orderId;
	public String packageName;
	public String productId;
	public long purchaseTime;
	public int purchaseState;
	public String developerPayload;
	public String purchaseToken;
}
