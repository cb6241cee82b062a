/*
 * Runs LocationUpdateService under Robolectric with a shadowed Geocoder and the GeoNames web
 * service pointed at a local test server, feeding it simulated network fixes. Each fix sets the
 * place the geocoder will return, delivers the location through the shadow LocationManager, then
 * drains the main looper and the service's own looper. Results are read from the service_* keys in
 * default shared preferences, from ClockApplication's current name and zone, from LOCATION_CHANGED
 * and TIMEZONE_CHANGED broadcasts, and from the alarm scheduled before the service stops. The
 * cases are a forced request, an unforced move far away, disabled background data and a failed
 * timezone lookup.
 */
package org.belrarel.android.clock.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.belrarel.android.clock.ClockApplication;
import org.belrarel.android.clock.stubs.GeoNamesTimezoneServer;
import org.geonames.WebService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationUpdateServiceTest.ShadowPlaceGeocoder.class)
public class LocationUpdateServiceTest {
	/**
	 * Base fix time; later fixes add 60 or 90 seconds to it.
	 */
	private static final long T = 1700000000000L;
	private static final String ACTION = "org.example.android.clock.action.";
	private static GeoNamesTimezoneServer server;
	private final Application app = RuntimeEnvironment.getApplication();
	private LocationUpdateService service;

	/** Robolectric's ShadowGeocoder answers per instance; the service makes a new Geocoder per fix. */
	@Implements(Geocoder.class)
	public static class ShadowPlaceGeocoder {
		static Address place;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			return Collections.singletonList(place);
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// One server serves the whole class; both the primary and the failover GeoNames URL point
		// at it, so either lookup path reaches it.
		server = new GeoNamesTimezoneServer(0);
		WebService.setGeoNamesServer(server.getUrl());
		WebService.setGeoNamesServerFailover(server.getUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void forcedRequestStoresParisAndIgnoresFixNearby() {
		// The receiver turns the request broadcast into a service start that keeps force_update;
		// the test then creates and starts that service itself.
		app.sendBroadcast(new Intent(ACTION + "REQUEST_LOCATION_UPDATE").putExtra("force_update", true));
		shadowOf(getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LocationUpdateService.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("force_update", false));
		start(started);
		fix(48.8566, 2.3522, T, "Paris");
		assertEquals("Paris, France", prefs().getString("service_location_name", null));
		assertEquals("Europe/Paris", prefs().getString("service_timezone", null));
		assertEquals("Paris, France", ((ClockApplication) app).getLocationName());
		assertEquals("Europe/Paris", ((ClockApplication) app).getTimeZoneId());
		assertEquals("Paris, France", sent("LOCATION_CHANGED", "service_location_name"));
		assertEquals("Europe/Paris", sent("TIMEZONE_CHANGED", "service_timezone"));
		int broadcasts = shadowOf(app).getBroadcastIntents().size();
		// 0.018 degrees north, about 2 km, one minute later: the fix is ignored, so the stored
		// name and latitude and the broadcast count stay unchanged.
		fix(48.8746, 2.3522, T + 60000, "Montreuil");
		assertEquals("Paris, France", prefs().getString("service_location_name", null));
		assertEquals(48.8566f, prefs().getFloat("service_location_latitude", 0f), 0f);
		assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
		// A forced run schedules no follow-up alarm and does not stop itself.
		assertNull(shadowOf(alarms()).getNextScheduledAlarm());
		assertFalse(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void unforcedFarFixMovesToTokyoSchedulesNextRunAndStops() {
		// Paris is stored as the last fix at time T, so the Tokyo fix a minute later counts as a
		// far move.
		storeParis().putInt("update_interval", 900).commit();
		start(new Intent(app, LocationUpdateService.class));
		fix(35.6895, 139.6917, T + 60000, "Tokyo");
		assertEquals("Tokyo, Japan", prefs().getString("service_location_name", null));
		assertEquals("Asia/Tokyo", prefs().getString("service_timezone", null));
		// After an unforced run the service schedules its next start with an ELAPSED_REALTIME
		// alarm whose PendingIntent targets the service, then stops itself.
		ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
		assertEquals(LocationUpdateService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void noBackgroundDataStoresNothingAndLookupFailureKeepsZone() throws Exception {
		storeParis().commit();
		start(new Intent(app, LocationUpdateService.class));
		// Turned off after start() because start() always turns it on; with it off, the Tokyo fix
		// leaves the stored Paris fix untouched.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(false);
		fix(35.6895, 139.6917, T + 60000, "Tokyo");
		assertEquals(48.8566f, prefs().getFloat("service_location_latitude", 0f), 0f);
		assertEquals("Paris, France", prefs().getString("service_location_name", null));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		// With the server stopped the timezone lookup fails: the name still updates from the
		// geocoder, but the zone stays Paris and no TIMEZONE_CHANGED is sent. The finally block
		// starts a new server and points the web service at it again.
		server.stop();
		try {
			fix(35.6895, 139.6917, T + 90000, "Tokyo");
		} finally {
			startServer();
		}
		assertEquals("Tokyo, Japan", prefs().getString("service_location_name", null));
		assertEquals("Europe/Paris", prefs().getString("service_timezone", null));
		assertNull(sent("TIMEZONE_CHANGED", "service_timezone"));
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Returns the editor uncommitted so callers can add keys before commit.
	 */
	private SharedPreferences.Editor storeParis() {
		return prefs().edit().putString("service_location_name", "Paris, France")
				.putString("service_timezone", "Europe/Paris").putFloat("service_location_latitude", 48.8566f)
				.putFloat("service_location_longitude", 2.3522f).putLong("service_location_lastfix", T)
				.putFloat("service_location_accuracy", 500f);
	}

	private AlarmManager alarms() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	private LocationManager locations() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Turns background data on and GPS off, then creates the service and delivers the intent as
	 * start id 1.
	 */
	private void start(Intent intent) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		service = Robolectric.buildService(LocationUpdateService.class, intent).create().startCommand(0, 1).get();
	}

	/**
	 * Sets the geocoder answer first, with country Japan for Tokyo and France otherwise, then
	 * simulates a 500 m network fix. The main looper is drained, then the service's private looper
	 * (read by reflection from its looper field), then the main looper again for work posted back.
	 */
	private void fix(double lat, double lng, long time, String city) {
		ShadowPlaceGeocoder.place = new Address(Locale.US);
		ShadowPlaceGeocoder.place.setLocality(city);
		ShadowPlaceGeocoder.place.setCountryName("Tokyo".equals(city) ? "Japan" : "France");
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(time);
		location.setAccuracy(500f);
		shadowOf(locations()).simulateLocation(location);
		shadowOf(getMainLooper()).idle();
		shadowOf((Looper) ReflectionHelpers.getField(service, "looper")).idle();
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Returns the extra from the last broadcast with that action, or null if none was sent.
	 */
	private String sent(String action, String extra) {
		String value = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ((ACTION + action).equals(intent.getAction())) {
				value = intent.getStringExtra(extra);
			}
		}
		return value;
	}
}
