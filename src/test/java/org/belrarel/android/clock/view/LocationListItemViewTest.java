/*
 * Checks that LocationListItemView shows label, zone id, time and date for a LocationInfo. The
 * time format follows the time_display_mode preference together with the system 12/24-hour
 * setting. Once attached, the view redraws on ACTION_TIME_TICK. texts flattens the view tree into
 * its TextView texts in child order.
 */
package org.belrarel.android.clock.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.TimeZone;

import com.app.core.model.LocationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationListItemViewTest {
	/**
	 * Depth-first: a TextView adds its text and a bar, a ViewGroup adds its children's texts, and
	 * any other view adds nothing.
	 */
	public static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "|";
		}
		String texts = "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts += texts(((ViewGroup) view).getChildAt(i));
		}
		return texts;
	}

	@Test
	public void timeFollowsDisplayModeAndMinuteTicks() {
		// Berlin is one hour ahead of UTC at this instant, so local time is 08:05.
		SystemClock.setCurrentTimeMillis(1799132700000L); // 2027-01-05 07:05 UTC
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		LocationInfo location = new LocationInfo();
		location.customLabel = "Home";
		location.timezoneId = "Europe/Berlin";
		location.timezone = TimeZone.getTimeZone(location.timezoneId);
		location.time = new Time(location.timezoneId);
		location.refresh();
		LocationListItemView view = new LocationListItemView(activity);

		// Each row holds the mode, the system 12/24 setting and the expected time. Mode 0 follows
		// the system setting ("24" gives 08:05, "12" gives 8:05 AM), mode 1 shows 8:05 AM even
		// with the system on 24-hour, and mode 8 gives 0805 with no colon.
		String[][] modes = { { "0", "24", "08:05" }, { "0", "12", "8:05 AM" }, { "1", "24", "8:05 AM" },
				{ "2", "12", "8:05" }, { "4", "12", "08:05" }, { "8", "12", "0805" } };
		for (String[] mode : modes) {
			prefs.edit().putInt("time_display_mode", Integer.parseInt(mode[0])).commit();
			Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, mode[1]);
			view.setLocation(location);
			assertEquals(mode[0] + "/" + mode[1], "Home|Europe/Berlin|" + mode[2] + "|Jan 5, 2027|", texts(view));
		}
		// Child 0 stays hidden while show_analog_clock is off.
		assertEquals(View.GONE, view.getChildAt(0).getVisibility());

		prefs.edit().putInt("time_display_mode", 1).putBoolean("show_analog_clock", true).commit();
		// The tick reaches the view only once setContentView attaches it.
		activity.setContentView(view);
		// Five hours later it is 13:05 in Berlin, shown as 1:05 PM in mode 1.
		SystemClock.setCurrentTimeMillis(1799132700000L + 5 * 3600000L);
		activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Home|Europe/Berlin|1:05 PM|Jan 5, 2027|", texts(view));
		assertEquals(View.VISIBLE, view.getChildAt(0).getVisibility());
	}
}
