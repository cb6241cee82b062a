/*
 * Keeps the preferences activity's location summary current while that activity is in the
 * foreground. It writes straight into the activity's currentLocationName and then calls
 * refreshSummaries, and it redraws only when the value actually changes.
 */
package org.belrarel.android.clock.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.TimeZone;

final class LocationBroadcastReceiver extends BroadcastReceiver {
	private LocationsPreferencesActivity outerActivity;

	LocationBroadcastReceiver(LocationsPreferencesActivity activity) {
		super();
		this.outerActivity = activity;
	}

	public final void onReceive(Context context, Intent intent) {
		String serviceLocation = intent
				.getStringExtra("service_location_name");
		if (!TextUtils.isEmpty(serviceLocation)) {
			if (!TextUtils.equals(serviceLocation,
					outerActivity.currentLocationName)) {
				outerActivity.currentLocationName = serviceLocation;
				outerActivity.refreshSummaries();
			}
		}

		String serviceTimezone = intent
				.getStringExtra("service_timezone");
		// The time zone is only a fallback. With no known location name and a zone id in the
		// intent, the zone's display name becomes the summary.
		if (TextUtils.isEmpty(outerActivity.currentLocationName)
				&& !TextUtils.isEmpty(serviceTimezone)) {
			TimeZone tz = TimeZone.getTimeZone(serviceTimezone);
			if (tz != null && tz.getDisplayName() != null) {
				outerActivity.currentLocationName = tz.getDisplayName();
				outerActivity.refreshSummaries();
			}
		}
	}
}
