package org.belrarel.android.clock.billing;

/**
 * SKELETON (issue 10).
 */
public final class BillingConstants {
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		public static PurchaseState fromCode(int code) {
			PurchaseState[] values = PurchaseState.values();
			if (code < 0 || code >= values.length) {
				return CANCELED;
			}
			return values[code];
		}
	}
}
