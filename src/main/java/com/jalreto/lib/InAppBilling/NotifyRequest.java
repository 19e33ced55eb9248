/*
 * Builds a GET_PURCHASE_INFORMATION request for a single notification id, adds a nonce from
 * BillingManager.generateNonce() and sends it through BillingManager.
 */
package com.jalreto.lib.InAppBilling;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Asks the market for the purchase behind an IN_APP_NOTIFY.
 */
final class NotifyRequest extends BillingRequest {

	private final String notificationId;

	NotifyRequest(String notificationId) {
		this.notificationId = notificationId;
	}

	@Override
	protected Bundle run() throws RemoteException {
		Bundle request = BillingManager.createBaseRequest("GET_PURCHASE_INFORMATION");
		request.putLong("NONCE", BillingManager.generateNonce());
		// The market field takes an array of ids, and each NotifyRequest carries exactly one.
		request.putStringArray("NOTIFY_IDS", new String[] { notificationId });
		return BillingManager.sendRequest(request);
	}
}
