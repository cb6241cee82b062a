/*
 * Passes current-location broadcasts to the owning list fragment's combined adapter. A
 * timezone-changed action sets the current-location row's timezone id, and a location-changed
 * action sets that row's name. It reads the fragment's package-private adapter field directly, so
 * updates that arrive before the fragment builds its adapter are dropped.
 */
package org.belrarel.android.clock.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

// broadcast for service changes
final class LocationChangeReceiver extends BroadcastReceiver {
	// the fragment
	private LocationListFragment owner;

	/**
	 * The fragment creates this in a field initializer, which runs before its adapter exists.
	 */
	LocationChangeReceiver(LocationListFragment owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (TextUtils.equals(action, "org.example.android.clock.action.TIMEZONE_CHANGED")) {
				String timezone = intent.getStringExtra("service_timezone");
				// A missing or empty extra is ignored, so the row keeps its previous timezone.
				if (!TextUtils.isEmpty(timezone)) {
					Log.i(LocationListFragment.TAG, new StringBuffer("Current location timezone changed: ").append(
							timezone).toString());

					if (this.owner.adapter != null) {
						this.owner.adapter.getCurrentLocationAdapter().setTimeZoneId(timezone);
					}
				}
			}
			else if (TextUtils.equals(action, "org.example.android.clock.action.LOCATION_CHANGED")) {
				String location = intent.getStringExtra("service_location_name");
				// The same rule applies to the name: an empty extra leaves the old name shown.
				if (!TextUtils.isEmpty(location)) {
					Log.i(LocationListFragment.TAG, new StringBuffer("Current location name changed: ").append(location).toString());

					if (this.owner.adapter != null) {
						this.owner.adapter.getCurrentLocationAdapter().setLocationName(location);
					}
				}
			}
		}
	}
}
