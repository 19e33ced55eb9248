/*
 * Sends a purchase request for one product id, then fires the PURCHASE_INTENT the market returns.
 */
package com.jalreto.lib.InAppBilling;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.RemoteException;

final class RequestPurchaseRequest extends BillingRequest {

	private final String productID;

	RequestPurchaseRequest(String productID) {
		this.productID = productID;
	}

	@Override
	protected Bundle run() throws RemoteException {
		Bundle response = BillingManager.sendRequest(BillingManager.createPurchaseRequest(productID, null));
		// Starts the market's checkout screen.
		try {
			BillingManager.sendPendingIntent(response.getParcelable("PURCHASE_INTENT"));
		} catch (PendingIntent.CanceledException e) {
			if (BillingLog.enabled) {
				BillingLog.log("Purchase intent canceled : " + productID);
			}
		}
		return response;
	}
}
