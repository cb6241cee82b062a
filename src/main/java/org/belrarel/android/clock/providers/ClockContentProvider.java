/*
 * Stores per-widget clock settings and an ordered list of locations in two tables of one SQLite
 * database, exposed through collection and item URIs. A static URI matcher maps each URI to a code
 * from 1 to 4, and every data method switches on that code. Item URIs add an id condition taken
 * from the second path segment and AND it with any caller where clause. Widget inserts are merged
 * over a set of defaults. Deletes, updates and inserts notify the content resolver. The helper
 * creates the schema at version 7, with seed locations, and upgrades older files step by step. The
 * contract class also turns packed flag bits into display labels.
 */
package org.belrarel.android.clock.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.security.ProviderException;
import java.util.HashMap;
import java.util.TimeZone;

import org.belrarel.android.clock.R;

public class ClockContentProvider extends ContentProvider {

    private static final String logTag = ContentProvider.class.getSimpleName();

    /**
     * Widget URIs, the column defaults applied on insert, and label lookups for flag values.
     */
    public static final class WidgetsContract {
        /**
         * Public collection URI. Row URIs returned by insert are built from it and keep its
         * "?notify=true" query part.
         */
        public static final Uri widgetsUri =
            Uri.parse("content://org.example.android.clock.providers.settings/widgets?notify=true");

        private static Uri widgetsUriSilent =
            Uri.parse("content://org.example.android.clock.providers.settings/widgets?notify=false");

        /**
         * The default date format for widgets.
         */
    	public static final String defaultDateFormat = String.valueOf(2);

        /**
         * Template merged under the caller's values in insert. Any key the caller supplies wins.
         */
        private static ContentValues defaults = new ContentValues();
        
        static {
        	defaults.put("style", Integer.valueOf(0));
        	defaults.put("timezone_mode", Integer.valueOf(1));
        	// Read once, when the class initializes, so a later change of the device zone does not
        	// alter the default within the same process.
        	defaults.put("timezone", TimeZone.getDefault().getID());
        	defaults.put("show_date", Boolean.valueOf(true));
            defaults.put("date_format", defaultDateFormat);
            defaults.put("enable_custom_label", Boolean.valueOf(false));
            defaults.put("custom_label", "");
        	defaults.put("hide_background", Boolean.valueOf(false));
        }

        /**
         * Only the low 8 bits are used, and they must equal exactly 1, 2, 4 or 8. Example: flags
         * 0x0102 masks to 2, giving the 24-hour label. Values of 0 or 3 fall to the system label.
         */
        public static String getTimeFormatLabel(Context context, int flags) {
            switch (flags & 0x000000ff) {
                case 1 :
                    return context.getString(R.string.pref_time_display_12h);
                case 2 :
                    return context.getString(R.string.pref_time_display_24h);
                case 4 :
                	return context.getString(R.string.pref_time_display_24h_zero);
                case 8 :
                    return context.getString(R.string.pref_time_display_military);
                default :
                    return context.getString(R.string.pref_time_display_system);
            }
        }

        /**
         * Only bits 8 to 11 are used, and only the value 256 gives the digital label. Example:
         * 0x0102 masks to 0x100, which is 256, so digital. 0x0200 masks to 512, so analog.
         */
        public static String getClockStyleLabel(Context context, int flags) {
            switch (flags & 0x00000f00) {
                case 256 :
                    return context.getString(R.string.pref_clock_digital);
                default :
                    return context.getString(R.string.pref_clock_analog);
            }
        }
    }

    /**
     * Location URIs, built the same way as the widget ones.
     */
    public static final class LocationsUris {
        public static final Uri locationsUri =
            Uri.parse("content://org.example.android.clock.providers.settings/locations?notify=true");

        private static Uri locationsUriSilent =
            Uri.parse("content://org.example.android.clock.providers.settings/locations?notify=false");

        private static ContentValues values = new ContentValues();
    }

