/*
 * List row view built in code as a horizontal LinearLayout: an analog clock, a weighted column of
 * label and zone that takes the spare width, and a right-aligned column of time and date.
 * setLocation stores the LocationInfo and draws it. While attached, the view listens for the
 * system minute tick, refreshes the location's Time and redraws. showLocation reads the display
 * preferences each time, so changed settings appear on the next tick or bind. The location's time
 * and timezone must be set before setLocation.
 */
package org.belrarel.android.clock.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import com.app.core.model.LocationInfo;

import org.belrarel.android.common.ui.PerfectAnalogClock;

/**
 * One location row: analog clock (if "show_analog_clock"), label and zone, then the local time in
 * the "time_display_mode" format and the date; the time moves on with every minute tick.
 */
public class LocationListItemView extends LinearLayout {
	private final PerfectAnalogClock clockView;
	private final TextView labelView;
	private final TextView timezoneView;
	private final TextView timeView;
	private final TextView dateView;

	/**
	 * Set by setLocation; both the tick receiver and showLocation read it.
	 */
	private LocationInfo location;

	/**
	 * ACTION_TIME_TICK arrives once a minute and only reaches receivers registered at runtime,
	 * which is why registration happens on attach.
	 */
	private final BroadcastReceiver tickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			location.refresh();
			showLocation();
		}
	};

	public LocationListItemView(Context context) {
		super(context);
		final float density = getResources().getDisplayMetrics().density;
		// Sizes are dp converted to pixels; for example, at density 1.5, 8 dp gives 12 px and the
		// 48 dp clock is 72 px.
		final int padding = (int) (8 * density);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(padding, padding, padding, padding);

		final int clockSize = (int) (48 * density);
		LayoutParams clockParams = new LayoutParams(clockSize, clockSize);
		clockParams.rightMargin = padding;
		clockView = new PerfectAnalogClock(context);
		addView(clockView, clockParams);

		LinearLayout names = new LinearLayout(context);
		names.setOrientation(VERTICAL);
		labelView = new TextView(context);
		labelView.setTextSize(18);
		names.addView(labelView);
		timezoneView = new TextView(context);
		names.addView(timezoneView);
		// Width 0 with weight 1 lets this column take all the width left over after the clock and
		// the time column.
		addView(names, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		LinearLayout times = new LinearLayout(context);
		times.setOrientation(VERTICAL);
		times.setGravity(Gravity.RIGHT);
		timeView = new TextView(context);
		timeView.setTextSize(18);
		times.addView(timeView);
		dateView = new TextView(context);
		times.addView(dateView);
		addView(times);
	}

	public void setLocation(LocationInfo _location) {
		location = _location;
		showLocation();
	}

	private void showLocation() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
		Calendar calendar = Calendar.getInstance(location.timezone);
		// The Time's instant goes into a calendar of the location's zone, so its hour and minute
		// read as local time there.
		calendar.setTimeInMillis(location.time.toMillis(false));

		// 0 follows the system setting, 1 is 12 hour; 2, 4 and 8 are the 24 hour forms
		String format;
		int mode = settings.getInt("time_display_mode", 0);
		// && binds tighter than ||, so 12 hour applies for mode 1, or for mode 0 when the system
		// is not set to 24 hour. At 9:05 in the morning, mode 1 shows "9:05 AM", mode 2 "9:05",
		// mode 8 "0905", and the remaining cases "09:05".
		if (mode == 1 || mode == 0 && !DateFormat.is24HourFormat(getContext())) {
			format = "h:mm a";
		} else if (mode == 8) {
			format = "kkmm";
		} else if (mode == 2) {
			format = "k:mm";
		} else {
			// Mode 4 and any value not tested above land here.
			format = "kk:mm";
		}
		java.text.DateFormat dateFormat = DateFormat.getMediumDateFormat(getContext());
		// The date formatter also gets the location's zone; otherwise it would print the device
		// zone's date, which can be a day off.
		dateFormat.setTimeZone(location.timezone);

		labelView.setText(location.customLabel);
		timezoneView.setText(location.timezoneId);
		timeView.setText(DateFormat.format(format, calendar));
		dateView.setText(dateFormat.format(calendar.getTime()));

		clockView.setTime(calendar);
		// The clock is set even when it is hidden, and GONE gives its width back to the other
		// columns.
		clockView.setVisibility(settings.getBoolean("show_analog_clock", false) ? VISIBLE : GONE);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		getContext().registerReceiver(tickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
	}

	@Override
	protected void onDetachedFromWindow() {
		// Every detach removes the receiver that the matching attach registered, keeping the two
		// paired.
		getContext().unregisterReceiver(tickReceiver);
		super.onDetachedFromWindow();
	}
}
