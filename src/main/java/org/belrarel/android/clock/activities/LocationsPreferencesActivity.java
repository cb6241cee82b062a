/*
 * Runs the locations preference screen. It keeps the summaries for the update interval, the
 * update-now entry and the time display mode in step with stored settings and location broadcasts,
 * and it handles clicks that request an update, start a purchase or open the date settings.
 * onResume registers a preference listener and a location receiver and rebuilds each summary;
 * onPause unregisters both. The billing handler is registered in onCreate and released in
 * onDestroy.
 */
package org.belrarel.android.clock.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.TimeZone;

import org.belrarel.android.clock.ClockApplication;
import org.belrarel.android.clock.R;
import org.belrarel.android.clock.billing.BillingManager;
import org.belrarel.android.clock.providers.ClockContentProvider;
import org.belrarel.android.clock.services.BillingService;
import org.belrarel.android.common.ui.IntegerListPreference;

public class LocationsPreferencesActivity extends PreferenceActivity
		implements ServiceConnection,
			OnSharedPreferenceChangeListener {
	static final String TAG = LocationsPreferencesActivity.class
			.getSimpleName();

	private CheckBoxPreference showCurrentLocationPref;
	private IntegerListPreference updateIntervalPref;
	private Preference updateNowPref;
	private IntegerListPreference timeDisplayModePref;
	private CheckBoxPreference showAnalogClockPref;
	private Preference upgradePref;
	private Preference setSystemTimePref;
	/**
	 * Package-private so LocationBroadcastReceiver can write it. An empty or null value means no
	 * location is known yet.
	 */
	String currentLocationName;
	private String intervalSummary;
	private String timeDisplaySummary;
	private BroadcastReceiver locationReceiver = new LocationBroadcastReceiver(
			this);
	private Handler billingHandler = new BillingResultHandler(this);
	/**
	 * Captured once in onCreate, so onSharedPreferenceChanged always compares against the interval
	 * the screen opened with.
	 */
	private int initialInterval;

	/**
	 * Finds the stored value's index in the values array and takes the label at the same index, so
	 * both arrays must have the same length and order. With no match, the previous summary is
	 * kept.
	 */
	private void loadIntervalSummary() {
		String value = updateIntervalPref.getValue();

		String[] displayNames = getResources().getStringArray(
				R.array.update_interval);
		String[] values = getResources().getStringArray(
				R.array.update_interval_values);

		for (int i = 0; i < values.length; i++) {
			if (TextUtils.equals(value, values[i])) {
				intervalSummary = displayNames[i];
			}
		}
	}

	private void loadTimeDisplaySummary() {
		int value = timeDisplayModePref.getIntValue();

		timeDisplaySummary = ClockContentProvider.WidgetsContract
				.getTimeFormatLabel(this, value);
	}

	/**
	 * Only copies cached strings into the preferences, so the load methods and currentLocationName
	 * must be set before it runs.
	 */
	final void refreshSummaries() {
		updateIntervalPref.setSummary(intervalSummary);

		updateNowPref.setSummary(currentLocationName);

		timeDisplayModePref.setSummary(timeDisplaySummary);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		startService(new Intent(this, BillingService.class));

		// Stays registered until onDestroy, so results that arrive while the screen is paused are
		// still logged.
		BillingManager.registerTransactionHandler(billingHandler);

		addPreferencesFromResource(R.xml.locations_prefs);

		timeDisplayModePref = (IntegerListPreference) findPreference("time_display_mode");
		showAnalogClockPref = (CheckBoxPreference) findPreference("show_analog_clock");
		showCurrentLocationPref = (CheckBoxPreference) findPreference("show_current_location");

		updateIntervalPref = (IntegerListPreference) findPreference("update_interval");

		updateNowPref = findPreference("update_now");
		upgradePref = findPreference("upgrade");
		setSystemTimePref = findPreference("set_system_time");

		initialInterval = updateIntervalPref.getIntValue();
	}

	@Override
	protected void onDestroy() {
		BillingManager.unregisterTransactionHandler();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		// unregisterReceiver throws if the receiver is not registered, so this call must stay
		// paired with the registration in onResume.
		unregisterReceiver(locationReceiver);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		boolean result = false;
		// Preferences are matched by identity. Only the update entry marks the click as handled,
		// so the upgrade and date branches also fall through to the default handling.
		if (preference == updateNowPref) {
			Intent intent = new Intent(
					"org.example.android.clock.action.REQUEST_LOCATION_UPDATE");
			intent.putExtra("force_update", true);

			sendBroadcast(intent);

			Toast.makeText(this, R.string.hint_updating_location,
					Toast.LENGTH_SHORT).show();
			result = true;
		} else if (preference == upgradePref) {
			if (BillingManager.isBillingSupported()) {
				// Does nothing when billing is unsupported.
				BillingManager.requestPurchase(this, "org.belrarel.android.worldclock.premium");
			}
		} else if (preference == setSystemTimePref) {
			Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
			startActivity(intent);
		}

		if (!result) {
			result = super.onPreferenceTreeClick(preferenceScreen, preference);
		}

		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();

		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("org.example.android.clock.action.LOCATION_CHANGED");
		filter.addAction("org.example.android.clock.action.TIMEZONE_CHANGED");

		registerReceiver(locationReceiver, filter);

		loadIntervalSummary();

		currentLocationName = ((ClockApplication) getApplication())
				.getLocationName();

		// With no stored location name, the display name of the stored time zone stands in for it.
		if (TextUtils.isEmpty(currentLocationName)) {
			TimeZone tz = TimeZone.getTimeZone(((ClockApplication) getApplication())
					.getTimeZoneId());
			if (tz != null && tz.getDisplayName() != null) {
				currentLocationName = tz.getDisplayName();
			}
		}

		loadTimeDisplaySummary();

		refreshSummaries();
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.i(TAG, "MarketBillingService connected.");
	}

	public void onServiceDisconnected(ComponentName name) {
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (TextUtils.equals(key, "update_interval")) {
			int value = sharedPreferences.getInt(key, initialInterval);

			// Only a shorter interval requests an immediate update. A change from a stored 60 to
			// 30 sends one, while a change from 30 to 60 does not. A missing value reads as
			// initialInterval and sends nothing.
			if (value < initialInterval) {
				sendBroadcast(new Intent(
						"org.example.android.clock.action.REQUEST_LOCATION_UPDATE"));
			}

			loadIntervalSummary();
		} else if (TextUtils.equals(key, "time_display_mode")) {
			loadTimeDisplaySummary();
		}

		// Runs for every key, including keys this screen does not summarise.
		refreshSummaries();
	}
}
