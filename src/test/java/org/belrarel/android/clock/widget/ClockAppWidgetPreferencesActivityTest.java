/*
 * Drives the 4x1 widget configuration activity. It first checks that the provider's metadata names
 * this activity as its configure activity. It then sets clock style, time display mode and a
 * chosen city, and saves through the last list item. It checks the stored widget row and the
 * rendered time, and that nothing is written to default preferences. Reopening the activity
 * reloads its values from the stored row.
 */
package org.belrarel.android.clock.widget;

import static org.junit.Assert.*;
import static org.belrarel.android.clock.widget.WidgetUpdateServiceTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import org.belrarel.android.clock.R;
import org.belrarel.android.clock.providers.ClockContentProvider.WidgetsContract;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClockAppWidgetPreferencesActivityTest {
    @Before
    public void setUp() throws Exception {
        // Reuses the other test class's setUp, which sets the static app and host and clears the
        // scheduler's cached update intent.
        new WidgetUpdateServiceTest().setUp();
    }

    /**
     * Idles the main looper after setup so work posted while the activity starts finishes before
     * any preference is read.
     */
    PreferenceActivity open(int id) {
        PreferenceActivity a = Robolectric.buildActivity(ClockAppWidgetConfigure4x1.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static ListPreference pref(PreferenceActivity a, String key) {
        return (ListPreference) a.findPreference(key);
    }

    Cursor row(int id) {
        return app.getContentResolver().query(WidgetsContract.widgetsUri, null, "appWidgetId=?",
                new String[] { String.valueOf(id) }, null);
    }

    @Test
    public void configureSaveAndReopen4x1() throws Exception {
        int id = shadowOf(host).createWidget(ClockAppWidgetProvider4x1.class, R.layout.clock_appwidget_loading);
        // Reads the appwidget-provider XML named in the receiver's meta-data (128 is
        // PackageManager.GET_META_DATA) and skips to the first start tag to get android:configure.
        XmlResourceParser p = app.getResources().getXml(app.getPackageManager().getReceiverInfo(
                new ComponentName(app, ClockAppWidgetProvider4x1.class), 128).metaData
                .getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        while (p.next() != XmlResourceParser.START_TAG) {
        }
        assertEquals(ClockAppWidgetConfigure4x1.class.getName(),
                p.getAttributeValue("http://schemas.android.com/apk/res/android", "configure"));

        PreferenceActivity a = open(id);
        pref(a, "clock_style").setValue("256");
        pref(a, "time_display_mode").setValue("2");
        pref(a, "timezone_mode").setValue("2");
        // Setting timezone_mode to 2 starts an activity; the result given here supplies the city's
        // zone, name and coordinates.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("timezone_id", "Asia/Tokyo").putExtra("display_name", "Tokyo")
                .putExtra("latitude", 35.69).putExtra("longitude", 139.69));
        ListAdapter list = a.getListView().getAdapter();
        // The last list item saves: the activity finishes with RESULT_OK and the widget id in the
        // result.
        list.getView(list.getCount() - 1, null, a.getListView()).performClick();

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        Cursor c = row(id);
        c.moveToFirst();
        // clock_style 256 and time_display_mode 2 are stored together with 0x1000 as style 0x1102,
        // and the city name becomes the custom label.
        assertEquals(0x1000 | 0x100 | 2, c.getInt(c.getColumnIndex("style")));
        assertEquals("Asia/Tokyo", c.getString(c.getColumnIndex("timezone")));
        assertEquals(139.69, c.getDouble(c.getColumnIndex("longitude")), 1e-4);
        assertEquals("Tokyo", c.getString(c.getColumnIndex("custom_label")));
        runServices();
        assertTime("Asia/Tokyo", id);
        // The settings are edited in their own preference store, so default preferences gain no
        // time_display_mode key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("time_display_mode"));

        // Clearing widget_settings makes the reopened activity take its values from the widget
        // row.
        app.getSharedPreferences("widget_settings", 0).edit().clear().commit();
        PreferenceActivity b = open(id);
        assertEquals("256", pref(b, "clock_style").getValue());
        assertEquals("2", pref(b, "time_display_mode").getValue());
        assertEquals("2", pref(b, "timezone_mode").getValue());
        // The stored city's entry is added asynchronously as a fourth choice; this waits, up to
        // 200 rounds, until the list grows past its three fixed entries.
        for (int i = 0; i < 200 && pref(b, "timezone_mode").getEntries().length == 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("Tokyo, Japan", pref(b, "timezone_mode").getEntries()[3].toString());

        // In mode 1 the summary follows the service timezone, so a TIMEZONE_CHANGED broadcast for
        // Kathmandu changes it to GMT+05:45.
        pref(b, "timezone_mode").setValue("1");
        app.sendBroadcast(new Intent("org.example.android.clock.action.TIMEZONE_CHANGED")
                .putExtra("service_timezone", "Asia/Kathmandu"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pref(b, "timezone_mode").getSummary().toString().startsWith("GMT+05:45"));
    }

    @Test
    public void backSaves() {
        // Going back on widget 7 without changes still stores a row and returns RESULT_OK.
        PreferenceActivity a = open(7);
        a.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(row(7).moveToFirst());
    }
}
