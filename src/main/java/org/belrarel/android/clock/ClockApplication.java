/*
 * Application object that reads the service_ keys from the default SharedPreferences afresh on
 * every call, falling back when a key is missing. It also creates the PurchaseDatabase on first
 * request and returns that same instance afterwards.
 */
package org.belrarel.android.clock;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import java.util.TimeZone;

import org.belrarel.android.clock.billing.PurchaseDatabase;

/**
 * The application: hands out what LocationUpdateService last stored of the current location in the
 * default SharedPreferences, and the purchases database.
 */
public class ClockApplication extends Application {
	private PurchaseDatabase database;

	/**
	 * The zone of the current location, else the device's.
	 */
	public String getTimeZoneId() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString("service_timezone",
				TimeZone.getDefault().getID());
	}

	/**
	 * The place name of the current location, or null while none is known.
	 */
	public String getLocationName() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString("service_location_name", null);
	}

	/**
	 * The last stored fix; 0, 0 while none is known.
	 */
	public Location getCachedLocation() {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		// Coordinates are stored as floats, so they come back with float precision; a missing key
		// gives 0.
		location.setLatitude(PreferenceManager.getDefaultSharedPreferences(this).getFloat("service_location_latitude", 0f));
		location.setLongitude(PreferenceManager.getDefaultSharedPreferences(this).getFloat("service_location_longitude", 0f));
		return location;
	}

	/**
	 * The purchases database, opened on first use; isAdFree() reads it.
	 */
	public PurchaseDatabase getDatabase() {
		if (database == null) {
			// SQLiteOpenHelper opens its file only on the first getReadableDatabase or
			// getWritableDatabase call, so constructing it here does no disk work yet.
			database = new PurchaseDatabase(this);
		}
		return database;
	}
}
