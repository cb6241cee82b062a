/*
 * Exposes a table of cities through a content URI, filled from a compressed SQL script bundled as
 * an app asset. The database helper builds the schema and runs the import the first time the file
 * is opened or upgraded from below version 3. That first open happens lazily, on the first query,
 * insert or delete. A single static URI matcher routes every call: only the exact "cities" path
 * matches, and it supports query, insert, bulk insert and delete. Updates are always rejected.
 */
package org.belrarel.android.clock.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.ProviderException;
import java.util.zip.GZIPInputStream;

public class CitiesContentProvider extends ContentProvider {

    private static final String logTag = CitiesContentProvider.class.getSimpleName();

    /**
     * Public collection URI. Its "?notify=false" query part stays on the row URIs that insert
     * builds from it.
     */
    public static final class CitiesUris {
        public static final Uri citiesUri =
            Uri.parse("content://org.example.android.clock.providers.cities/cities?notify=false");

        private static ContentValues values = new ContentValues();
    }

    /**
     * Database file "cities.sql" at schema version 3. Both creation and upgrade end in loadCities,
     * so one code path builds the schema and fills it.
     */
    private static final class CitiesDatabaseHelper extends
        SQLiteOpenHelper {

        private Context appContext;

        public CitiesDatabaseHelper(Context context) {
            super(context, "cities.sql", null, 3);
            // Keeps the application context rather than the passed one, because the asset read in
            // loadCities happens later, whenever the database is first opened.
            appContext = context.getApplicationContext();
        }

        /**
         * SQLiteOpenHelper runs onCreate and onUpgrade inside a transaction, so the table, the
         * indexes and every imported row are committed together.
         */
        private void loadCities(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS cities" +
                    " (_id INTEGER PRIMARY KEY" +
                    ", display_name VARCHAR(200)" +
                    ",alternate_names STRING(5000)" +
                    ",latitude DOUBLE" +
                    ",longitude DOUBLE" +
                    ",country_code VARCHAR(3)" +
                    ",admin1_code VARCHAR(3)" +
                    ",timezone VARCHAR(128)" +
                    ",utc_offset INTEGER)");
            db.execSQL("CREATE INDEX IF NOT EXISTS IDX_display_name" +
                    " ON cities (display_name COLLATE LOCALIZED)");
            db.execSQL("CREATE INDEX IF NOT EXISTS IDX_utc_offset ON " +
                    "cities (utc_offset)");

            try {
                AssetManager assetManager = appContext.getAssets();
                // The asset is a gzip stream, decompressed on the fly and decoded as UTF-8 through
                // a 32768-character buffer.
                GZIPInputStream citiesStream = new GZIPInputStream(assetManager.open("cities15000.sql.gz.jpg"));
                BufferedReader reader = new BufferedReader(new InputStreamReader(citiesStream, "UTF-8"), 32768);
                // One SQL statement per line; an empty line or the end of the asset stops the import.
                while (true) {
                    String command = reader.readLine();
                    if (TextUtils.isEmpty(command))
                        break;
                    // Each line must be one complete statement. A SQLException from a bad line is
                    // not caught below, so it leaves onCreate and the whole transaction rolls
                    // back.
                    db.execSQL(command);
                }
                reader.close();
                citiesStream.close();
            } catch (IOException e) {
                Log.e(logTag, "Exception while parsing cities: " + e.getMessage(), e);
                e.printStackTrace();
            }
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            loadCities(db);
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(logTag, new StringBuffer("Upgrading database from ").append(oldVersion).
                    append(" to ").append(newVersion).toString());

            // Any version below 3 drops the table and re-imports it, so rows added through insert
            // or bulkInsert are lost.
            if (oldVersion < 3) {
                db.execSQL("DROP TABLE IF EXISTS cities");
                loadCities(db);
            }
        }
    }

    /**
     * Assigned in onCreate. Every data method assumes it is already set.
     */
    private CitiesDatabaseHelper dbHelper;

    @Override
    public int bulkInsert(Uri uri, ContentValues[] initialValues) {
        int insertRowCount = 0;

        int match = uriMatcher.match(uri);
        switch (match) {
            case 1:
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // One transaction for the whole batch, committed even when some rows failed.
                db.beginTransaction();
                try {
                    for (ContentValues values : initialValues) {
                        if (values != null) {
                            if (db.insert("cities", null, values) >= 0) {
                                insertRowCount++;
                            } else {
                                Log.e(logTag, "Error writing database row.");
                            }
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // A single change notification for the batch, sent after the commit.
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                // The base implementation calls insert for each value, and insert throws
                // IllegalArgumentException for an unmatched URI.
                return super.bulkInsert(uri, initialValues);
        }

        return insertRowCount;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count;

        switch(uriMatcher.match(uri)) {
            case 1:
                // A null where clause deletes every row in the table.
                count = db.delete("cities", where, whereArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return count;
    }

    @Override
    public String getType(Uri uri) {
        String type;
        switch(uriMatcher.match(uri)) {
            case 1:
                type = "vnd.android.cursor.dir/vnd.org.example.android.clock.providers.cities.city";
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

        if (uriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        long rowId = db.insert("cities", "display_name", values);

        Uri city;

        if (rowId >= 0) {
            city = ContentUris.withAppendedId(CitiesUris.citiesUri, rowId);
            getContext().getContentResolver().notifyChange(city, null);
        } else {
            // SQLiteDatabase.insert returns -1 on failure.
            throw new ProviderException("Failed to insert row into " + uri);
        }
        return city;
    }

    @Override
    public boolean onCreate() {
        // Building the helper does not open the database. The import cost falls on the first data
        // call.
        dbHelper = new CitiesDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String orderBy;

        switch (uriMatcher.match(uri)) {
            case 1:
                qb.setTables("cities");
                // Without a caller sort order, rows come back ordered by display_name, ascending.
                orderBy = TextUtils.isEmpty(sortOrder) ? "display_name asc" : sortOrder;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // No projection map is set, so the caller's projection and where clause go to SQL as
        // given.
        Cursor c = qb.query(db, projection, where, whereArgs, null, null, orderBy);
        // The cursor is told about changes that are notified on the request URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        // Every update request ends in ProviderException, whatever the URI.
        throw new ProviderException("Failed to update row for " + uri);
    }

    /**
     * Code 1 is the only registered route. Any other path returns NO_MATCH, which each method's
     * default branch handles.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI("org.example.android.clock.providers.cities", "cities", 1);
    }
}
