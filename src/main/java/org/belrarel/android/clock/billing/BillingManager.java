package org.belrarel.android.clock.billing;

import android.content.Context;
import android.os.Handler;

/**
 * SKELETON (issue 10).
 */
public final class BillingManager {
	public static void registerTransactionHandler(Handler handler) {
	}

	public static void unregisterTransactionHandler() {
	}

	public static boolean isBillingSupported() {
		return false;
	}

	public static void requestPurchase(Context context, String productId) {
	}

	public static BillingSecurity.Purchase getLastTransaction() {
		return null;
	}
}
