/*
 * Process-wide static state shared by the settings screen and BillingService. The service writes
 * the billing-supported flag and completed transactions here. A screen registers a Handler to be
 * told when a transaction lands, then reads getLastTransaction. requestPurchase only starts
 * BillingService with an action and the product id; the result comes back later through
 * transactionComplete.
 */
package org.belrarel.android.clock.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import org.belrarel.android.clock.services.BillingService;

/**
 * Static go-between for the settings screen and BillingService: whether billing is supported, purchase
 * requests, and the last transaction, of which the registered handler is told.
 */
public final class BillingManager {
	private static Handler transactionHandler;
	private static boolean billingSupported;
	private static BillingSecurity.Purchase lastTransaction;

	private BillingManager() {
	}

	public static void registerTransactionHandler(Handler handler) {
		// Replaces any earlier handler; only one screen is told at a time.
		transactionHandler = handler;
	}

	public static void unregisterTransactionHandler() {
		// Call when the screen goes away, so the static field stops holding its Handler.
		transactionHandler = null;
	}

	/**
	 * False until BillingService has heard from the store that billing is supported.
	 */
	public static boolean isBillingSupported() {
		return billingSupported;
	}

	public static void setBillingSupported(boolean supported) {
		billingSupported = supported;
	}

	/**
	 * Hands the purchase to BillingService, which asks the store.
	 */
	public static void requestPurchase(Context context, String productId) {
		Intent intent = new Intent(context, BillingService.class);
		// This action string is what BillingService.onStartCommand matches; the two must change
		// together.
		intent.setAction("org.belrarel.android.clock.action.REQUEST_PURCHASE");
		intent.putExtra("product_id", productId);
		context.startService(intent);
	}

	public static BillingSecurity.Purchase getLastTransaction() {
		return lastTransaction;
	}

	/**
	 * Makes the purchase the last transaction, then messages the registered handler, if any.
	 */
	public static void transactionComplete(BillingSecurity.Purchase purchase) {
		// Stored before messaging so the handler finds this purchase. Message 0 carries nothing,
		// so the receiver must call getLastTransaction. When one answer holds several purchases,
		// each overwrites the last and only the final one stays readable.
		lastTransaction = purchase;
		if (transactionHandler != null) {
			transactionHandler.sendEmptyMessage(0);
		}
	}
}
