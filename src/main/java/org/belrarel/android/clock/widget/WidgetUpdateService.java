/*
 * Renders home screen clock widgets on the IntentService worker thread, one intent at a time. An
 * update intent queries the widgets content provider, for the given IDs or for every row. Each
 * row's style and settings are turned into a RemoteViews: an analog bitmap or digital text, plus
 * date, label, time zone and tap targets. These are pushed through AppWidgetManager. Time and time
 * zone broadcasts replace the cached default zone and the shared calendar, then redraw all
 * widgets. A locale broadcast only reloads the AM/PM strings, which then show at the next update.
 * The two clock views and their bitmaps are built once in onCreate and redrawn for each widget.
 */
package org.belrarel.android.clock.widget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;

import org.belrarel.android.clock.ClockApplication;
import org.belrarel.android.clock.R;
import org.belrarel.android.clock.TimeUtils;
import org.belrarel.android.clock.activities.ListLocationsActivity;
import org.belrarel.android.clock.providers.ClockContentProvider;
import org.belrarel.android.common.ui.PerfectAnalogClock;

public class WidgetUpdateService extends IntentService {

    // Update intent actions
    private static final String ACTION_UPDATE_WIDGETS = "org.belrarel.android.clock.action.UPDATE_WIDGETS";

    private static final String logTag = WidgetUpdateService.class.getSimpleName();

    // Used for formatting or time zone handling
    private static String[] amPmStrings = new DateFormatSymbols().getAmPmStrings();
    /**
     * Captured when the class loads and replaced only by a time or time zone broadcast. It is used
     * for widgets whose time zone mode is neither 1 nor 2.
     */
    private static TimeZone defaultTimeZone = TimeZone.getDefault();
    /**
     * Shared by every widget in a pass: it is set to the current instant once per cursor pass.
     * Fallback-mode widgets read it directly, so its zone is the default at the time it was
     * created.
     */
    private static GregorianCalendar calendar = new GregorianCalendar();

    // Smaller analog clock
    private PerfectAnalogClock smallClock;
    /**
     * Draws into smallBitmap. The same bitmap is reused for every 2x1 and 4x1 analog widget, which
     * is why it is cleared before each draw.
     */
    private Canvas smallCanvas;
    private Bitmap smallBitmap;

    // Larger analog clock
    private PerfectAnalogClock largeClock;
    /**
     * Draws into largeBitmap, which serves every 2x2 analog widget.
     */
    private Canvas largeCanvas;
    private Bitmap largeBitmap;

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public WidgetUpdateService() {
        super(WidgetUpdateService.class.getSimpleName());
    }

