/*
 * Tests WidgetUpdateService drawing widgets from rows in the widgets table. It covers the
 * one-minute alarm that drives analog redraws, and the layout, zone and label chosen from each
 * row's style and timezone mode. It also covers cleanup when widgets are deleted or the provider
 * is disabled. The static app, host and helpers are shared with
 * ClockAppWidgetPreferencesActivityTest. Services run by hand: runServices takes each started
 * service intent and calls onHandleIntent directly on a newly created service.
 */
package org.belrarel.android.clock.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.belrarel.android.clock.R;
import org.belrarel.android.clock.providers.ClockContentProvider.WidgetsContract;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetUpdateServiceTest {
    static Application app;
    static AppWidgetManager host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = AppWidgetManager.getInstance(app);
        // Clears UpdateAlarmScheduler's static updateIntent by reflection so no value cached
        // before this test is reused.
        Field f = UpdateAlarmScheduler.class.getDeclaredField("updateIntent");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Idles first so receivers can start services, then handles started intents until none remain;
     * intents started while handling are picked up too.
     */
    static void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
            Robolectric.buildService(WidgetUpdateService.class, i).create().get().onHandleIntent(i);
        }
    }

    static View view(int id, int viewId) {
        return shadowOf(host).getViewFor(id).findViewById(viewId);
    }

    static String text(int id, int viewId) {
        return ((TextView) view(id, viewId)).getText().toString();
    }

    /**
     * Expects k:mm in the given zone; if the shown minute differs, it compares against one minute
     * earlier, e.g. 9:59 shown when the clock has just reached 10:00.
     */
    static void assertTime(String zone, int id) {
        String shown = text(id, R.id.time);
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone(zone));
        if (!shown.equals(DateFormat.format("k:mm", c).toString())) {
            c.add(Calendar.MINUTE, -1);
        }
        assertEquals(DateFormat.format("k:mm", c).toString(), shown);
    }

    /**
     * Creates a widget with the loading layout and inserts its row with fixed coordinates, the
     * date shown and date_format "1"; returns the new widget id.
     */
    int widget(Class<? extends AppWidgetProvider> provider, int style, int mode, String zone) {
        int id = shadowOf(host).createWidget(provider, R.layout.clock_appwidget_loading);
        ContentValues v = new ContentValues();
        v.put("appWidgetId", id);
        v.put("style", style);
        v.put("timezone_mode", mode);
        v.put("timezone", zone);
        v.put("latitude", 35.7);
        v.put("longitude", 139.7);
        v.put("show_date", 1);
        v.put("date_format", "1");
        app.getContentResolver().insert(WidgetsContract.widgetsUri, v);
        return id;
    }

    @Test
    public void minuteAlarmDrawsAnalogClock() throws Exception {
        int id = widget(ClockAppWidgetProvider2x2.class, 0x2000, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Drains started services without running them, so the loading layout has no drawn analog
        // image until the alarm fires.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        assertNull(view(id, R.id.img_clock));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class))
                .getNextScheduledAlarm();
        // Updates repeat every 60000 ms, once a minute.
        assertEquals(60000, alarm.interval);
        alarm.operation.send();
        runServices();
        assertNotNull(((ImageView) view(id, R.id.img_clock)).getDrawable());

        ClockAppWidgetProvider provider = new ClockAppWidgetProvider2x2();
        // After delete and disable no alarm remains; enabling again schedules one.
        provider.onDeleted(app, new int[] { id });
        provider.onDisabled(app);
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        provider.onEnabled(app);
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    @Test
    public void rowsPickLayoutZoneAndLabel() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("service_timezone", "America/New_York")
                .putString("service_location_name", "Brooklyn").commit();
        // Mode 2 uses the row's own zone (Tokyo); mode 1 uses service_timezone and shows the
        // service location name as its label; style 0x3000 ends with the appwidget_failed text.
        int large = widget(ClockAppWidgetProvider4x1.class, 0x1000 | 0x100 | 2, 2, "Asia/Tokyo");
        int small = widget(ClockAppWidgetProvider2x1.class, 0x100 | 2, 1, null);
        int unknown = widget(ClockAppWidgetProvider2x1.class, 0x3000, 0, null);
        runServices();

        assertTime("Asia/Tokyo", large);
        java.text.DateFormat df = DateFormat.getLongDateFormat(app);
        df.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        assertEquals(df.format(new Date()), text(large, R.id.date));
        assertEquals("Japan Standard Time", text(large, R.id.timezone));
        assertTime("America/New_York", small);
        assertEquals("Brooklyn", text(small, R.id.label));
        assertEquals(app.getString(R.string.appwidget_failed), text(unknown, R.id.label));

        // Delivering ACTION_APPWIDGET_DELETED for the large widget removes only its row, leaving
        // the other two.
        shadowOf(host).getAppWidgetProviderFor(large).onReceive(app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, large));
        assertEquals(2, app.getContentResolver().query(WidgetsContract.widgetsUri, null, null, null, null)
                .getCount());
    }
}
