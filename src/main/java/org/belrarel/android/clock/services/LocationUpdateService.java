/*
 * Keeps a stored last known location, listens for coarse location fixes, and acts on a fix only
 * when it beats that location on age and accuracy and is far enough from it, or when a forced
 * update is pending. It then looks up a place name with the Geocoder and a time zone id through
 * the geonames WebService, stores both in shared preferences, and broadcasts whichever changed.
 * Fixes arrive on the thread that asked for updates and are handed to a private HandlerThread.
 * There, handleLocation does the blocking lookups, and scheduleNextUpdate then either leaves the
 * listener running or sets an alarm to restart the service and stops it. The location, name and
 * zone outlive each restart through the stored preference keys.
 */
package org.belrarel.android.clock.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.TimeZone;

import org.geonames.Timezone;
import org.geonames.WebService;

/**
 * A service that listens for location updates, resolves the location to a
 * name via the Geocoder, retrieves the current time zone id from
 * geonames.org and broadcasts the results via intents.
 */
public class LocationUpdateService extends Service implements LocationListener {
	private static final String			logTag				= LocationUpdateService.class.getSimpleName();
	
	/**
	 * Rough kilometres per degree, used only by the flat-plane fallback distance in
	 * handleLocation.
	 */
	private static final float			kmToFullDegree		= 110f;
	/**
	 * Read once when the class loads; it is the zone assumed until a stored or looked-up zone
	 * replaces it.
	 */
	private static String				defaultTimeZoneId	= TimeZone.getDefault().getID();
	
	private Location					lastLocation;
	private SharedPreferences			prefs;
	private String						timeZoneName;
	private String						locationName;
	/**
	 * Set by a start intent carrying force_update; lets the next accepted fix through whatever its
	 * distance.
	 */
	private boolean						forceUpdate;
	private Looper						looper;
	/**
	 * Cleared in onDestroy so that fixes arriving after the looper quits are not posted.
	 */
	private boolean 					running;
	private Handler						handler;
	
