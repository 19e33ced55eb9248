/*
 * Adapts Android service binding to BillingService by binding itself to the market billing
 * service, wrapping the binder as IMarketBillingService, and forwarding connect and disconnect
 * events to the connection given to bind. bind must happen before sendRequest, and isConnected
 * reports whether a service reference is currently held.
 */
package com.jalreto.lib.InAppBilling;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

final class MarketBillingConnector implements ServiceConnection, BillingService {

	/**
	 * Set by bind and receives every forwarded callback; unbind ignores its argument and always
	 * unbinds this object.
	 */
	private ServiceConnection connection;
	private IMarketBillingService marketService;

	@Override
	public Bundle sendRequest(Bundle request) throws RemoteException {
		return marketService.sendBillingRequest(request);
	}

	@Override
	public boolean isConnected() {
		return marketService != null;
	}

	@Override
	public boolean bind(Context context, ServiceConnection connection) {
		this.connection = connection;
		// A service intent must name the market's package.
		return context.bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void unbind(Context context, ServiceConnection connection) {
		context.unbindService(this);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The service reference is stored before forwarding, so the forwarded callback already
		// sees isConnected as true.
		this.marketService = IMarketBillingService.Stub.asInterface(service);
		connection.onServiceConnected(name, service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Cleared before forwarding, so the listener sees isConnected as false.
		this.marketService = null;
		connection.onServiceDisconnected(name);
	}
}
