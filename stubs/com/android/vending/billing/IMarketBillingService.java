// Stand-in for the market's billing service interface: in-process binder only.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IMarketBillingService {

	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService {

		public static IMarketBillingService asInterface(IBinder binder) {
			return (IMarketBillingService) binder;
		}
	}
}
