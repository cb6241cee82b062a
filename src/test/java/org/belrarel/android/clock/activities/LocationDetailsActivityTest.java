/*
 * Checks the location details screen opened two ways: through a view intent on a stored location's
 * content URI, and with no data, when it shows the current location. Expected texts come from the
 * same platform sources, a zone's display name and the long date format, so they follow the
 * default locale.
 */
package org.belrarel.android.clock.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.belrarel.android.clock.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationDetailsActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private String text(LocationDetailsActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Today's date in the given zone in long form, for comparison with the screen's date line.
	 */
	private String today(String zone) {
		DateFormat format = DateFormat.getDateInstance(DateFormat.LONG);
		format.setTimeZone(TimeZone.getTimeZone(zone));
		return format.format(new Date());
	}

	@Test
	public void opensALocationUriWithItsMenuAndClosesOnOutsideTouch() {
		Uri uri = Uri.parse("content://org.example.android.clock.providers.settings/locations/1");
		// The type comes from the content provider, so resolving the intent checks that the
		// details screen is registered for that URI's type.
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, app.getContentResolver().getType(uri));
		assertEquals(LocationDetailsActivity.class.getName(),
				app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		LocationDetailsActivity activity = Robolectric.buildActivity(LocationDetailsActivity.class, intent).setup().get();
		// Location 1 must be the seeded Tokyo entry, with Tokyo's zone name and today's date
		// there.
		assertEquals("Tokyo, Japan", text(activity, R.id.label));
		assertEquals(TimeZone.getTimeZone("Asia/Tokyo").getDisplayName(), text(activity, R.id.timezone));
		assertEquals(today("Asia/Tokyo"), text(activity, R.id.date));

		activity.findViewById(R.id.btn_menu).performClick();
		// The menu button opens a popup whose strip holds three buttons, the second being the
		// change-location action.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		ViewGroup track = (ViewGroup) popup.getContentView();
		assertEquals(3, track.getChildCount());
		assertEquals(app.getString(R.string.menu_change_location), ((Button) track.getChildAt(1)).getText().toString());
		// Clicking an action must leave the popup closed by the time the click returns.
		track.getChildAt(1).performClick();
		assertFalse(popup.isShowing());

		long now = SystemClock.uptimeMillis();
		// A press far outside the window, at 5000,5000, must finish the activity.
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5000f, 5000f, 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutDataShowsTheCurrentLocationInItsStoredZone() {
		// Swaps the default zone and restores it in finally, so later tests see the original zone.
		TimeZone device = TimeZone.getDefault();
		// Etc/GMT+12 is UTC-12 and Kiritimati is UTC+14. Being 26 hours apart, they never share a
		// date, so a screen that used the device zone would show the wrong date.
		TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
		try {
			// With no intent data, the screen must take its zone from the stored service_timezone
			// value and label itself as the current location.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("service_timezone", "Pacific/Kiritimati").commit();
			LocationDetailsActivity activity = Robolectric.buildActivity(LocationDetailsActivity.class).setup().get();
			assertEquals(app.getString(R.string.current_location), text(activity, R.id.label));
			assertEquals(TimeZone.getTimeZone("Pacific/Kiritimati").getDisplayName(), text(activity, R.id.timezone));
			assertEquals(today("Pacific/Kiritimati"), text(activity, R.id.date));
		} finally {
			TimeZone.setDefault(device);
		}
	}
}
