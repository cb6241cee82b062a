/*
 * Pushes a time zone ID, carried in the "service_timezone" extra, into the preferences activity it
 * was built with. The ID becomes the activity's default, and its summaries are redrawn.
 */
package org.belrarel.android.clock.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

final class TimezoneChangeReceiver extends BroadcastReceiver {

    private ClockAppWidgetPreferencesActivity activity = null;

    TimezoneChangeReceiver(ClockAppWidgetPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String serviceTimezone = intent
                .getStringExtra("service_timezone");
        // Empty IDs and IDs equal to the current default are ignored, so repeated broadcasts do
        // not redraw the summaries.
        if (!TextUtils.isEmpty(serviceTimezone)
                && !TextUtils.equals(serviceTimezone, activity.defaultTimeZoneId)) {
            activity.defaultTimeZoneId = serviceTimezone;
            activity.updateTimeZoneSummary();
            activity.updateSummaries();
        }
    }
}
