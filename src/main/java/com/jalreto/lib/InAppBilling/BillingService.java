package com.jalreto.lib.InAppBilling;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;

/**
 * Connection to the market's billing service, as BillingManager uses it.
 */
interface BillingService {
	public Bundle sendRequest(Bundle request) throws RemoteException;

	public boolean isConnected();

	public boolean bind(Context context, ServiceConnection connection);

	public void unbind(Context context, ServiceConnection connection);
}