	@Override
	public void onLocationChanged(final Location location) {
		Log.i(
				logTag,
				new StringBuffer("Location has changed: lat=").append(location.getLatitude()).append(", lng=").append(
						location.getLongitude()).toString());
		// The work is posted to the background thread because the geocoder and web service calls
		// block.
		if ((handler != null) && (looper != null) && running) {
			handler.post(new Runnable() {
				
				@Override
				public final void run() {
					handleLocation(location);
					// Scheduling comes after handling because it may stop the service, which quits
					// the looper this runnable runs on.
					scheduleNextUpdate();
				}
			});
		}
	}
	
	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras) {
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE: // fall through
		// When the provider goes away, the alarm-based retry takes over instead of waiting; with
		// an update_interval of 0 nothing changes.
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			scheduleNextUpdate();
			break;
		case LocationProvider.AVAILABLE: // fall through
		default:
			break;
		}
	}
	
	@Override
	public void onProviderEnabled(final String provider) {
		// nothing to do here
	}
	
	@Override
	public void onProviderDisabled(final String provider) {
		// nothing to do here
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(logTag, "LocationUpdateService bound.");
		// Returning null means the service cannot be bound and is used only through start intents.
		return null;
	}
	
	@Override
	public void onCreate() {
		Log.i(logTag, "LocationUpdateService created.");
		super.onCreate();
		// All location handling runs on this thread, which lives until onDestroy quits its looper.
		HandlerThread handlerThread = new HandlerThread("LocationUpdateService.HandlerThread");
		handlerThread.start();
		looper = handlerThread.getLooper();
		handler = new Handler(looper);
		running = true;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		timeZoneName = prefs.getString("service_timezone", defaultTimeZoneId);
		locationName = prefs.getString("service_location_name", null);
		// On first run the stored time is 0 and accuracy Float.MAX_VALUE, so the first real fix
		// counts as significantly newer and is accepted; it must still be 10 km from (0, 0) or be
		// forced.
		lastLocation = new Location(LocationManager.NETWORK_PROVIDER);
		lastLocation.setTime(prefs.getLong("service_location_lastfix", 0));
		lastLocation.setAccuracy(prefs.getFloat("service_location_accuracy", Float.MAX_VALUE));
		lastLocation.setLatitude(prefs.getFloat("service_location_latitude", 0.0f));
		lastLocation.setLongitude(prefs.getFloat("service_location_longitude", 0.0f));
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(logTag, "LocationUpdateService started.");
		startLocationUpdates(intent != null ? intent.getBooleanExtra("force_update", false) : false);
		// START_STICKY lets the system restart the service with a null intent, which the check
		// above treats as not forced.
		return Service.START_STICKY;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(logTag, "LocationUpdateService started.");
		// Older platforms deliver start requests here; newer ones call onStartCommand, whose
		// override does not call this method, so each start is handled once.
		startLocationUpdates(intent != null ? intent.getBooleanExtra("force_update", false) : false);
	}
	
	@Override
	public void onDestroy() {
		Log.i(logTag, "LocationUpdateService destroyed.");
		running = false;
		Log.i(logTag, "Stopping location updates.");
		final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		// Quitting the looper ends the HandlerThread and drops any runnables still queued.
		looper.quit();
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		Log.i(logTag, "Memory running low.");
		super.onLowMemory();
	}
	
	private void startLocationUpdates(final boolean force) {
		final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (locationManager != null) {
			final Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			// Picks the best enabled provider that meets coarse accuracy; null means none is
			// enabled, and then no listener is registered.
			final String provider = locationManager.getBestProvider(criteria, true);
			if (provider != null) {
				Log.i(logTag, new StringBuffer("Requesting location updates: ").append(provider).append(force ? " (forced)" : "").toString());
				// Zero time and distance ask for every fix, and handleLocation does the filtering.
				// Registering the same listener again replaces its earlier request.
				locationManager.requestLocationUpdates(provider, 0, 0f, this);
				// The flag is only ever set here, so a start without force does not cancel a
				// pending force.
				if (force) {
					forceUpdate = true;
				}
			} else {
				Log.w(logTag, "No location provider available.");
			}
		}
	}
	
	/**
	 * Accepts the fix only if its age and accuracy beat lastLocation and it is 10 km away or
	 * forced; only then do the lookups run. A null location or a rejection changes no state.
	 */
	public final void handleLocation(final Location location) {
		float distance;
		if ((location != null) && (lastLocation != null)) {
			final double latitude = location.getLatitude();
			final double longitude = location.getLongitude();
			final double previousLatitude = lastLocation.getLatitude();
			final double previousLongitude = lastLocation.getLongitude();
			final double latitudeRadians = Math.toRadians(latitude);
			final double longitudeRadians = Math.toRadians(longitude);
			final double previousLatitudeRadians = Math.toRadians(previousLatitude);
			final double previousLongitudeRadians = Math.toRadians(previousLongitude);
			// Dot product of the two points as unit vectors on a sphere; its arc cosine times 6372
			// km is the great-circle distance.
			double distanceCalc = (Math.cos(latitudeRadians) * Math.cos(longitudeRadians) * Math
					.cos(previousLatitudeRadians) * Math.cos(previousLongitudeRadians))
					+ (Math.cos(latitudeRadians) * Math.sin(longitudeRadians) * Math.cos(previousLatitudeRadians) * Math
							.sin(previousLongitudeRadians))
					+ (Math.sin(latitudeRadians) * Math.sin(previousLatitudeRadians));
			// Check NaN
			distanceCalc = Math.acos(distanceCalc) * 6372.0;
			// Rounding can push the dot product just past 1 for nearly identical points, making
			// acos NaN. The flat estimate then scales the degree difference, so points 0.1 degree
			// apart come out about 11 km apart.
			if (Double.isNaN(distanceCalc)) {
				distanceCalc = Math.sqrt(Math.pow(Math.abs(latitude - previousLatitude), 2)
						+ Math.pow(Math.abs(longitude - previousLongitude), 2))
						* kmToFullDegree;
			}
			// truncate to 3 decimal places
			final double decimalFactor = Math.pow(10, 3);
			// Truncating kilometres to 3 decimal places keeps whole metres: 10.0049 km becomes
			// 10.004 km, then 10004 m.
			distanceCalc = (Math.floor(distanceCalc * decimalFactor) / decimalFactor);
			distance = (float) (distanceCalc * 1000);
		} else {
			// With either location missing, the distance test always passes.
			distance = Float.MAX_VALUE;
		}
		boolean update = false;
		if (lastLocation == null) {
			update = true;
		} else if (location == null) {
			update = false;
		} else {
			// Timestamps are in milliseconds, so 120000 ms is two minutes.
			final long timeDelta = location.getTime() - lastLocation.getTime();
			final boolean significantlyNewer = timeDelta > 120000L;
			final boolean significantlyOlder = timeDelta < -120000L;
			final boolean newer = timeDelta > 0;
			if (significantlyNewer) {
				update = true;
			} else if (significantlyOlder) {
				update = false;
			} else {
				// The accuracy difference is cut to whole metres, so differences under 1 m count
				// as equal. significantlyLessAccurate means more than 200 m less accurate.
				final int accuracyDelta = (int) (location.getAccuracy() - lastLocation.getAccuracy());
				final boolean worse = accuracyDelta > 0;
				final boolean better = accuracyDelta < 0;
				// For example, 350 m accuracy after 100 m gives 250: worse and significantly less
				// accurate, so only a fix more than two minutes newer is accepted.
				final boolean significantlyLessAccurate = accuracyDelta > 200;
				final boolean sameProvider = TextUtils.equals(location.getProvider(), lastLocation.getProvider());
				if (better) {
					update = true;
				} else if (newer && !worse) {
					update = true;
				} else if (newer && !significantlyLessAccurate && sameProvider) {
					update = true;
				}
			}
		}
		if (update && (forceUpdate || (distance >= 10000.0F))) {
			// A force is spent on the fix it lets through; later fixes need the 10 km move.
			forceUpdate = false;
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// With background data off, nothing is stored and lastLocation stays, so the next fix
			// is compared with the old one; the force is already spent.
			if (cm != null && cm.getBackgroundDataSetting()) {
				Log.i(logTag, new StringBuffer("Acquired new location: lat=").append(location.getLatitude())
						.append(", lng=").append(location.getLongitude()).toString());
				// The same editor is reused below for the name and the zone, and each is committed
				// separately.
				SharedPreferences.Editor edit = prefs.edit();
				edit.putFloat("service_location_latitude", (float) location.getLatitude());
				edit.putFloat("service_location_longitude", (float) location.getLongitude());
				edit.putFloat("service_location_accuracy", location.getAccuracy());
				edit.putLong("service_location_lastfix", location.getTime());
				edit.commit();
				// Later fixes are measured against this one.
				lastLocation = location;
				Intent i;
				// Starting from the cached values means a failed lookup keeps them, and the later
				// comparisons then report no change.
				String name = locationName;
				String zone = timeZoneName;
				try {
					Log.i(logTag, "Retrieving location name from geocoder...");
					final Geocoder geocoder = new Geocoder(this);
					final List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location
							.getLongitude(), 1);
					if (addresses != null && addresses.size() > 0) {
						String city = addresses.get(0).getLocality();
						String country = addresses.get(0).getCountryName();
						// Paris and France give "Paris, France"; a country alone gives the
						// country, a city alone gives the city, and neither keeps the previous
						// name.
						name = !TextUtils.isEmpty(city) && !TextUtils.isEmpty(country) ? new StringBuffer(city)
								.append(", ").append(country).toString() : TextUtils.isEmpty(country) ? (TextUtils
								.isEmpty(city) ? name : city) : country;
						Log.i(logTag, new StringBuffer("Location name is: ").append(name).toString());
					}
				} catch (IOException ioe) {
					Log.e(logTag, "I/O error querying web service: " + ioe.getMessage());
					ioe.printStackTrace();
				} catch (Exception ex) {
					Log.e(logTag, "Error querying web service: " + ex.getMessage());
					ex.printStackTrace();
				}
				try {
					Log.i(logTag, "Retrieving current timezone from geonames.org web service...");
					final Timezone tz = WebService.timezone(location
							.getLatitude(), location.getLongitude());
					// A null result from WebService.timezone keeps the previous zone.
					if (tz != null) {
						zone = tz.getTimezoneId();
						Log.i(logTag, new StringBuffer("Time zone is: ").append(zone).toString());
					}
				} catch (IOException ioe) {
					Log.e(logTag, "I/O error querying web service: " + ioe.getMessage());
					ioe.printStackTrace();
				} catch (Exception ex) {
					Log.e(logTag, "Error querying web service: " + ex.getMessage());
					ex.printStackTrace();
				}
				// A broadcast goes out only when the value differs from the cached one, so
				// repeated fixes in the same place send nothing.
				if (!TextUtils.equals(locationName, name)) {
					locationName = name;
					edit.putString("service_location_name", locationName);
					edit.commit();
					i = new Intent("org.example.android.clock.action.LOCATION_CHANGED");
					i.putExtra("service_location_name", name);
					sendBroadcast(i);
				}
				if (!TextUtils.equals(timeZoneName, zone)) {
					timeZoneName = zone;
					edit.putString("service_timezone", timeZoneName);
					edit.commit();
					i = new Intent("org.example.android.clock.action.TIMEZONE_CHANGED");
					i.putExtra("service_timezone", zone);
					sendBroadcast(i);
				}
			} else {
				Log.w(logTag, "Background data is disabled. Failed to update current location.");
			}
		}
	}
	
	private void scheduleNextUpdate() {
		// The interval is in seconds; 0 or a missing setting keeps the listener registered and
		// sets no alarm.
		final long interval = prefs.getInt("update_interval", 0);
		if ((interval) > 0) {
			Log.i(logTag, new StringBuffer("Next location update in ").append(interval).append(" seconds.")
					.toString());
			Intent i = new Intent(this, LocationUpdateService.class);
			PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			// Cancelling first leaves only one pending restart alarm.
			am.cancel(pi);
			// ELAPSED_REALTIME does not wake the device, so the restart may wait until it is
			// awake. An interval of 900 seconds gives elapsedRealtime plus 900000 ms.
			am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + (interval * 1000), pi);
			// Stopping runs onDestroy, which removes the listener and quits the looper until the
			// alarm starts the service again.
			stopSelf();
		}
	}
	
}
