/*
 * Broadcast receiver that turns a request into a start of LocationUpdateService, copying the
 * "force_update" flag and defaulting it to false when the extra is absent.
 */
package org.belrarel.android.clock.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives REQUEST_LOCATION_UPDATE and starts LocationUpdateService, passing "force_update" on.
 */
public class LocationUpdateRequestReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, LocationUpdateService.class);
		service.putExtra("force_update", intent.getBooleanExtra("force_update", false));
		// The receiver does no work itself; everything happens in the started service.
		context.startService(service);
	}
}
