/*
 * Logs the outcome of a purchase when BillingManager posts to this handler, which the preferences
 * activity registers. The state and product id come from BillingManager's last transaction, not
 * from the message.
 */
package org.belrarel.android.clock.activities;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.belrarel.android.clock.billing.BillingConstants.PurchaseState;
import org.belrarel.android.clock.billing.BillingManager;

final class BillingResultHandler extends Handler {
	private LocationsPreferencesActivity outerActivity;

	BillingResultHandler(LocationsPreferencesActivity activity) {
		super();
		this.outerActivity = activity;
	}

	/**
	 * Runs on the looper of the thread that created the handler, and never reads the message's own
	 * fields.
	 */
	public final void handleMessage(Message msg) {
		Log.i(LocationsPreferencesActivity.TAG, "Transaction complete");
		Log.i(LocationsPreferencesActivity.TAG, "Transaction status: "
				+ BillingManager.getLastTransaction().purchaseState);
		Log.i(LocationsPreferencesActivity.TAG, "Item attempted purchase is: "
				+ BillingManager.getLastTransaction().productId);

		BillingManager.getLastTransaction().purchaseState
				.equals(PurchaseState.PURCHASED);
	}

}
