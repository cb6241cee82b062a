/*
 * Turns clock-related broadcasts into starts of WidgetUpdateService. Time zone, time and locale
 * changes are forwarded with their own action. Time ticks and UPDATE_WIDGETS requests start an
 * UPDATE_WIDGETS service call, limited to the given widget ids when any are present, and then
 * reschedule the update alarms.
 */
package org.belrarel.android.clock.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public class WidgetUpdateReceiver extends BroadcastReceiver {

    private static final String TAG = WidgetUpdateReceiver.class.getSimpleName();

    /**
     * Starts an update with no id extra, then reschedules the alarms; used for ticks and for
     * requests that carry no ids.
     */
    private static void startWidgetUpdate(Context context) {
        Intent updateCurrentWidget = new Intent(context, WidgetUpdateService.class);
        updateCurrentWidget.setAction("org.belrarel.android.clock.action.UPDATE_WIDGETS");
        context.startService(updateCurrentWidget);
        UpdateAlarmScheduler.scheduleUpdates(context.getApplicationContext());
    }

    /**
     * Works like startWidgetUpdate but passes the given ids on to the service in
     * EXTRA_APPWIDGET_IDS.
     */
    private static void startWidgetUpdateForIds(Context context, int[] appWidgetIds) {
        Intent updateCurrentWidget = new Intent(context, WidgetUpdateService.class);
        updateCurrentWidget.setAction("org.belrarel.android.clock.action.UPDATE_WIDGETS");
        updateCurrentWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.startService(updateCurrentWidget);
        UpdateAlarmScheduler.scheduleUpdates(context.getApplicationContext());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            Log.d(TAG, new StringBuffer("Received broadcast: ").append(action).toString());
        }

        // These three changes forward the original action and, unlike the branches below, do not
        // reschedule the alarms.
        if (TextUtils.equals(action, Intent.ACTION_TIMEZONE_CHANGED)
                || TextUtils.equals(action, Intent.ACTION_TIME_CHANGED)
                || TextUtils.equals(action, Intent.ACTION_LOCALE_CHANGED)) {
            // Forward time zone, time and locale changes to the update service.
            Intent timezoneChanged = new Intent(context, WidgetUpdateService.class);
            timezoneChanged.setAction(action);
            context.startService(timezoneChanged);
        }

        else if (TextUtils.equals(action, Intent.ACTION_TIME_TICK)) {
            // Each tick starts an update with no ids and reschedules the alarms.
            startWidgetUpdate(context);
        }

        else if (TextUtils.equals(action, "org.belrarel.android.clock.action.UPDATE_WIDGETS")) {
            // An id array takes precedence over a single id. A single id that is missing its value
            // becomes INVALID_APPWIDGET_ID.
            if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                startWidgetUpdateForIds(context,
                        intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
            } else if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                startWidgetUpdateForIds(context,
                        new int[] { intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                AppWidgetManager.INVALID_APPWIDGET_ID) });
            } else {
                startWidgetUpdate(context);
            }
        }

    }
}
