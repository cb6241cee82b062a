package org.belrarel.android.clock.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Schedules the minute broadcast that drives widget updates.
 */
class UpdateAlarmScheduler {

    private static PendingIntent updateIntent = null;

    static void scheduleUpdates(Context context) {
        Context appContext = context.getApplicationContext();
        final String logTag = UpdateAlarmScheduler.class.getSimpleName();
        // The lock and the null check make only the first call in the process, or the first after
        // cancelUpdates, schedule the alarm. Later calls do nothing.
        synchronized (UpdateAlarmScheduler.class) {
            if (updateIntent == null) {
                updateIntent = PendingIntent.getBroadcast(appContext, 0, new Intent(
                        "org.belrarel.android.clock.action.UPDATE_WIDGETS"), 0);
                Log.d(logTag, "Starting periodic widget update...");
                AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
                // First run at the next full minute, then every minute
                long now = System.currentTimeMillis();
                long min = 60000L;
                // Rounds up to the next full minute. For example, now = 125,400 ms gives 180,000
                // ms. RTC alarms do not wake the device.
                long nextMin = (now / min + 1) * min;
                am.setRepeating(AlarmManager.RTC, nextMin, min, updateIntent);
            }
        }
    }

    /**
     * Cancels the minute broadcast, also one set before the process restarted, so that the next
     * scheduleUpdates sets it again.
     */
    static void cancelUpdates(Context context) {
        Context appContext = context.getApplicationContext();
        synchronized (UpdateAlarmScheduler.class) {
            AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(PendingIntent.getBroadcast(appContext, 0, new Intent(
                    "org.belrarel.android.clock.action.UPDATE_WIDGETS"), 0));
            updateIntent = null;
        }
    }
}
