/*
 * Holds all in-app billing state in static fields and drives the flow between the app, the market
 * billing service and its broadcasts. initialize must run before any other call, since it creates
 * the queue, callback map, nonce set and connector; terminate unbinds and drops them again.
 * Requests are queued and drained once the service connects, and broadcasts are routed by action
 * to the notification, response-code and purchase-state handlers. Purchase-state data must pass an
 * RSA signature check and a nonce check before each purchase reaches the listener and is confirmed
 * back to the service.
 */
package com.jalreto.lib.InAppBilling;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cette classe est réservée aux travaux privés de In App Billing Utilisez Billing le cas échéant !
 * 
 */
final class BillingManager {

	/**
	 * Kept from initialize and used both to bind or unbind the service and to send pending
	 * intents.
	 */
	private static Context context;
	private static BillingEventListener listener;

	private static ServiceConnectionHandler serviceConnection;
	/**
	 * FIFO queue filled by enqueueRequest; processPendingRequests removes requests from its head
	 * only once they report complete.
	 */
	private static LinkedList<BillingRequest> pendingRequests;
	/**
	 * Requests waiting for a RESPONSE_CODE broadcast, keyed by request id; each entry is handled
	 * once and then removed.
	 */
	private static HashMap<Long, BillingRequest> requestCallbacks;
	private static SecureRandom random;
	private static BillingService billingService;

	/**
	 * Nonces handed out by generateNonce; parsePurchases accepts a payload only if its nonce is
	 * here and removes it afterwards, so the same payload delivered twice is rejected the second
	 * time.
	 */
	private static HashSet<Long> nonces;

	/**
	 * Cached at initialize and written into every request built by createBaseRequest.
	 */
	private static String packageName;

	protected static final Bundle sendRequest(Bundle request) throws RemoteException {
		return billingService.sendRequest(request);
	}

	/**
	 * Builds on the base request; when developerPayload is null the DEVELOPER_PAYLOAD key is left
	 * out of the Bundle entirely rather than stored as null.
	 */
	protected static final Bundle createPurchaseRequest(String productId, String developerPayload) {
		Bundle request = createBaseRequest("REQUEST_PURCHASE");
		request.putString("ITEM_ID", productId);
		if (developerPayload != null) {
			request.putString("DEVELOPER_PAYLOAD", developerPayload);
		}
		return request;
	}

	/**
	 * Unbinds first, while serviceConnection is still set, then drops the collections; context,
	 * listener and billingService are kept, but any later request needs initialize again because
	 * the queue, map and nonce set are now null.
	 */
	protected static final void terminate() {
		if (BillingLog.enabled) {
			BillingLog.log("BillingManager.terminate");
		}
		unbindService();
		nonces = null;
		pendingRequests = null;
		requestCallbacks = null;
		serviceConnection = null;
		random = null;
	}

	/**
	 * A matching request receives the code and is forgotten; an id with no entry, including the -1
	 * used when the broadcast lacks request_id, is only logged.
	 */
	private static final void onResponseCode(long requestId, int responseCode) {
		BillingRequest request = requestCallbacks.get(Long.valueOf(requestId));
		if (request != null) {
			if (BillingLog.enabled) {
				BillingLog.log("RespondCode match");
			}
			request.handleResponseCode(responseCode);
			requestCallbacks.remove(Long.valueOf(requestId));
		} else {
			if (BillingLog.enabled) {
				BillingLog.log("RespondCode Not match");
			}
		}
	}

	/**
	 * Fires the pending intent with the stored context and an empty fill-in Intent.
	 */
	protected static final void sendPendingIntent(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
		pendingIntent.send(context, 0, new Intent());
	}

