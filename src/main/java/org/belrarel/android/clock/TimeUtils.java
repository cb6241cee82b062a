package org.belrarel.android.clock;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * SKELETON (issue 11).
 */
public final class TimeUtils {
	public static Calendar convertToZone(Calendar calendar, TimeZone zone) {
		return calendar;
	}

	public static int parseTime(String time) {
		return 0;
	}
}
