/*
 * Static helpers. convertToZone copies a calendar's instant into a fresh calendar for another zone
 * so its fields read as that zone's wall time. parseTime turns an "HH:mm" string into minutes
 * after midnight.
 */
package org.belrarel.android.clock;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Time helpers for the widgets: moving a calendar's instant into another zone and reading "HH:mm".
 */
public final class TimeUtils {
	/**
	 * A new calendar in the given zone holding the same instant; the given calendar is left as is.
	 */
	public static Calendar convertToZone(Calendar calendar, TimeZone zone) {
		// Only the millisecond instant is carried over; other settings of the given calendar, such
		// as first day of week, take the new calendar's defaults.
		Calendar zoned = new GregorianCalendar(zone);
		zoned.setTimeInMillis(calendar.getTimeInMillis());
		return zoned;
	}

	/**
	 * The minute of the day of an "HH:mm" string, for example "06:30" gives 390.
	 */
	public static int parseTime(String time) {
		int colon = time.indexOf(':');
		// Needs a ':' in the string; without one indexOf gives -1 and substring throws, and
		// non-digit parts throw NumberFormatException. Hours are not range-checked, so "25:00"
		// gives 1500.
		return Integer.parseInt(time.substring(0, colon)) * 60 + Integer.parseInt(time.substring(colon + 1));
	}
}
