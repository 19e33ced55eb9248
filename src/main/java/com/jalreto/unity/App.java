/*
 * Starts billing when the process starts and passes billing callbacks on to UnityMagmaActivity,
 * keeping its state between runs in the default shared preferences. The flag "restore" is set
 * before a purchase is handled and cleared only when the activity accepts a response. "pr" holds
 * the product of a state 1 or 2 purchase until it is handled, so the activity's askRefund can
 * report it as refunded on the next launch.
 */
package com.jalreto.unity;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalreto.lib.InAppBilling.Billing;
import com.jalreto.lib.InAppBilling.BillingEventListener;
import com.jalreto.lib.InAppBilling.Purchase;

public class App extends Application implements BillingEventListener {
	
	public void onCreate()
	{
		super.onCreate();
		Billing.initialize(this,this ,false);
		Billing.requestBillingSupported();
		// A restore is requested when an earlier purchase was left unhandled, or when no response
		// has ever been accepted, because "first" defaults to true.
		if (this.needRestore() || firsttimelaunch())
		{
			UnityMagmaActivity.OpenRestoreInApp();
		}
	}

	private boolean needRestore()
	{
		SharedPreferences iab_checks = PreferenceManager.getDefaultSharedPreferences(this);
		return iab_checks.getBoolean("restore", false);
	}
	
	private boolean firsttimelaunch()
	{
		SharedPreferences iab_checks = PreferenceManager.getDefaultSharedPreferences(this);
		return iab_checks.getBoolean("first", true);
		
	}
	
	@Override
	public void onTerminate()
	{
		Billing.terminate();
		super.onTerminate();
	}

	@Override
	public void billingSupported(boolean isSupported) 
	{
		if (!isSupported)
		{
			UnityMagmaActivity.purchaseNotSupported();
		}		
	}

	@Override
	public boolean purchaseResponse(Purchase item) 
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
	
		editor.putBoolean("restore", true);
		if (item.purchaseState == 2 || item.purchaseState == 1)
		{
			editor.putString("pr", item.productId);
		}
		editor.commit();
		
		boolean ret = false;
		try
		{
			if (UnityMagmaActivity.purchaseResponse(item))
			{
				// Clearing pr once the activity accepts the response keeps askRefund from sending
				// a second refund for it.
				editor.putString("pr", "");
				editor.commit();
				ret = true;
			}
		}
		catch(Exception e)
		{
			// any failure counts as not handled
		}
		return ret;
	}
}
