package org.belrarel.android.clock.billing;

/**
 * SKELETON (issue 10).
 */
public class PurchaseDatabase {
	public boolean isAdFree() {
		return false;
	}
}
