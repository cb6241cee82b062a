/*
 * Exercises the clock settings provider's two tables, locations and widgets, through a
 * ContentResolver. It covers seeding, insert, update and delete by collection URI and by id URI,
 * the item MIME type, and default values for widget columns. It also covers refusal of unknown
 * URIs, the label helpers of WidgetsContract, and upgrading a database left at version 2. Location
 * rows come back ordered by sort_order, which labels relies on when joining them. Widget rows are
 * keyed by appWidgetId, so a widget's id URI ends in the widget id itself.
 */
package org.belrarel.android.clock.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.belrarel.android.clock.R;

@RunWith(RobolectricTestRunner.class)
public class ClockContentProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private static final Uri LOCATIONS = ClockContentProvider.LocationsUris.locationsUri;
    private static final Uri WIDGETS = ClockContentProvider.WidgetsContract.widgetsUri;

    /**
     * Joins the custom_label of every row the URI returns with bars between them, in the
     * provider's order; works for the collection URI and for a single id URI.
     */
    private String labels(Uri uri) {
        Cursor c = resolver.query(uri, new String[] { "custom_label" }, null, null, null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            sb.append(sb.length() > 0 ? "|" : "").append(c.getString(0));
        }
        c.close();
        return sb.toString();
    }

    @Test
    public void seedsThreeLocationsInSortOrder() {
        // A fresh database holds three seeded locations with ids 1 to 3; Tokyo is id 1 with
        // sort_order 0.
        assertEquals("Tokyo, Japan|Berlin, Germany|New York, NY", labels(LOCATIONS));
        Cursor c = resolver.query(ContentUris.withAppendedId(LOCATIONS, 1), null, null, null, null);
        c.moveToFirst();
        assertEquals("Asia/Tokyo", c.getString(c.getColumnIndexOrThrow("timezone")));
        assertEquals(0, c.getInt(c.getColumnIndexOrThrow("sort_order")));
        c.close();
    }

    @Test
    public void insertsUpdatesAndDeletesLocationsByCollectionAndById() {
        ContentValues cv = new ContentValues();
        // A sort_order of -1 sorts ahead of the seeded rows, whose lowest order is 0, and the new
        // row takes id 4 after the three seeded ids.
        cv.put("sort_order", -1);
        cv.put("custom_label", "Paris, France");
        cv.put("timezone", "Europe/Paris");
        Uri paris = resolver.insert(LOCATIONS, cv);
        assertEquals(4, ContentUris.parseId(paris));
        assertEquals("Paris, France|Tokyo, Japan|Berlin, Germany|New York, NY", labels(LOCATIONS));
        assertEquals("vnd.android.cursor.item/vnd.org.example.android.clock.providers.settings.location",
                resolver.getType(paris));

        cv.clear();
        cv.put("custom_label", "Paname");
        assertEquals(1, resolver.update(paris, cv, null, null));
        // the caller's where clause narrows the id row; it does not widen it
        assertEquals(1, resolver.update(paris, cv, "custom_label = ? OR 1", new String[] { "x" }));
        assertEquals("Paname", labels(paris));

        assertEquals(1, resolver.delete(paris, null, null));
        // A delete through the collection URI applies the caller's selection, so only the Tokyo
        // row goes and the other two keep their order.
        assertEquals(1, resolver.delete(LOCATIONS, "timezone = ?", new String[] { "Asia/Tokyo" }));
        assertEquals("Berlin, Germany|New York, NY", labels(LOCATIONS));
    }

    @Test
    public void keepsWidgetRowsUnderTheirAppWidgetId() {
        ContentValues cv = new ContentValues();
        cv.put("appWidgetId", 42);
        // The style bits are stored as given and read back as 0x1102 after the later update, which
        // sets only hide_settings.
        cv.put("style", 0x1000 | 0x100 | 2);
        cv.put("custom_label", "Desk");
        Uri widget = resolver.insert(WIDGETS, cv);
        // The returned URI ends in appWidgetId 42, not in a generated row id.
        assertEquals(ContentUris.withAppendedId(WIDGETS, 42), widget);

        cv.clear();
        cv.put("hide_settings", true);
        assertEquals(1, resolver.update(widget, cv, null, null));
        Cursor c = resolver.query(widget, null, null, null, null);
        c.moveToFirst();
        assertEquals(0x1102, c.getInt(c.getColumnIndexOrThrow("style")));
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("hide_settings")));
        // columns left out of the insert take the widget defaults
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("timezone_mode")));
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("show_date")));
        assertEquals(ClockContentProvider.WidgetsContract.defaultDateFormat,
                c.getString(c.getColumnIndexOrThrow("date_format")));
        c.close();

        assertEquals(1, resolver.delete(widget, null, null));
        c = resolver.query(WIDGETS, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void refusesUnknownUris() {
        // Same authority with an unknown path: query rejects it with IllegalArgumentException.
        // Insert accepts only the collection URI, so inserting on an id URI is rejected the same
        // way.
        Uri unknown = Uri.parse("content://org.example.android.clock.providers.settings/alarms");
        try {
            resolver.query(unknown, null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.insert(ContentUris.withAppendedId(LOCATIONS, 1), new ContentValues());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void labelsTimeFormatsAndClockStyles() {
        // Each helper reads only its own part of the style: 0x102 gives the 24-hour and digital
        // labels, 8 gives military, 3 gives system, and 0x200 gives analog.
        assertEquals(app.getString(R.string.pref_time_display_24h),
                ClockContentProvider.WidgetsContract.getTimeFormatLabel(app, 0x102));
        assertEquals(app.getString(R.string.pref_time_display_military),
                ClockContentProvider.WidgetsContract.getTimeFormatLabel(app, 8));
        assertEquals(app.getString(R.string.pref_time_display_system),
                ClockContentProvider.WidgetsContract.getTimeFormatLabel(app, 3));
        assertEquals(app.getString(R.string.pref_clock_digital),
                ClockContentProvider.WidgetsContract.getClockStyleLabel(app, 0x102));
        assertEquals(app.getString(R.string.pref_clock_analog),
                ClockContentProvider.WidgetsContract.getClockStyleLabel(app, 0x200));
    }

    @Test
    public void upgradesAnOldDatabaseKeepingItsRows() {
        // Writes a version-2 database under the provider's file name, so the provider's next query
        // opens this file and upgrades it rather than creating a new one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("ClockContentProvider"), null);
        old.execSQL("CREATE TABLE widgets (appWidgetId INTEGER PRIMARY KEY, style INTEGER, timezone_mode INTEGER"
                + ", timezone VARCHAR(128), latitude DOUBLE, longitude DOUBLE, show_date INTEGER"
                + ", date_format VARCHAR(24), enable_custom_label INTEGER, custom_label VARCHAR(128))");
        old.execSQL("CREATE TABLE locations (id INTEGER PRIMARY KEY, sort_order INTEGER, location_name VARCHAR(128)"
                + ", timezone VARCHAR(128), latitude DOUBLE, longitude DOUBLE, custom_label VARCHAR(128))");
        old.execSQL("INSERT INTO locations VALUES (7, 0, 'Oslo', 'Europe/Oslo', 59.9, 10.7, 'Oslo, Norway')");
        old.execSQL("INSERT INTO widgets (appWidgetId, style) VALUES (3, 0)");
        old.setVersion(2);
        old.close();

        // The location row keeps its id 7 and its label across the upgrade.
        assertEquals("Oslo, Norway", labels(ContentUris.withAppendedId(LOCATIONS, 7)));
        Cursor c = resolver.query(ContentUris.withAppendedId(WIDGETS, 3), null, null, null, null);
        assertNotNull(c);
        c.moveToFirst();
        // A widget stored with style 0 reads back as 256 after the upgrade.
        assertEquals(256, c.getInt(c.getColumnIndexOrThrow("style")));
        // These reads only prove that the upgrade added the two columns; getColumnIndexOrThrow
        // throws if either is missing.
        c.getInt(c.getColumnIndexOrThrow("hide_background"));
        c.getInt(c.getColumnIndexOrThrow("hide_settings"));
        c.close();
    }
}
