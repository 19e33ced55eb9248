/*
 * Receives billing-support results and each verified purchase; a false return from
 * purchaseResponse withholds that purchase's confirmation.
 */
package com.jalreto.lib.InAppBilling;

public interface BillingEventListener {
	public void billingSupported(boolean isSupported);

	public boolean purchaseResponse(Purchase purchase);
}
