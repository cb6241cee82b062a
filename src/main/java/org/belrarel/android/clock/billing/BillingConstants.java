/*
 * String keys and method names for the request and response bundles exchanged with the store's
 * billing service, plus its success code and the order states. PurchaseState maps the store's
 * numeric state to the enum by ordinal, so its constants must stay declared in the order
 * purchased, canceled, refunded.
 */
package org.belrarel.android.clock.billing;

/**
 * Names and codes of the store's in-app billing requests and answers, and the purchase states of its
 * orders.
 */
public final class BillingConstants {
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_NONCE = "NONCE";
	public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";

	public static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	public static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
	public static final String GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";

	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";

	/**
	 * The only code BillingService treats as success; any other value counts as failure.
	 */
	public static final int RESULT_OK = 0;

	/** Order states by their code in the store's answer: 0 purchased, 1 canceled, 2 refunded. */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		public static PurchaseState fromCode(int code) {
			PurchaseState[] values = PurchaseState.values();
			// Any code outside 0 to 2, including negatives, reads as CANCELED, so an unknown state
			// is never treated as purchased; for example, 5 gives CANCELED.
			if (code < 0 || code >= values.length) {
				return CANCELED;
			}
			return values[code];
		}
	}
}
