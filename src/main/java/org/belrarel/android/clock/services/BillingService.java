/*
 * Started service that runs the billing exchange synchronously through
 * MarketBillingService.sendBillingRequest. onCreate asks once whether billing is supported and
 * stores the answer in BillingManager. Each REQUEST_PURCHASE start sends a purchase request and,
 * on success, fetches the purchase information for the returned notification id. That signed
 * answer goes through BillingSecurity.verifyPurchase. Every returned purchase then reaches
 * BillingManager.transactionComplete, and a PURCHASED premium order is also written to the
 * application's PurchaseDatabase.
 */
package org.belrarel.android.clock.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import com.android.vending.billing.MarketBillingService;

import org.belrarel.android.clock.ClockApplication;
import org.belrarel.android.clock.billing.BillingConstants;
import org.belrarel.android.clock.billing.BillingConstants.PurchaseState;
import org.belrarel.android.clock.billing.BillingManager;
import org.belrarel.android.clock.billing.BillingSecurity;

/**
 * Talks to the store's billing service: asks whether billing is supported, requests purchases and
 * fetches their state with a nonce. Each verified result becomes BillingManager's last transaction; a
 * PURCHASED premium order is recorded as ad free.
 */
public class BillingService extends Service {
	private static final String TAG = BillingService.class.getSimpleName();

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs once per service instance, before its first onStartCommand, so the supported flag
		// is set by the time a purchase is handled.
		Bundle response = MarketBillingService.sendBillingRequest(makeRequestBundle(BillingConstants.CHECK_BILLING_SUPPORTED));
		BillingManager.setBillingSupported(response.getInt(BillingConstants.BILLING_RESPONSE_RESPONSE_CODE) == BillingConstants.RESULT_OK);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or any other action is ignored, and the service does nothing for that
		// start.
		if (intent != null && TextUtils.equals(intent.getAction(), "org.belrarel.android.clock.action.REQUEST_PURCHASE")) {
			requestPurchase(intent.getStringExtra("product_id"));
		}
		// START_NOT_STICKY: if the process is killed, the service is not recreated just to receive
		// a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// No binding; work only arrives through startService.
		return null;
	}

	/**
	 * Every request carries the method, API version 1 and this package's name; callers add the
	 * keys specific to their method.
	 */
	private Bundle makeRequestBundle(String method) {
		Bundle request = new Bundle();
		request.putString(BillingConstants.BILLING_REQUEST_METHOD, method);
		request.putInt(BillingConstants.BILLING_REQUEST_API_VERSION, 1);
		request.putString(BillingConstants.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
		return request;
	}

	private void requestPurchase(String productId) {
		Bundle request = makeRequestBundle(BillingConstants.REQUEST_PURCHASE);
		request.putString(BillingConstants.BILLING_REQUEST_ITEM_ID, productId);
		Bundle response = MarketBillingService.sendBillingRequest(request);
		int responseCode = response.getInt(BillingConstants.BILLING_RESPONSE_RESPONSE_CODE);
		if (responseCode != BillingConstants.RESULT_OK) {
			// A non-OK code ends the attempt after logging; BillingManager is never told, so a
			// waiting handler gets no message.
			Log.w(TAG, new StringBuffer("Purchase request failed: ").append(responseCode).toString());
			return;
		}
		// The notification id from the purchase answer names which purchase information to fetch
		// next.
		getPurchaseInformation(response.getString(BillingConstants.NOTIFICATION_ID));
	}

	private void getPurchaseInformation(String notificationId) {
		Bundle request = makeRequestBundle(BillingConstants.GET_PURCHASE_INFORMATION);
		// A fresh nonce goes into every information request.
		request.putLong(BillingConstants.BILLING_REQUEST_NONCE, BillingSecurity.generateNonce());
		request.putStringArray(BillingConstants.BILLING_REQUEST_NOTIFY_IDS, new String[] { notificationId });
		Bundle response = MarketBillingService.sendBillingRequest(request);

		ArrayList purchases = BillingSecurity.verifyPurchase(response.getString(BillingConstants.INAPP_SIGNED_DATA),
				response.getString(BillingConstants.INAPP_SIGNATURE));
		// A null list means the answer was refused; nothing is recorded and no handler is
		// messaged.
		if (purchases == null) {
			Log.w(TAG, "Purchase information refused.");
			return;
		}
		for (int i = 0; i < purchases.size(); i++) {
			BillingSecurity.Purchase purchase = (BillingSecurity.Purchase) purchases.get(i);
			// verifyPurchase keeps a PURCHASED order only when its signature was verified.
			if (purchase.purchaseState == PurchaseState.PURCHASED
					&& TextUtils.equals(purchase.productId, "org.belrarel.android.worldclock.premium")) {
				((ClockApplication) getApplication()).getDatabase().addPurchase(purchase.productId);
			}
			// Every returned purchase is reported, whatever its state or product, each replacing
			// the previous one as the last transaction.
			BillingManager.transactionComplete(purchase);
		}
	}
}
