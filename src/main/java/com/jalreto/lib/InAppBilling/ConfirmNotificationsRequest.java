/*
 * Sends a CONFIRM_NOTIFICATIONS request listing the given notification ids, passing the array as
 * given, and returns the market's answer to BillingRequest's send path.
 */
package com.jalreto.lib.InAppBilling;

import android.os.Bundle;
import android.os.RemoteException;

final class ConfirmNotificationsRequest extends BillingRequest {

	private final String[] notificationIds;

	ConfirmNotificationsRequest(String[] notificationIds) {
		this.notificationIds = notificationIds;
	}

	@Override
	protected Bundle run() throws RemoteException {
		Bundle request = BillingManager.createBaseRequest("CONFIRM_NOTIFICATIONS");
		request.putStringArray("NOTIFY_IDS", notificationIds);
		return BillingManager.sendRequest(request);
	}
}
