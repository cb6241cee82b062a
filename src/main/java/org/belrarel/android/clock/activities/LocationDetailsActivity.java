/*
 * Shows one location's label, time-zone name, long date and analog clock. The data comes either
 * from the content-provider row named by the intent's URI or, when there is no URI, from the
 * application's own time zone. onCreate binds the views and the pop-up menu, then sends the launch
 * intent through onNewIntent, so both kinds of intent share one rendering path.
 */
package org.belrarel.android.clock.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.belrarel.android.clock.ClockApplication;
import org.belrarel.android.clock.R;
import org.belrarel.android.common.ui.ActionMenu;
import org.belrarel.android.common.ui.ActionMenuItem;
import org.belrarel.android.common.ui.PerfectAnalogClock;

public class LocationDetailsActivity extends Activity {
	private static final String TAG = LocationDetailsActivity.class
			.getSimpleName();

	private TextView labelView;
	private TextView timezoneView;
	private TextView dateView;
	private PerfectAnalogClock clockView;
	private ImageButton menuButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.location_details);

		labelView = (TextView) findViewById(R.id.label);
		timezoneView = (TextView) findViewById(R.id.timezone);
		dateView = (TextView) findViewById(R.id.date);
		clockView = (PerfectAnalogClock) findViewById(R.id.clock);
		menuButton = (ImageButton) findViewById(R.id.btn_menu);

		// The pop-up menu is rebuilt on each tap, and each of its three items only dismisses it.
		menuButton.setOnClickListener(new OnClickListener() {
			public final void onClick(View v) {
				final ActionMenu menu = new ActionMenu(LocationDetailsActivity.this);
				Resources r = getResources();

				ActionMenuItem item;

				item = new ActionMenuItem(r
						.getDrawable(android.R.drawable.ic_menu_edit));
				item.setLabel(r.getString(R.string.menu_edit_label));
				item.setAction(new OnClickListener() {

					public final void onClick(View v) {
						menu.dismiss();
					}

				});
				menu.addItem(item);

				item = new ActionMenuItem(r
						.getDrawable(R.drawable.ic_menu_globe));
				item.setLabel(r.getString(R.string.menu_change_location));
				item.setAction(new OnClickListener() {

					public final void onClick(View v) {
						menu.dismiss();
					}

				});
				menu.addItem(item);

				item = new ActionMenuItem(r
						.getDrawable(android.R.drawable.ic_menu_delete));
				item.setLabel(r.getString(R.string.menu_remove_location));
				item.setAction(new OnClickListener() {

					public final void onClick(View v) {
						menu.dismiss();
					}

				});
				menu.addItem(item);

				menu.show(v);
			}

		});

		// Rendering lives in onNewIntent, so the first launch is drawn by calling it here with the
		// launch intent.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The formatter's zone is set below so that the printed date is the location's date, not
		// the device's.
		DateFormat dateFormatter = DateFormat
				.getDateInstance(DateFormat.LONG);
		GregorianCalendar calendar;
		TimeZone timeZone;
		Uri dataUri = intent.getData();
		if (dataUri != null) {
			Cursor cursor = null;
			try {
				// Columns are read by index, so the order id, label, time zone must match the
				// getLong(0) and getString(1..2) calls.
				String[] projection = { "_id", "custom_label", "timezone" };
				String sortOrder = "sort_order asc";

				cursor = getContentResolver().query(dataUri, projection, null,
						null, sortOrder);

				// Only the first row is used. A null cursor or an empty result logs a warning and
				// leaves the views unchanged.
				if (cursor != null && cursor.moveToFirst()) {
					long itemId = cursor.getLong(0);
					String locationLabel = cursor.getString(1);
					String timezoneName = cursor.getString(2);

					// TimeZone.getTimeZone falls back to GMT for an unknown id, so a bad stored
					// value shows GMT instead of failing.
					timeZone = TimeZone.getTimeZone(timezoneName);
					dateFormatter.setTimeZone(timeZone);
					calendar = new GregorianCalendar(timeZone);
					calendar.setTimeInMillis(System.currentTimeMillis());

					if (labelView != null) {
						labelView.setText(locationLabel);
					}

					if (timezoneView != null) {
						timezoneView.setText(timeZone.getDisplayName());
					}

					if (dateView != null) {
						dateView.setText(dateFormatter.format(calendar
								.getTime()));
					}

					if (clockView != null) {
						clockView.setTime(calendar);
					}
				} else {
					Log.w(TAG, "Failed to query content provider. No data: "
							+ dataUri.toString());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			// A GregorianCalendar built with a zone already holds the current time, so no explicit
			// setTimeInMillis is needed here.
			timeZone = TimeZone.getTimeZone(((ClockApplication) getApplication())
					.getTimeZoneId());
			dateFormatter.setTimeZone(timeZone);
			calendar = new GregorianCalendar(timeZone);

			if (labelView != null) {
				labelView.setText(getString(R.string.current_location));
			}

			if (timezoneView != null) {
				timezoneView.setText(timeZone.getDisplayName());
			}

			if (dateView != null) {
				dateView.setText(dateFormatter.format(calendar.getTime()));
			}

			if (clockView != null) {
				clockView.setTime(calendar);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = super.onTouchEvent(event);
		if (!result) {
			finish();
		}
		return true;
	}

}
