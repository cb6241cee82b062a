/*
 * Every request gets RESPONSE_CODE 0 and no REQUEST_ID, and a purchase returns a notification id
 * where the Market service returns a PURCHASE_INTENT.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the app store's in-app billing service (Android Market's MarketBillingService, which an
 * app binds with com.android.vending.billing.MarketBillingService.BIND), which can't be had here. It is
 * called in-process and answers at once: the notification id of a purchase and the purchase information
 * come in the answer itself, not in later IN_APP_NOTIFY and PURCHASE_STATE_CHANGED broadcasts. Billing
 * is supported; every purchase is answered unpaid: one CANCELED order for the product, carrying the
 * nonce it was sent, with no signature. It makes no key and signs nothing.
 */
public final class MarketBillingService {
	private static final int PURCHASE_STATE_CANCELED = 1;

	// Product asked for, by notification id.
	private static HashMap notifications = new HashMap();

	private MarketBillingService() {
	}

	public static Bundle sendBillingRequest(Bundle request) {
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", 0);
		String method = request.getString("BILLING_REQUEST");
		if ("REQUEST_PURCHASE".equals(method)) {
			String notificationId = String.valueOf(notifications.size() + 1);
			notifications.put(notificationId, request.getString("ITEM_ID"));
			response.putString("notification_id", notificationId);
		} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
			response.putString("inapp_signed_data", purchaseInformation(request));
		}
		return response;
	}

	private static String purchaseInformation(Bundle request) {
		try {
			JSONArray orders = new JSONArray();
			String[] notifyIds = request.getStringArray("NOTIFY_IDS");
			for (int i = 0; i < notifyIds.length; i++) {
				JSONObject order = new JSONObject();
				order.put("notificationId", notifyIds[i]);
				order.put("orderId", "stand-in." + notifyIds[i]);
				order.put("packageName", request.getString("PACKAGE_NAME"));
				order.put("productId", notifications.get(notifyIds[i]));
				order.put("purchaseTime", System.currentTimeMillis());
				order.put("purchaseState", PURCHASE_STATE_CANCELED);
				orders.put(order);
			}
			JSONObject data = new JSONObject();
			data.put("nonce", request.getLong("NONCE"));
			data.put("orders", orders);
			return data.toString();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