    /**
     * Walks every row of the cursor and pushes one RemoteViews per row. It returns how many
     * widgets were pushed, including rows that got the failure layout. A null or empty cursor
     * pushes nothing and returns 0. The caller keeps ownership of the cursor and closes it.
     */
    private int updateWidgetsFromCursor(Cursor widgetsCursor) {
        int count = 0;
        if (widgetsCursor != null && widgetsCursor.moveToFirst()) {
            ClockApplication app = (ClockApplication) getApplication();
            AppWidgetManager manager = AppWidgetManager.getInstance(this);

            // Initialize calendar
            calendar.setTimeInMillis(System.currentTimeMillis());

            // Reuse most frequently used defaults during loop
            final String defaultTimeZoneId = app.getTimeZoneId();
            final String defaultLabel = app.getLocationName();
            final Location defaultLocation = app.getCachedLocation();
            // TimeZone.getTimeZone falls back to GMT for an unknown ID rather than returning null.
            final TimeZone defaultTz = TimeZone.getTimeZone(defaultTimeZoneId);
            final boolean is24Hour = DateFormat.is24HourFormat(this);
            // These formats follow the user's date settings and are created once per pass. Their
            // time zone is reset per row before use.
            final java.text.DateFormat dateFormat = DateFormat.getDateFormat(this);
            final java.text.DateFormat mediumDateFormat = DateFormat.getMediumDateFormat(this);
            final java.text.DateFormat longDateFormat = DateFormat.getLongDateFormat(this);
            final java.text.DateFormat fullDateFormat = java.text.DateFormat
                    .getDateInstance(java.text.DateFormat.FULL);

            // Resolve content provider column indexes
            final int idxAppWidgetId = widgetsCursor
                    .getColumnIndexOrThrow("appWidgetId");
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing, which
            // aborts the whole pass before any widget is drawn.
            final int idxStyle = widgetsCursor.getColumnIndexOrThrow("style");
            final int idxTzMode = widgetsCursor.getColumnIndexOrThrow("timezone_mode");
            final int idxTzName = widgetsCursor.getColumnIndexOrThrow("timezone");
            final int idxLat = widgetsCursor.getColumnIndexOrThrow("latitude");
            final int idxLon = widgetsCursor.getColumnIndexOrThrow("longitude");
            final int idxShowDate = widgetsCursor.getColumnIndexOrThrow("show_date");
            final int idxDateFormat = widgetsCursor.getColumnIndexOrThrow("date_format");
            final int idxEnableLabel = widgetsCursor
                    .getColumnIndexOrThrow("enable_custom_label");
            final int idxLabel = widgetsCursor.getColumnIndexOrThrow("custom_label");
            final int idxHideBackground = widgetsCursor
                    .getColumnIndexOrThrow("hide_background");
            final int idxHideSettings = widgetsCursor
                    .getColumnIndexOrThrow("hide_settings");

            // getCachedLocation must return a location here, because its coordinates are read
            // before the loop. Widgets in mode 1 and fallback mode share this sun-time location.
            final com.luckycatlabs.sunrisesunset.dto.Location tzLocation = new com.luckycatlabs.sunrisesunset.dto.Location(String.valueOf(defaultLocation.getLatitude()),
                    String.valueOf(defaultLocation.getLongitude()));

            do {
                // Style bits: size (0xf000), analog/digital mode (0xf00), time format (0xff)
                final int style = widgetsCursor.getInt(idxStyle);
                // Example: style 0x2102 gives size 0x2000 = 8192 (2x2), mode 0x100 (non-zero, so
                // digital) and format 0x02 (24 hour without a leading hour zero).
                final int layoutSize = style & 0xf000;
                final int layoutMode = style & 0xf00;
                final int layoutFormat = style & 0xff;

                RemoteViews rv = null;
                // Set for an unknown size. rv then stays null until the failure layout is built
                // below.
                boolean loadingViews = false;
                Intent configIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);

                // Create views based on configuration
                switch (layoutSize) {
                // Each known size picks its own layout and the configure activity that the
                // settings button opens.
                case 0: // 2x1
                    rv = new RemoteViews(this.getPackageName(), R.layout.clock_appwidget_small);
                    configIntent.setComponent(new ComponentName(this,
                            ClockAppWidgetConfigure2x1.class));
                    break;
                case 8192: // 2x2
                    rv = new RemoteViews(this.getPackageName(), R.layout.clock_appwidget_medium);
                    configIntent.setComponent(new ComponentName(this,
                            ClockAppWidgetConfigure2x2.class));
                    break;
                case 4096: // 4x1
                    rv = new RemoteViews(this.getPackageName(), R.layout.clock_appwidget_large);
                    configIntent.setComponent(new ComponentName(this,
                            ClockAppWidgetConfigure4x1.class));
                    break;
                // An unknown size is logged and later rendered with the loading layout showing the
                // failure text.
                default:
                    Log.e(logTag, "Unknown widget size: " + String.valueOf(layoutSize));
                    loadingViews = true;
                    break;
                }

                // Get widget id
                final int appWidgetId = widgetsCursor.getInt(idxAppWidgetId);

                if (!loadingViews) {
                    final int timezoneMode = widgetsCursor.getInt(idxTzMode);
                    final boolean showDate = widgetsCursor.getInt(idxShowDate) != 0;
                    String dateFormatString = widgetsCursor.getString(idxDateFormat);
                    final boolean enableLabel = widgetsCursor.getInt(idxEnableLabel) != 0;
                    // && binds tighter than ||, so 4x1 widgets always show the zone. Other sizes
                    // show it only when the custom label is off and the mode is not 1. Example: a
                    // 2x2 in mode 2 with the label off shows the zone; the same widget in mode 1
                    // does not.
                    final boolean showTimezone = layoutSize == 4096
                            || !enableLabel
                            && timezoneMode != 1;
                    final String label = widgetsCursor.getString(idxLabel);

                    // Apply background visibility specified in database
                    final boolean hideBackground = widgetsCursor.getInt(idxHideBackground) != 0;
                    final boolean hideSettings = widgetsCursor.getInt(idxHideSettings) != 0;
                    rv.setViewVisibility(R.id.background,
                            (hideBackground) ? View.GONE : View.VISIBLE);
                    // INVISIBLE keeps the icon's space in the layout, while GONE would let other
                    // views take it.
                    rv.setViewVisibility(R.id.btn_settings_icon, (hideSettings) ? View.INVISIBLE
                            : View.VISIBLE);

                    TimeZone tz;
                    Calendar zonedCalendar;
                    com.luckycatlabs.sunrisesunset.dto.Location location;

                    // Set time zone and location depending on widget type
                    if (timezoneMode == 1) {
                        // Default time zone and location set from cache
                        tz = defaultTz;
                        // Mode 1 follows the app's chosen default zone and cached location.
                        zonedCalendar = TimeUtils.convertToZone(calendar, tz);
                        location = tzLocation;
                    } else if (timezoneMode == 2) {
                        // Specific time zone and location set from database
                        tz = TimeZone.getTimeZone(widgetsCursor.getString(idxTzName));
                        // Mode 2 uses the zone name and the latitude and longitude strings stored
                        // in this widget's row.
                        zonedCalendar = TimeUtils.convertToZone(calendar, tz);
                        location = new com.luckycatlabs.sunrisesunset.dto.Location(widgetsCursor.getString(idxLat),
                                widgetsCursor.getString(idxLon));
                    } else {
                        // Fallback to system default time zone
                        tz = defaultTimeZone;
                        // Any other mode uses the shared calendar as is, without zone conversion.
                        zonedCalendar = calendar;
                        location = tzLocation;
                    }

                    // Mode bits 0 mean analog; any other value of the 0xf00 bits selects the
                    // digital layout.
                    if (layoutMode == 0) {
                        // Stays null only if no branch below renders a clock.
                        Bitmap clock = null;
                        // Sun times calculator for the location
                        SunriseSunsetCalculator calc = new SunriseSunsetCalculator(location, tz.getID());

                        // Render the analog clock bitmap

                        if (layoutSize == 0) {
                            // 2x1 uses the small clock
                            smallCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            // The preceding CLEAR fill wipes the reused bitmap to transparent.
                            // Without it, the new hands would be drawn over the previous widget's
                            // image.
                            smallClock.setTime(zonedCalendar);
                            // Sunrise and sunset are computed for the date of the zoned calendar
                            // at this widget's location, in the widget's zone ID.
                            smallClock.setSunTimes(TimeUtils.parseTime(calc.getOfficialSunriseForDate(zonedCalendar)),
                                    TimeUtils.parseTime(calc.getOfficialSunsetForDate(zonedCalendar)));
                            smallClock.draw(smallCanvas);
                            clock = smallBitmap;
                        } else if (layoutSize == 8192) {
                            // 2x2 uses the large clock
                            largeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            largeClock.setTime(zonedCalendar);
                            largeClock.setSunTimes(TimeUtils.parseTime(calc.getOfficialSunriseForDate(zonedCalendar)),
                                    TimeUtils.parseTime(calc.getOfficialSunsetForDate(zonedCalendar)));
                            largeClock.draw(largeCanvas);
                            clock = largeBitmap;
                        } else if (layoutSize == 4096) {
                            // 4x1 uses the small clock
                            smallCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            smallClock.setTime(zonedCalendar);
                            smallClock.setSunTimes(TimeUtils.parseTime(calc.getOfficialSunriseForDate(zonedCalendar)),
                                    TimeUtils.parseTime(calc.getOfficialSunsetForDate(zonedCalendar)));
                            smallClock.draw(smallCanvas);
                            clock = smallBitmap;
                        } else {
                            Log.e(logTag,
                                    "No analog clock for unexpected widget size: "
                                            + String.valueOf(layoutSize));
                        }

                        // When no bitmap was made, the image and digital views keep the visibility
                        // their layout gives them.
                        if (clock != null) {
                            rv.setImageViewBitmap(R.id.img_clock, clock);
                            rv.setViewVisibility(R.id.img_clock, View.VISIBLE);
                            rv.setViewVisibility(R.id.layout_digital, View.GONE);
                        }
                    } else {
                        // Digital clock
                        rv.setViewVisibility(R.id.img_clock, View.GONE);
                        rv.setViewVisibility(R.id.layout_digital, View.VISIBLE);

                        // Format 0 follows the system setting, 1 is 12 hour mode
                        if (layoutFormat == 0
                                && is24Hour
                                || layoutFormat != 0 && layoutFormat != 1) {
                            // 24 hour mode
                            CharSequence time = null;

                            // This branch runs for format 0 when the system uses 24 hour time, and
                            // for every format other than 0 and 1. At 09:05, format 8 gives
                            // "0905", format 2 gives "9:05", and any other such format, e.g. 3,
                            // gives "09:05".
                            if (layoutFormat == 8) {
                                // Drop the colon from the time string
                                time = DateFormat.format("kkmm", zonedCalendar);
                            } else if (layoutFormat == 2) {
                                // 24 hour mode without leading 0 for hours
                                time = DateFormat.format("k:mm", zonedCalendar);
                            } else {
                                // Regular 24 hour mode
                                time = DateFormat.format("kk:mm", zonedCalendar);
                            }

                            // The AM/PM view is hidden so a 24 hour time shows alone.
                            rv.setTextViewText(R.id.time, time);
                            rv.setViewVisibility(R.id.ampm, View.GONE);
                        } else {
                            // 12 hour mode
                            CharSequence time = DateFormat.format("h:mm", zonedCalendar);
                            // Reached for format 1, or format 0 when the system uses 12 hour time.
                            // Example: 13:30 shows "1:30" with the second AM/PM string.
                            rv.setTextViewText(R.id.time, time);

                            final String ampmString;
                            // Hours 0 to 11 take the first locale string, and 12 to 23 the second.
                            if (zonedCalendar.get(Calendar.HOUR_OF_DAY) < 12) {
                                ampmString = amPmStrings[0];
                            } else {
                                ampmString = amPmStrings[1];
                            }
                            rv.setTextViewText(R.id.ampm, ampmString);
                            rv.setViewVisibility(R.id.ampm, View.VISIBLE);
                        }
                    }

                    // Update the date
                    if (showDate) {
                        // Stays null if formatting throws, so the date view is shown with no text.
                        CharSequence formattedDate = null;
                        try {
                            // An empty stored format falls back to the provider's default format.
                            if (TextUtils.isEmpty(dateFormatString)) {
                                dateFormatString = ClockContentProvider.WidgetsContract.defaultDateFormat;
                            }
                            // A one-character format is read as a style digit. A non-digit such as
                            // "x" throws NumberFormatException, which the catch below absorbs.
                            // Example: "1" selects the long format; "5" selects the user's short
                            // format.
                            if (dateFormatString.length() == 1) {
                                int dateStyle = Integer.parseInt(dateFormatString);
                                java.text.DateFormat df;

                                // A single digit selects a predefined date style
                                switch (dateStyle) {
                                case 0:
                                    df = fullDateFormat;
                                    break;
                                case 1:
                                    df = longDateFormat;
                                    break;
                                case 2:
                                    df = mediumDateFormat;
                                    break;
                                default:
                                    df = dateFormat;
                                    break;
                                }

                                // The format objects are shared by all rows, so each row must set
                                // its own zone before formatting. Otherwise a date could be
                                // printed in the previous widget's zone.
                                df.setTimeZone(zonedCalendar.getTimeZone());
                                formattedDate = df.format(zonedCalendar.getTime());
                            } else {
                                // A longer string is used as an Android date pattern, for example
                                // "EEE, MMM d".
                                formattedDate = DateFormat.format(dateFormatString, zonedCalendar);
                            }

                        } catch (Exception e) {
                            // An invalid format leaves the date empty
                        }

                        rv.setTextViewText(R.id.date, formattedDate);
                        rv.setViewVisibility(R.id.date, View.VISIBLE);
                    } else {
                        rv.setViewVisibility(R.id.date, View.GONE);
                    }

                    // Location label
                    if (enableLabel) {
                        // A 2x1 with a custom label gives its space to the label rather than the
                        // time zone.
                        if (layoutSize == 0) {
                            // Don't show time zone in 2x1 configuration
                            rv.setViewVisibility(R.id.timezone, View.GONE);
                        }

                        // If no label is set we hide the label view
                        if (!TextUtils.isEmpty(label)) {
                            // Only a non-empty custom label is shown.
                            rv.setTextViewText(R.id.label, label);
                            rv.setViewVisibility(R.id.label, View.VISIBLE);
                        } else {
                            rv.setViewVisibility(R.id.label, View.GONE);
                        }
                    } else if (timezoneMode == 1) {
                        // If labels are disabled use default label for local
                        // timezone
                        rv.setTextViewText(R.id.label, defaultLabel);
                        // With labels off, mode 1 widgets show the app's location name.
                        rv.setViewVisibility(R.id.label, View.VISIBLE);
                    } else {
                        // With labels off, modes other than 1 show no label.
                        rv.setViewVisibility(R.id.label, View.GONE);
                    }

                    // Time zone name
                    if (showTimezone && tz != null) {
                        // A 2x1 has room for only one of label and zone.
                        if (layoutSize == 0) {
                            // Don't show label in 2x1 configuration
                            rv.setViewVisibility(R.id.label, View.GONE);
                        }
                        // Rendering time zone name instead of abbreviation
                        final String tzDisplayName = tz.getDisplayName(zonedCalendar.getTimeZone()
                                .inDaylightTime(zonedCalendar.getTime()), TimeZone.LONG);
                        // The long zone name is picked as daylight or standard by testing the
                        // current instant against the zoned calendar's zone. A zone in summer time
                        // thus shows its daylight name.
                        rv.setTextViewText(R.id.timezone, tzDisplayName);
                        rv.setViewVisibility(R.id.timezone, View.VISIBLE);
                    } else {
                        rv.setViewVisibility(R.id.timezone, View.GONE);
                    }

                    // Update config intent, add widget id
                    configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    // The per-widget data URI makes each widget's intent distinct for
                    // PendingIntent matching. With request code 0 and FLAG_UPDATE_CURRENT, widgets
                    // would otherwise replace each other's widget ID extra.
                    configIntent.setData(ContentUris.withAppendedId(
                            ClockContentProvider.WidgetsContract.widgetsUri, appWidgetId));
                    // Tapping the settings button opens the configure activity chosen by size.
                    PendingIntent configPendingIntent = PendingIntent.getActivity(this, 0,
                            configIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Updating list locations intent, add widget id
                    Intent listIntent = new Intent(this, ListLocationsActivity.class);
                    listIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    // As with the config intent, the per-widget URI keeps each widget's list
                    // intent separate.
                    listIntent.setData(ContentUris.withAppendedId(
                            ClockContentProvider.WidgetsContract.widgetsUri, appWidgetId));
                    PendingIntent listPendingIntent = PendingIntent.getActivity(this, 0,
                            listIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Apply pending intents
                    rv.setOnClickPendingIntent(R.id.btn_settings, configPendingIntent);
                    // Tapping the clock body opens the locations list for this widget.
                    rv.setOnClickPendingIntent(R.id.content, listPendingIntent);

                } else {
                    // Failure layout for rows with an unknown size. The widget still gets an
                    // update, so it does not stay blank.
                    rv = new RemoteViews(this.getPackageName(), R.layout.clock_appwidget_loading);
                    rv.setTextViewText(R.id.label, getString(R.string.appwidget_failed));
                }

                // Apply widget updates
                if (Log.isLoggable(logTag, Log.INFO)) {
                    // The message is built only when INFO logging is enabled for this tag.
                    Log.i(logTag, new StringBuffer().append("Updating widget #").append(appWidgetId)
                            .toString());
                }

                // Each row is pushed separately, and count counts every push.
                manager.updateAppWidget(appWidgetId, rv);
                count++;
            } while (widgetsCursor.moveToNext());
        }

        return count;
    }

    /**
     * Redraws every stored widget with one query, sorted by widget ID. A null cursor is passed on
     * and yields no updates.
     */
    private void updateAllWidgets() {
        // Create query to update all widgets with one update call
        final Uri widgetsUri = ClockContentProvider.WidgetsContract.widgetsUri;
        final Cursor widgetsCursor = getContentResolver().query(widgetsUri, null, null, null,
                "appWidgetId asc");
        updateWidgetsFromCursor(widgetsCursor);
        // The cursor is closed here because updateWidgetsFromCursor only reads it.
        if (widgetsCursor != null) {
            widgetsCursor.close();
        }
    }

    /**
     * Queries each ID separately, so a SQLiteException for one ID is logged and the remaining IDs
     * are still updated. An ID with no stored row gives an empty cursor and no update.
     */
    private void updateWidgets(int[] appWidgetIds) {
        final ContentResolver resolver = getContentResolver();
        // Create query to update selected widgets using passed app widget ids
        for (final int appWidgetId : appWidgetIds) {
            final Uri widgetUri = ContentUris.withAppendedId(
                    ClockContentProvider.WidgetsContract.widgetsUri, appWidgetId);
            Cursor c = null;
            try {
                c = resolver.query(widgetUri, null, null, null, null);
                updateWidgetsFromCursor(c);
            } catch (SQLiteException e) {
                Log.w(logTag, new StringBuffer().append("SQLiteException: ").append(e.getMessage())
                        .toString());
            } finally {
                // Closing in finally frees the cursor on both the success and the exception path.
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Builds the two reusable clock renderers once per service instance. Sizes are 70dp and 154dp
     * converted to pixels; at density 2.0 that is 140 and 308 pixels.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(logTag, "WidgetUpdateService created.");

        // Get display info
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        // Initialize small clock
        final int smallSize = (int) (70.0F * metrics.density);
        // layout gives the detached view its bounds, so draw renders at the bitmap's size.
        smallClock = new PerfectAnalogClock(this);
        smallClock.layout(0, 0, smallSize, smallSize);

        // ARGB_8888 keeps an alpha channel, which the transparent clear before each draw relies
        // on.
        smallBitmap = Bitmap.createBitmap(smallSize, smallSize, Bitmap.Config.ARGB_8888);
        smallCanvas = new Canvas(smallBitmap);

        // Initialize large clock
        final int largeSize = (int) (154.0F * metrics.density);
        largeClock = new PerfectAnalogClock(this);
        largeClock.layout(0, 0, largeSize, largeSize);

        // The large bitmap is sized to match the large clock's bounds, as for the small one.
        largeBitmap = Bitmap.createBitmap(largeSize, largeSize, Bitmap.Config.ARGB_8888);
        largeCanvas = new Canvas(largeBitmap);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(logTag, "WidgetUpdateService destroyed.");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The action may be null; TextUtils.equals below treats null safely, and such intents do
        // nothing.
        final String action = intent.getAction();
        // Verbose logging of handled actions
        if (!TextUtils.isEmpty(action)) {
            Log.d(logTag, new StringBuffer().append("Handling intent: ").append(action).toString());
        }

        if (TextUtils.equals(action, ACTION_UPDATE_WIDGETS)) {
            // Handle the update widget intent
            if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                // Get app widget ids from intent
                int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                // The widget ID array from AppWidgetManager takes priority over a single ID extra.
                updateWidgets(appWidgetIds);
            } else if (intent
                    .hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                // Handle singular app widget id
                int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                // A single ID is wrapped so that it follows the same per-ID query path.
                updateWidgets(new int[] { appWidgetId });
            } else {
                // An update intent without IDs, such as the repeating minute broadcast, redraws
                // every widget.
                updateAllWidgets();
            }
        } else if (TextUtils.equals(action, Intent.ACTION_TIMEZONE_CHANGED)
                || TextUtils.equals(action, Intent.ACTION_TIME_CHANGED)) {
            // Handle time zone and time shifts
            defaultTimeZone = TimeZone.getDefault();
            // A new calendar is made so that it picks up the new default zone, which fallback-mode
            // widgets use directly.
            calendar = new GregorianCalendar();

            // Cache new default time zone and update widget
            updateAllWidgets();
        } else if (TextUtils.equals(action, Intent.ACTION_LOCALE_CHANGED)) {
            // Handle locale shift
            amPmStrings = new DateFormatSymbols(getResources().getConfiguration().locale)
                    .getAmPmStrings();
        }

    }
}
