/*
 * Plain holder for one stored location row. loadLocations fills id through longitude, but never
 * timezone or time, so those two must be set before the row is drawn, and refresh moves time on
 * only once it is set.
 */
package com.app.core.model;

import android.net.Uri;
import android.text.format.Time;

import java.util.TimeZone;

/**
 * One location row as the location lists show it: the stored row's id, position and URI, its label
 * and zone, and its current local time.
 */
public class LocationInfo {
	public long id;
	public long sortOrder;
	public Uri uri;
	public String customLabel;
	public String timezoneId;
	public TimeZone timezone;
	public double latitude;
	public double longitude;
	public Time time;

	/**
	 * Brings time to now, in the zone the Time was made for.
	 */
	public void refresh() {
		// A location whose time was never set is skipped rather than throwing.
		if (time != null) {
			time.setToNow();
		}
	}
}
