package org.belrarel.android.clock.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON (issue 10).
 */
public class BillingService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