    /**
     * Database "ClockContentProvider" at version 7. A fresh file runs onCreate only; older files
     * go through onUpgrade.
     */
    public static final class ClockDatabaseHelper extends
        SQLiteOpenHelper {

        public ClockDatabaseHelper(Context context) {
            super(context, "ClockContentProvider", null, 7);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // Boolean and flag settings are stored in INTEGER columns. appWidgetId is the INTEGER
            // PRIMARY KEY, so SQLite assigns it when an insert leaves it out.
            db.execSQL("CREATE TABLE IF NOT EXISTS widgets" +
                " (appWidgetId INTEGER PRIMARY KEY" +
                ", style INTEGER" +
                ", timezone_mode INTEGER" +
                ", timezone VARCHAR(128)" +
                ", latitude DOUBLE" +
                ",longitude DOUBLE" +
                ",show_date INTEGER" +
                ", date_format VARCHAR(24)" + 
                ", enable_custom_label INTEGER" +
                ", custom_label VARCHAR(128)" +
                ", hide_background INTEGER" +
                ", hide_settings INTEGER)");

            db.execSQL("CREATE TABLE IF NOT EXISTS locations" +
                " (_id INTEGER PRIMARY KEY" +
                ", sort_order INTEGER" +
                ",location_name VARCHAR(128)" +
                ",timezone VARCHAR(128)" +
                ",latitude DOUBLE" +
                ",longitude DOUBLE" +
                ",custom_label VARCHAR(128))");

            // Seeds three locations with sort_order 0, 1 and 2, so the default query order lists
            // them in that sequence.
            db.execSQL("INSERT INTO locations (sort_order, location_name"
                    + ", timezone, latitude, longitude, custom_label"
                    + ") VALUES (0, \"Asia/Tokyo\", \"Asia/Tokyo\", 35.690764"
                    + ", 139.691162, \"Tokyo, Japan\")");

            db.execSQL("INSERT INTO locations (sort_order, location_name"
                    + ", timezone, latitude, longitude, custom_label"
                    + ") VALUES (1, \"Europe/Amsterdam\", \"Europe/Amsterdam\", 52.525413"
                    + ", 13.410187, \"Berlin, Germany\")");

            db.execSQL("INSERT INTO locations (sort_order, location_name"
                    + ", timezone, latitude, longitude, custom_label"
                    + ") VALUES (2, \"America/New_York\", \"America/New_York\", 40.715517"
                    + ", -74.006653, \"New York, NY\")");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(logTag, new StringBuffer("Upgrading database from ").append(oldVersion).
                    append(" to ").append(newVersion).toString());

            // Files older than version 2 lose all widget settings and locations, and get the fresh
            // schema plus the seed rows.
            if (oldVersion < 2) {
                db.execSQL("DROP TABLE IF EXISTS widgets");
                db.execSQL("DROP TABLE IF EXISTS locations");
                onCreate(db);
            } else {
                // Every step whose version test holds runs, in this order. Example: version 4
                // rebuilds locations, maps style 0 to 256 and adds hide_settings, but skips
                // hide_background, which already exists from version 3.
                if (oldVersion < 7) {
                    // Rebuild the locations table, copying the old "id" column into "_id".
                    db.execSQL("ALTER TABLE locations RENAME TO temp_locations");

                    db.execSQL("CREATE TABLE IF NOT EXISTS locations" +
                        " (_id INTEGER PRIMARY KEY" +
                        ", sort_order INTEGER" +
                        ",location_name VARCHAR(128)" +
                        ",timezone VARCHAR(128)" +
                        ",latitude DOUBLE" +
                        ",longitude DOUBLE" +
                        ",custom_label VARCHAR(128))");

                    // Keeps the old ids and sort_order values, so existing location item URIs
                    // still point at the same rows.
                    db.execSQL("INSERT INTO locations(_id, sort_order, " +
                        "location_name, timezone, latitude, " +
                        "longitude, custom_label) " +
                        "SELECT id, sort_order, " +
                        "location_name, timezone, " + 
                        "latitude, longitude, " +
                        "custom_label FROM temp_locations");

                    db.execSQL("DROP TABLE temp_locations");
                }
                if (oldVersion < 6) {
                    // 256 is the value getClockStyleLabel reads as digital, so widgets stored with
                    // style 0 now show the digital label.
                    db.execSQL("UPDATE widgets SET style=256 WHERE style=0");
                }
                if (oldVersion < 5) {
                    // The added column is NULL for rows that already exist.
                    db.execSQL("ALTER TABLE widgets ADD hide_settings INTEGER");
                }
                if (oldVersion < 3) {
                    db.execSQL("ALTER TABLE widgets ADD hide_background INTEGER");
                }
            }
        }
    }

    /**
     * Returns the second path segment: for widgets/12, "12". Valid only for item URIs; a
     * collection URI has one segment, so get(1) throws IndexOutOfBoundsException. The matcher's
     * "#" pattern guarantees digits before this value is put into SQL.
     */
    private static String getPathId(Uri uri)
    { 
        return uri.getPathSegments().get(1);
    }

    private ClockDatabaseHelper dbHelper;

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count;

        String id;

