/*
 * Sends a RESTORE_TRANSACTIONS request carrying a nonce from BillingManager.generateNonce() and
 * returns the market's answer.
 */
package com.jalreto.lib.InAppBilling;

import android.os.Bundle;
import android.os.RemoteException;

final class RestoreTransactionsRequest extends BillingRequest {

	@Override
	protected Bundle run() throws RemoteException {
		Bundle request = BillingManager.createBaseRequest("RESTORE_TRANSACTIONS");
		request.putLong("NONCE", BillingManager.generateNonce());
		return BillingManager.sendRequest(request);
	}
}
