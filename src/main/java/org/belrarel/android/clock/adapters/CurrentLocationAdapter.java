/*
 * Presents the current location as a list of at most one row, built from the time zone, place name
 * and cached coordinates held by the application object. The same LocationInfo is kept for the
 * adapter's lifetime; the setters change its fields, re-read the cached coordinates, call refresh
 * and then notify observers so the list redraws. While hidden the adapter reports no rows.
 */
package org.belrarel.android.clock.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.TimeZone;

import com.app.core.model.LocationInfo;

import org.belrarel.android.clock.ClockApplication;
import org.belrarel.android.clock.R;
import org.belrarel.android.clock.view.LocationListItemView;

public final class CurrentLocationAdapter extends BaseAdapter {
	private Context context;
	private LocationInfo location;
	private boolean visible;

	public CurrentLocationAdapter(Context _context) {
		context = _context;

		ClockApplication app = (ClockApplication) context.getApplicationContext();
		String timezoneId = app.getTimeZoneId();
		String locationName = app.getLocationName();

		location = new LocationInfo();
		// An id of -1 sets this row apart from cursor-backed rows, which take their ids from the
		// _id column.
		location.id = -1;
		location.timezoneId = timezoneId;
		location.timezone = TimeZone.getTimeZone(timezoneId);
		// A null or empty name falls back to the current_location string resource.
		location.customLabel = TextUtils.isEmpty(locationName) ? context.getResources().getString(R.string.current_location) : locationName; 
		location.time = new Time(location.timezoneId);
		location.latitude = app.getCachedLocation().getLatitude();
		location.longitude = app.getCachedLocation().getLongitude();
		location.refresh();
	}

	public final void setTimeZoneId(String timezoneId) {
		ClockApplication app = (ClockApplication) context.getApplicationContext();

		location.timezoneId = timezoneId;
		location.timezone = TimeZone.getTimeZone(timezoneId);
		location.time = new Time(location.timezoneId);
		location.latitude = app.getCachedLocation().getLatitude();
		location.longitude = app.getCachedLocation().getLongitude();
		location.refresh();

		notifyDataSetChanged();
	}

	public final void setVisible(boolean _visible) {
		// Observers are notified only when visibility actually flips, so repeated calls with the
		// same value trigger no redraw.
		if (_visible != visible) {
			visible = _visible;
			
			notifyDataSetChanged();
		}
	}

	public final void setLocationName(String locationName) {
		ClockApplication app = (ClockApplication) context.getApplicationContext();

		location.customLabel = locationName;
		location.latitude = app.getCachedLocation().getLatitude();
		location.longitude = app.getCachedLocation().getLongitude();
		location.refresh();

		notifyDataSetChanged();
	}

	@Override
	public final int getCount() {
		return visible ? 1 : 0;
	}

	@Override
	public final Object getItem(int position) {
		// Any other position, or any position while hidden, yields null.
		return position == 0 && visible ? location : null;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		LocationListItemView locationView;

		if (convertView != null && convertView instanceof LocationListItemView) {
			locationView = (LocationListItemView) convertView;
		} else {
			// Position is ignored: every view shows the one shared LocationInfo, which is also
			// stored as the tag.
			locationView = new LocationListItemView(context);
		}
		locationView.setLocation(location);
		locationView.setTag(location);

		return locationView;
	}
}
