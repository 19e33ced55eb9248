package com.jalreto.lib.InAppBilling;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * A request to the market. It is sent at once when the service is connected, else queued until
 * BillingManager.processPendingRequests() completes it.
 */
abstract class BillingRequest {

	/**
	 * Market result code when the billing service can't be bound.
	 */
	private static final int RESULT_SERVICE_UNAVAILABLE = 2;

	protected long requestId;

	/**
	 * Sends the request and returns the market's answer.
	 */
	protected abstract Bundle run() throws RemoteException;

	/**
	 * Sends the request when the service is connected; false keeps it queued.
	 */
	protected boolean isComplete() {
		if (!BillingManager.isBillingServiceBound()) {
			return false;
		}
		try {
			Bundle response = run();
			// Only asynchronous requests get a REQUEST_ID, answered later by a RESPONSE_CODE broadcast.
			if (response.containsKey("REQUEST_ID")) {
				requestId = response.getLong("REQUEST_ID");
				BillingManager.registerRequest(this);
			}
			return true;
		} catch (RemoteException e) {
			if (BillingLog.enabled) {
				BillingLog.log("RemoteException : " + e);
			}
			return false;
		}
	}

	protected void execute() {
		if (!isComplete()) {
			if (BillingManager.bindService()) {
				BillingManager.enqueueRequest(this);
			} else {
				handleResponseCode(RESULT_SERVICE_UNAVAILABLE);
			}
		}
	}

	protected void handleResponseCode(int responseCode) {
		if (BillingLog.enabled) {
			BillingLog.log(getClass().getSimpleName() + " response code : " + responseCode);
		}
	}
}
