// Stand-in for the market's billing service (billing is not rebuilt): it logs each request under
// "Market", answers RESPONSE_CODE 0 and broadcasts the market's answers; it has no key, so its
// purchase data is unsigned, and it never answers paid.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingService extends Service {

	private static final String ACTION = "com.android.vending.billing.";
	private static final int UNPAID = 1;

	private final HashMap<String, String> notifiedItems = new HashMap<String, String>();
	private long lastId;

	@Override
	public IBinder onBind(Intent intent) {
		return new IMarketBillingService.Stub() {
			@Override
			public Bundle sendBillingRequest(Bundle request) {
				return answer(request);
			}
		};
	}

	private Bundle answer(Bundle request) {
		StringBuilder line = new StringBuilder();
		for (String key : request.keySet()) {
			Object value = request.get(key);
			line.append(key).append('=').append(value instanceof String[] ? Arrays.toString((String[]) value) : value).append(' ');
		}
		Log.i("Market", line.toString());
		String type = request.getString("BILLING_REQUEST");
		String packageName = request.getString("PACKAGE_NAME");
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", 0);
		if ("CHECK_BILLING_SUPPORTED".equals(type)) {
			return response;
		}
		long requestId = ++lastId;
		response.putLong("REQUEST_ID", requestId);
		broadcast(packageName, new Intent(ACTION + "RESPONSE_CODE").putExtra("request_id", requestId).putExtra("response_code", 0));
		if ("REQUEST_PURCHASE".equals(type)) {
			String itemId = request.getString("ITEM_ID");
			Intent checkout = new Intent(Intent.ACTION_VIEW, Uri.parse("market://checkout?item=" + itemId));
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(this, (int) requestId, checkout, PendingIntent.FLAG_IMMUTABLE));
			String notificationId = String.valueOf(++lastId);
			notifiedItems.put(notificationId, itemId);
			broadcast(packageName, new Intent(ACTION + "IN_APP_NOTIFY").putExtra("notification_id", notificationId));
		} else if ("GET_PURCHASE_INFORMATION".equals(type) || "RESTORE_TRANSACTIONS".equals(type)) {
			// RESTORE_TRANSACTIONS carries no NOTIFY_IDS, so this stub always answers it with an
			// empty orders list. The market instead returns the account's managed purchases.
			String[] notificationIds = request.containsKey("NOTIFY_IDS") ? request.getStringArray("NOTIFY_IDS") : new String[0];
			broadcast(packageName, new Intent(ACTION + "PURCHASE_STATE_CHANGED")
					.putExtra("inapp_signed_data", purchaseData(request.getLong("NONCE"), packageName, notificationIds))
					.putExtra("inapp_signature", ""));
		}
		return response;
	}

	private String purchaseData(long nonce, String packageName, String[] notificationIds) {
		try {
			JSONArray orders = new JSONArray();
			for (String notificationId : notificationIds) {
				orders.put(new JSONObject().put("notificationId", notificationId).put("orderId", "order." + notificationId)
						.put("packageName", packageName).put("productId", notifiedItems.get(notificationId))
						.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", UNPAID));
			}
			return new JSONObject().put("nonce", nonce).put("orders", orders).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void broadcast(String packageName, Intent intent) {
		sendBroadcast(intent.setPackage(packageName));
	}
}
