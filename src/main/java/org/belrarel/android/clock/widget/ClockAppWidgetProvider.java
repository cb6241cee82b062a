/*
 * Keeps the widgets table and the update alarms in step with the widget host's lifecycle
 * callbacks. Deleted widgets have their rows removed. The first widget of a provider schedules
 * updates through UpdateAlarmScheduler, and disabling a provider cancels them only when no rows
 * remain. Host update requests are passed on as an UPDATE_WIDGETS broadcast. The size subclasses
 * inherit all of this, so they share one table.
 */
package org.belrarel.android.clock.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import org.belrarel.android.clock.providers.ClockContentProvider;

public class ClockAppWidgetProvider extends AppWidgetProvider {

    private static final String TAG = ClockAppWidgetProvider.class.getSimpleName();

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        ContentResolver contentResolver = context.getContentResolver();
        for (int appWidgetId : appWidgetIds) {
            Log.i(TAG, new StringBuffer("Widget #").append(appWidgetId).append(" deleted.")
                    .toString());
            final Uri uri = ContentUris.withAppendedId(
                    ClockContentProvider.WidgetsContract.widgetsUri, appWidgetId);
            contentResolver.delete(uri, null, null);
        }
    }

    @Override
    public void onDisabled(Context context) {
        Log.i(TAG, "Widget provider disabled.");
        super.onDisabled(context);
        // Each size is its own provider, so update alarms stop only when no widget row is left.
        Cursor cursor = context.getContentResolver().query(
                ClockContentProvider.WidgetsContract.widgetsUri, null, null, null, null);
        // With a null cursor nothing is cancelled; the cursor is closed whatever the count.
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                UpdateAlarmScheduler.cancelUpdates(context.getApplicationContext());
            }
            cursor.close();
        }
    }

    @Override
    public void onEnabled(Context context) {
        Log.i(TAG, "Widget provider enabled.");
        super.onEnabled(context);
        UpdateAlarmScheduler.scheduleUpdates(context.getApplicationContext());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logs each named action, then handles a single deleted id itself and hands every other
        // broadcast to AppWidgetProvider's dispatch.
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            Log.d(TAG, new StringBuffer("Received broadcast: ").append(action).toString());
        }

        if (TextUtils.equals(action, AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
            // A single deleted id is handled here. A missing id goes to the default handling.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                onDeleted(context, new int[] {appWidgetId});
            } else {
                super.onReceive(context, intent);
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.i(TAG, "Updating widgets.");
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        Intent intent = new Intent("org.belrarel.android.clock.action.UPDATE_WIDGETS");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(intent);
    }
}