	/**
	 * Dispatches on the intent action; any action other than the three billing ones is ignored.
	 */
	protected static final void onBroadcastReceived(BroadcastReceiver receiver, Context context, Intent intent) {
		if (BillingLog.enabled) {
			BillingLog.log("BillingManager.onBroadCastReceive");
		}
		if (intent == null) {
			if (BillingLog.enabled) {
				BillingLog.log("Null intent");
			}
		} else {
			String action = intent.getAction();
			if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
				String notificationId = intent.getStringExtra("notification_id");
				if (BillingLog.enabled) {
					BillingLog.log("ACTION_NOTIFY");
					BillingLog.log("" + notificationId);
				}
				onNotify(notificationId);
			} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
				long requestId = intent.getLongExtra("request_id", -1L);
				int responseCode = intent.getIntExtra("response_code", 6);

				if (BillingLog.enabled) {
					BillingLog.log("ACTION_RESPONSE_CODE");
					BillingLog.log("" + requestId);
					BillingLog.log("" + responseCode);

				}
				onResponseCode(requestId, responseCode);
			} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
				// Signed data and signature are passed on unchanged, since the signature covers
				// the exact JSON string.
				String json = intent.getStringExtra("inapp_signed_data");
				String signature = intent.getStringExtra("inapp_signature");
				if (BillingLog.enabled) {
					BillingLog.log("ACTION_PURCHASE_STATE_CHANGED");
					BillingLog.log("" + json);
					BillingLog.log("" + signature);
				}
				onPurchaseStateChanged(json, signature);
			}
		}
	}

	/**
	 * Only logs; the connector clears its own service reference before this runs, and queued
	 * requests stay in place.
	 */
	protected static final void onServiceDisconnected(ComponentName name) {
		if (BillingLog.enabled) {
			BillingLog.log("Disconnected from service !");
		}
	}

	protected static final void onServiceConnected(ComponentName name, IBinder binder) {
		if (BillingLog.enabled) {
			BillingLog.log("Connected to service !");
		}
		// Draining the queue on connect lets requests enqueued before the binding finished go out
		// now.
		processPendingRequests();
	}

	/**
	 * 
	 * @param context
	 *            Le contexte de l'appel !
	 * @param eventListener
	 *            Callback
	 * @param enableLog
	 *            Si true on log !
	 **/

	protected static final void initialize(Context context, BillingEventListener eventListener, boolean enableLog) {
		// Set first so that this method's own log line already respects the flag.
		BillingLog.enabled = enableLog;
		if (BillingLog.enabled) {
			BillingLog.log("BillingManager.initialize");
		}

		BillingManager.context = context;
		BillingManager.listener = eventListener;

		// Every call builds fresh state, so a second initialize discards earlier pending requests,
		// callbacks and nonces.
		random = new SecureRandom();
		nonces = new HashSet<Long>();
		pendingRequests = new LinkedList<BillingRequest>();
		requestCallbacks = new HashMap<Long, BillingRequest>();
		serviceConnection = new ServiceConnectionHandler();
		billingService = new MarketBillingConnector();

		packageName = context.getPackageName();
	}

	/**
	 * Ajoute une requête dans pendingRequests
	 */

	protected static final void enqueueRequest(BillingRequest request) {
		// Appended at the tail, so requests are drained in the order they were enqueued.
		pendingRequests.add(request);
	}

	protected static final void requestPurchase(String productID) {
		new RequestPurchaseRequest(productID).execute();
	}

	protected static final void notifyBillingSupported(boolean isSupported) {
		// A null listener is allowed; support results are then dropped.
		if (listener != null) {
			listener.billingSupported(isSupported);
		}
	}

	private static final void confirmNotifications(String[] notificationIds) {
		new ConfirmNotificationsRequest(notificationIds).execute();
	}

	/**
	 * Every request carries API_VERSION 1, its request type and this app's package name; the
	 * specific builders add their own keys on top.
	 */
	protected static final Bundle createBaseRequest(String requestType) {
		Bundle request = new Bundle();
		request.putInt("API_VERSION", 1);
		request.putString("BILLING_REQUEST", requestType);
		request.putString("PACKAGE_NAME", packageName);
		return request;
	}

	/**
	 * Keyed by requestId, so registering a second request with the same id replaces the first one.
	 */
	protected static final void registerRequest(BillingRequest request) {
		requestCallbacks.put(Long.valueOf(request.requestId), request);
	}

	/**
	 * Returns true at once when a service is already held; otherwise returns whether binding could
	 * be started, and the actual connection arrives later through onServiceConnected.
	 */
	protected static final boolean bindService() {
		if (billingService.isConnected()) {
			return true;
		}
		if (BillingLog.enabled) {
			BillingLog.log("Binding to service...");
		}
		return billingService.bind(context, serviceConnection);
	}

	/**
	 * Decodes the public key on each call, runs SHA1withRSA over the message bytes and checks the
	 * Base64-decoded signature; any exception is printed and leaves the result false.
	 */
	private static final boolean verifySignature(String msg, String signature) {
		boolean result = false;
		try {
			PublicKey key = decodePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlPulgA9Nd/WqyrNuhwh8sf2lXBeJdHnKMrRoixNWkT/WvCPMJq64lFo9nrEztC9NGrtListvyWJkGYC/tYU0vy1pxLbuzKR5Gi2/rUYJNoyg30FH3kYQMro7+d9xi89aOlcgY2woSS08EiVTQKIYNh9ck/Z3lqpiL3WJ0OWEoBcnC0Mqi8MaVO93+gKhiUMbLcBaCV6nKh9uecmc/9LCDmDC+JiJiwLaz54TWUFMZLrpQg+nTkenIOaVSwy+8mIGNU8qLnQ4EQ9XWmqCXis7kvSBR1f15o47tSCH/NTK0jazdX9XkE08+VD2rf93HFy04PIkWythxIYf1/x6+NDxuwIDAQAB");
			Signature sig = null;

			sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(msg.getBytes());
			if (sig.verify(Base64.decode(signature))) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Decode a Base64 publicKey
	 * 
	 * @param encodedPublicKey
	 *            The Base64 publicKey.
	 */
	private static final PublicKey decodePublicKey(String encodedPublicKey) {
		// Expects Base64 of an X.509 SubjectPublicKeyInfo structure; on any failure the exception
		// is printed and null is returned.
		PublicKey result = null;
		try {
			byte[] decodedKey = Base64.decode(encodedPublicKey);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			result = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * Lance la requête RequestBillingSupportedRequest
	 */

	protected static final void requestBillingSupported() {
		new RequestBillingSupportedRequest().execute();
	}

	/**
	 * A null or empty signature skips verification entirely, so such data is treated as unverified
	 * and nothing reaches the listener.
	 */
	private static final void onPurchaseStateChanged(String json, String signature) {
		boolean isVerified = false;
		if (!TextUtils.isEmpty(signature)) {
			isVerified = verifySignature(json, signature);
		}
		if (!isVerified) {
			if (BillingLog.enabled) {
				BillingLog.log("NOT VERIFIED");
			}
		} else {
			if (BillingLog.enabled) {
				BillingLog.log("VERIFIED");
			}
			// parsePurchases returns null for an unknown nonce or malformed JSON, which ends
			// handling with no listener call and no confirmation.
			ArrayList purchases = parsePurchases(json, signature);
			if (purchases != null) {
				ArrayList<String> notificationsIds = new ArrayList<String>();
				int i = 0;
				for (int count = purchases.size(); i < count; ++i) {
					Purchase purchase = (Purchase) purchases.get(i);
					// A purchase is confirmed only if it has a notificationId and the listener,
					// when set, returns true; with no listener, every purchase with an id is
					// confirmed. For example, three purchases where one lacks an id and the
					// listener rejects another lead to one confirmed id.
					boolean confirm = (purchase.notificationId != null);
					if (listener != null) {
						if (!listener.purchaseResponse(purchase)) {
							confirm = false;
						}
					}
					if (confirm) {
						notificationsIds.add(purchase.notificationId);
					}
				}
				// All accepted ids go out in a single confirmation request, and none is sent when
				// the list is empty.
				if (!notificationsIds.isEmpty()) {
					confirmNotifications(notificationsIds.toArray(new String[notificationsIds.size()]));
				}
			}
		}
	}

	/**
	 * The nonce is read with optLong, so a payload without one yields 0, which must also be in the
	 * set to pass. A missing orders array gives an empty list, while a missing packageName,
	 * productId, purchaseTime or purchaseState throws and makes the whole result null.
	 */
	private static final ArrayList parsePurchases(String json, String signature) {
		ArrayList purchases = null;
		ArrayList localArrayList2 = new ArrayList();
		try {
			JSONObject localJSONObject = new JSONObject(json);
			long nonce = localJSONObject.optLong("nonce");
			if (!nonces.contains(Long.valueOf(nonce))) {
				if (BillingLog.enabled) {
					BillingLog.log("NONCE FAIL");
				}
			} else {
				if (BillingLog.enabled) {
					BillingLog.log("NONCE OK");
				}

				JSONArray localJSONArray = localJSONObject.optJSONArray("orders");
				if (localJSONArray != null) {
					int i = 0;
					for (int j = localJSONArray.length(); i < j; ++i) {
						JSONObject jsonObject = localJSONArray.getJSONObject(i);
						Purchase localPurchase = new Purchase();
						localPurchase.notificationId = jsonObject.optString("notificationId", null);
						localPurchase.orderId = jsonObject.optString("orderId", null);
						localPurchase.packageName = jsonObject.getString("packageName");
						localPurchase.productId = jsonObject.getString("productId");
						localPurchase.developerPayload = jsonObject.optString("developerPayload", null);
						localPurchase.purchaseTime = jsonObject.getLong("purchaseTime");
						localPurchase.purchaseState = jsonObject.getInt("purchaseState");
						localPurchase.purchaseToken = jsonObject.optString("purchaseToken", null);
						localArrayList2.add(localPurchase);

						if (BillingLog.enabled) {
							BillingLog.log("Adding : " + localPurchase.productId);
						}
					}
				}
				// Reached only after every order parsed, so a payload that throws leaves its nonce
				// in the set.
				nonces.remove(Long.valueOf(nonce));
				purchases = localArrayList2;

			}
		} catch (JSONException localJSONException) {
		}
		return purchases;
	}

	protected static final void requestRestoreTransactions() {
		new RestoreTransactionsRequest().execute();
	}

	/**
	 * Each IN_APP_NOTIFY broadcast becomes its own request carrying that notification id.
	 */
	private static final void onNotify(String notificationId) {
		new NotifyRequest(notificationId).execute();
	}

	protected static final boolean isBillingServiceBound() {
		return billingService.isConnected();
	}

	/**
	 * Draws a random 64-bit value and records it before returning it; the caller includes it in
	 * its request so the reply can be matched in parsePurchases.
	 */
	protected static final long generateNonce() {
		long l = random.nextLong();
		nonces.add(Long.valueOf(l));
		return l;
	}

	private static final void unbindService() {
		// Only unbinds when the connector currently holds a service reference.
		if (billingService.isConnected()) {
			if (BillingLog.enabled) {
				BillingLog.log("Unbinding service...");
			}
			billingService.unbind(context, serviceConnection);
		}
	}

	/**
	 * Traite les requêtes en attente ; si l'une d'elles ne peut pas aboutir, le service est lié à nouveau.
	 */
	private static final void processPendingRequests() {
		// Walks the queue from its head: each request reporting complete is removed and the next
		// is checked, and the first incomplete one stops the loop while staying queued. An empty
		// queue returns without binding.
		while (true) {
			BillingRequest request = pendingRequests.peek();
			if (request == null) {
				return;
			}
			if (request.isComplete()) {
				pendingRequests.remove();
			} else {
				break;
			}
		}
		// Reached only when an incomplete request is left; if the service is already held,
		// bindService returns without binding again.
		bindService();
	}
}
