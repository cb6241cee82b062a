/*
 * Checks the main list under a fixed clock of 23:30 UTC, so each row's local time and date can be
 * compared as text. Rows are flattened by LocationListItemViewTest.texts into fields joined by
 * bars. The first test covers the seeded locations and the redraw on a preference change. The
 * second covers the optional current-location row, which is fed by preferences and by broadcasts.
 */
package org.belrarel.android.clock.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.belrarel.android.clock.view.LocationListItemViewTest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListLocationsActivityTest {
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void at2330Utc() {
		SystemClock.setCurrentTimeMillis(1799191800000L); // 2027-01-05 23:30 UTC
		// Fixes the display mode so the time text does not depend on earlier settings. The
		// expected rows use 24-hour times.
		prefs.edit().putInt("time_display_mode", 4).commit();
	}

	private ListView start(int rows) throws Exception {
		ListView list = (ListView) Robolectric.buildActivity(ListLocationsActivity.class).setup().get()
				.findViewById(android.R.id.list);
		// Loading is asynchronous, so the looper is drained every 20 ms, up to 250 times, until at
		// least rows rows exist. Callers assert the exact count themselves.
		for (int i = 0; i < 250 && list.getCount() < rows; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return list;
	}

	private static String row(ListView list, int position) {
		return LocationListItemViewTest.texts(list.getAdapter().getView(position, null, list));
	}

	@Test
	public void showsSeededLocationsInOrderWithTheirOwnTime() throws Exception {
		ListView list = start(3);
		assertEquals(3, list.getCount());
		// Each row shows its zone's own time at 23:30 UTC. Tokyo at UTC+9 gives 08:30 the next
		// day, Amsterdam at UTC+1 gives 00:30 the next day, and New York at UTC-5 gives 18:30 the
		// same day.
		assertEquals("Tokyo, Japan|Asia/Tokyo|08:30|Jan 6, 2027|", row(list, 0));
		assertEquals("Berlin, Germany|Europe/Amsterdam|00:30|Jan 6, 2027|", row(list, 1));
		assertEquals("New York, NY|America/New_York|18:30|Jan 5, 2027|", row(list, 2));

		final int[] changes = { 0 };
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		// Turning on the analog clock must notify the adapter's observers exactly once, so rows
		// redraw without restarting the screen.
		prefs.edit().putBoolean("show_analog_clock", true).commit();
		assertEquals(1, changes[0]);
	}

	@Test
	public void currentLocationRowComesFirstOnceShown() throws Exception {
		// The current location's zone is stored before the screen starts. Kolkata at UTC+5:30
		// turns 23:30 UTC into 05:00.
		prefs.edit().putString("service_timezone", "Asia/Kolkata").commit();
		ListView list = start(3);
		assertEquals(3, list.getCount());
		prefs.edit().putBoolean("show_current_location", true).commit();
		// Enabling the current location adds its row at the top once the looper has run, so the
		// seeded rows shift down by one.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, list.getCount());
		assertEquals("Current location|Asia/Kolkata|05:00|Jan 6, 2027|", row(list, 0));
		assertEquals("Tokyo, Japan|Asia/Tokyo|08:30|Jan 6, 2027|", row(list, 1));

		// the current-location service's broadcasts reach the open screen's row
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("org.example.android.clock.action.LOCATION_CHANGED")
				.putExtra("service_location_name", "Paris, France"));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("org.example.android.clock.action.TIMEZONE_CHANGED")
				.putExtra("service_timezone", "Europe/Paris"));
		shadowOf(Looper.getMainLooper()).idle();
		// The broadcast name and zone replace the row's values. Paris at UTC+1 gives 00:30.
		assertEquals("Paris, France|Europe/Paris|00:30|Jan 6, 2027|", row(list, 0));

		prefs.edit().putString("service_location_name", "Pune").commit();
		// A name written straight into preferences shows on a newly started screen, which has four
		// rows because the current location is still enabled.
		assertEquals("Pune|Asia/Kolkata|05:00|Jan 6, 2027|", row(start(4), 0));
	}
}
