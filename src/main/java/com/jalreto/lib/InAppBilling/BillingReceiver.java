package com.jalreto.lib.InAppBilling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Declared in the manifest for the market's IN_APP_NOTIFY, RESPONSE_CODE and PURCHASE_STATE_CHANGED.
 */
public class BillingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		BillingManager.onBroadcastReceived(this, context, intent);
	}
}
