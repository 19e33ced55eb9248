/*
 * Holds no state of its own: each callback passes its arguments unchanged to BillingManager's
 * static onServiceConnected or onServiceDisconnected, which keep the binding.
 */
package com.jalreto.lib.InAppBilling;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Hands the market service's connect and disconnect on to BillingManager.
 */
final class ServiceConnectionHandler implements ServiceConnection {

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		BillingManager.onServiceConnected(name, service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		BillingManager.onServiceDisconnected(name);
	}
}
