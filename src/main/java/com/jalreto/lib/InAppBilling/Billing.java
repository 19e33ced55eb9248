package com.jalreto.lib.InAppBilling;

import android.content.Context;

/**
 * Classe permettant de vendre des objets in-app au sein d'une application.
 * 
 */
public final class Billing {

	/**
	 * Holds only static entry points, so the private constructor keeps it from being instantiated.
	 */
	private Billing() {
	}

	/**
	 * Initialise et prépare le service Billing de Google Pensez à appelez la méthode terminate().
	 * 
	 * @param context
	 *            Le contexte de l'activité
	 * @param eventListener
	 *            Callback
	 * @param debug
	 *            Active le mode de debug dans le LogCat
	 */
	public static final void initialize(Context context, BillingEventListener eventListener, boolean debug) {
		// Call this before any other method here: the queues, nonce set and service connector are
		// created only by this call.
		BillingManager.initialize(context, eventListener, debug);
	}

	/**
	 * Appelez la méthode terminate() si le Billing n'est plus nécessaire Spécialement lors de la méthode onDestroy() de la MainActivity
	 */
	public static final void terminate() {
		// Clears the queues and nonce set, so any later request needs a fresh initialize().
		BillingManager.terminate();
	}

	/**
	 * Vérifie si le service est accessible. Le résultat est remonté par le BillingEventListener.
	 */
	public static final void requestBillingSupported() {
		BillingManager.requestBillingSupported();
	}

	/**
	 * Permet d'acheter un item
	 * 
	 * @param productID
	 *            SKU de l'item
	 */
	public static final void requestPurchase(String productID) {
		BillingManager.requestPurchase(productID);
	}

	/**
	 * Permet de récupérer d'anciennes transactions et les remonter par le BillingEventListener.
	 */
	public static final void requestRestoreTransactions() {
		BillingManager.requestRestoreTransactions();
	}
}
