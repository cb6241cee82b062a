/*
 * Checks that purchase data carrying a fresh nonce and a purchased order is refused when it lacks
 * a valid store signature.
 */
package org.belrarel.android.clock.billing;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingSecurityTest {
	@Test
	public void purchasedOrderNeedsTheStoreSignature() {
		// The nonce comes from generateNonce, so the verifier knows it. The order's purchase state
		// is 0.
		String data = "{\"nonce\":" + BillingSecurity.generateNonce() + ",\"orders\":[{\"purchaseState\":0,"
				+ "\"productId\":\"org.belrarel.android.worldclock.premium\",\"packageName\":\"org.belrarel.android.clock\","
				+ "\"purchaseTime\":1}]}";
		// A well-formed Base64 signature that was not made over this data must give null.
		assertNull(BillingSecurity.verifyPurchase(data, Base64.encodeToString(new byte[128], Base64.NO_WRAP)));
		assertTrue(BillingSecurity.verifyPurchase(data, null).isEmpty());
		assertNull(BillingSecurity.verifyPurchase(data, null));
	}
}
