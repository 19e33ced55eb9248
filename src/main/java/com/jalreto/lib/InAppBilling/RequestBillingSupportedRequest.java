/*
 * Asks the market whether billing is supported and passes the result to BillingManager.
 */
package com.jalreto.lib.InAppBilling;

import android.os.Bundle;
import android.os.RemoteException;

final class RequestBillingSupportedRequest extends BillingRequest {

	@Override
	protected Bundle run() throws RemoteException {
		// The market answers this one at once, with no REQUEST_ID.
		Bundle response = BillingManager.sendRequest(BillingManager.createBaseRequest("CHECK_BILLING_SUPPORTED"));
		handleResponseCode(response.getInt("RESPONSE_CODE"));
		return response;
	}

	/**
	 * This runs from run() with the market's code, or from execute() with code 2 when binding
	 * fails, so both paths reach notifyBillingSupported, and only 0 counts as supported.
	 */
	@Override
	protected void handleResponseCode(int responseCode) {
		super.handleResponseCode(responseCode);
		BillingManager.notifyBillingSupported(responseCode == 0);
	}
}