        switch (uriMatcher.match(uri)) {
            case 1:
                count = db.delete("widgets", where, whereArgs);
                break;
            case 2:
                id = getPathId(uri);

                // Example: widgets/5 with where "style=?" becomes "appWidgetId=5 AND (style=?)",
                // and whereArgs bind to the caller's placeholders.
                count = db.delete("widgets", "appWidgetId=" + id +
                        (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
            case 3:
                count = db.delete("locations", where, whereArgs);
                break;
            case 4:
                id = getPathId(uri);

                count = db.delete("locations", "_id=" + id +
                        (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies on the request URI for every matched code, even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public String getType(Uri uri) {
        String type;
        switch (uriMatcher.match(uri)) {
            case 1:
                // Collection codes return dir types, and item codes return item types for the same
                // kind of record.
                type = "vnd.android.cursor.dir/vnd.org.example.android.clock.providers.settings.widget";
                break;
            case 2:
                type = "vnd.android.cursor.item/vnd.org.example.android.clock.providers.settings.widget";
                break;
            case 3:
                type = "vnd.android.cursor.dir/vnd.org.example.android.clock.providers.settings.location";
                break;
            case 4:
                type = "vnd.android.cursor.item/vnd.org.example.android.clock.providers.settings.location";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;

        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        Uri location;

        long rowId;

        // Only collection URIs accept inserts. Item URIs reach the IllegalArgumentException
        // branch.
        if (uriMatcher.match(uri) == 1) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // The custom_label null-column hack lets an empty ContentValues insert a row. If
            // appWidgetId is not supplied, SQLite assigns one because it is the INTEGER PRIMARY
            // KEY. Columns the caller leaves out take the declared defaults.
            ContentValues widgetValues = new ContentValues(WidgetsContract.defaults);
            // Example: values {appWidgetId=42, style=256} keep style 256, while timezone_mode 1,
            // the default zone, show_date true and the other defaults fill the rest.
            widgetValues.putAll(values);
            rowId = db.insert("widgets", "custom_label", widgetValues);

            if (rowId >= 0) {
                location = ContentUris.withAppendedId(WidgetsContract.widgetsUri, rowId);
                getContext().getContentResolver().notifyChange(location, null);
                return location; 
            }
        } else if (uriMatcher.match(uri) == 3) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // Locations get no defaults. Empty values insert a row that is NULL apart from the
            // assigned _id.
            rowId = db.insert("locations", "custom_label", values);

            if (rowId >= 0) {
                location = ContentUris.withAppendedId(LocationsUris.locationsUri, rowId);
                getContext().getContentResolver().notifyChange(location, null);
                return location;   
            }
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Reached only when db.insert returned -1 on either table.
        throw new ProviderException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        // The database opens lazily on the first data call, which runs onCreate or onUpgrade at
        // that point.
        dbHelper = new ClockDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String order;

        switch (uriMatcher.match(uri)) {
            case 1:
            case 2:
                qb.setTables("widgets");
                // The builder resolves requested columns through this map. A null projection
                // selects all the mapped columns.
                qb.setProjectionMap(widgetProjectionMap);

                if (uriMatcher.match(uri) == 2) {
                    // The builder joins this id condition with the caller's where clause using
                    // AND.
                    qb.appendWhere("appWidgetId=" + getPathId(uri));
                }

                // Default order is by widget id; locations default to sort_order.
                order = TextUtils.isEmpty(sortOrder) ? "appWidgetId asc" : sortOrder;
                break;
            case 3:
            case 4:
                qb.setTables("locations");
                qb.setProjectionMap(locationProjectionMap);

                if (uriMatcher.match(uri) == 4) {
                    qb.appendWhere("_id=" + getPathId(uri));
                }

                order = TextUtils.isEmpty(sortOrder) ? "sort_order asc" : sortOrder ;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = qb.query(db, projection, where, whereArgs, null, null, order);
        // The cursor is told about changes notified on the request URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count;
        String id;

        switch (uriMatcher.match(uri)) {
            case 1:
                count = db.update("widgets", values, where, whereArgs);
                break;
            case 2:
                id = getPathId(uri);

                // Builds the id condition the same way delete does, so a caller where clause can
                // only narrow the update to that one row.
                count = db.update("widgets", values,
                    "appWidgetId=" + id +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
            case 3:
                count = db.update("locations", values, where, whereArgs);
                break;
            case 4:
                id = getPathId(uri);

                count = db.update("locations", values,
                    "_id=" + id +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
           default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies on the request URI even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * "#" matches one numeric path segment. Codes 1 and 3 are collections; 2 and 4 are single
     * rows.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI("org.example.android.clock.providers.settings", "widgets", 1);
        uriMatcher.addURI("org.example.android.clock.providers.settings", "widgets/#", 2);
        uriMatcher.addURI("org.example.android.clock.providers.settings", "locations", 3);
        uriMatcher.addURI("org.example.android.clock.providers.settings", "locations/#", 4);
    }

    private static HashMap widgetProjectionMap;
    private static HashMap locationProjectionMap;
    static {
        // Each column maps to itself. The entries match the columns that onCreate declares for
        // each table.
        widgetProjectionMap = new HashMap();
        widgetProjectionMap.put("appWidgetId", "appWidgetId");
        widgetProjectionMap.put("style", "style");
        widgetProjectionMap.put("timezone_mode", "timezone_mode");
        widgetProjectionMap.put("timezone", "timezone");
        widgetProjectionMap.put("latitude", "latitude");
        widgetProjectionMap.put("longitude", "longitude");
        widgetProjectionMap.put("show_date", "show_date");
        widgetProjectionMap.put("date_format", "date_format");
        widgetProjectionMap.put("enable_custom_label", "enable_custom_label");
        widgetProjectionMap.put("custom_label", "custom_label");
        widgetProjectionMap.put("hide_background", "hide_background");
        widgetProjectionMap.put("hide_settings", "hide_settings");

        locationProjectionMap = new HashMap();
        locationProjectionMap.put("_id", "_id");
        locationProjectionMap.put("sort_order", "sort_order");
        locationProjectionMap.put("location_name", "location_name");
        locationProjectionMap.put("timezone", "timezone");
        locationProjectionMap.put("latitude", "latitude");
        locationProjectionMap.put("longitude", "longitude");
        locationProjectionMap.put("custom_label", "custom_label");
    }
}
