/*
 * Edits the settings of one home-screen clock widget, picked by the widget id in the launching
 * intent, and stores them in the widgets table of ClockContentProvider. onCreate binds the
 * preference views to their own shared-preferences file, and loadWidgetSettings fills them from
 * the widget's row or from defaults. While the screen is in front, onSharedPreferenceChanged
 * refreshes the summaries and may open ChooseCityActivity, whose result comes back in
 * onActivityResult. A CursorLoader over the saved locations runs between onStart and onStop and
 * appends those locations to the time zone mode list. Back or the footer Save button calls
 * saveWidgetSettings, which inserts or updates the row, broadcasts a widget update and sets
 * RESULT_OK for the widget host.
 */
package org.belrarel.android.clock.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.Loader.OnLoadCompleteListener;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.belrarel.android.clock.ClockApplication;
import org.belrarel.android.clock.R;
import org.belrarel.android.clock.activities.ChooseCityActivity;
import org.belrarel.android.clock.providers.ClockContentProvider;
import org.belrarel.android.common.ui.IntegerListPreference;

public class ClockAppWidgetPreferencesActivity extends PreferenceActivity implements
        OnSharedPreferenceChangeListener, OnLoadCompleteListener<Cursor> {

    private static final String TAG = ClockAppWidgetPreferencesActivity.class.getSimpleName();

    private DateFormat dateFormatLong;
    private DateFormat dateFormatMedium;
    private DateFormat dateFormatShort;
    private DateFormat dateFormatFull;

    /**
     * Home time zone id from ClockApplication, read in onCreate; used when the time zone mode is
     * 1.
     */
    String defaultTimeZoneId;

    private CursorLoader cursorLoader;

    private Preference timezonePreference;

    /**
     * Built by updateDateFormatSummary and shown by updateSummaries; null until the first
     * onResume.
     */
    private String dateFormatSummary;

    private ListPreference timezoneModePreference;

    /**
     * Fixed when onCreate runs, so the date format list entries and the summary show the same
     * date.
     */
    private Date sampleDate;

    private CheckBoxPreference showDatePreference;

    private ListPreference dateFormatPreference;

    private CheckBoxPreference enableCustomLabelPreference;

    private EditTextPreference customLabelPreference;

    /**
     * Built by updateTimeZoneSummary, for example "GMT+05:30, " plus the zone's long name, and
     * shown as the time zone mode summary.
     */
    private String timeZoneDescription;

    private CheckBoxPreference hideBackgroundPreference;

    private IntegerListPreference clockStylePreference;

    private IntegerListPreference timeDisplayModePreference;

    private CheckBoxPreference hideSettingsPreference;

    /**
     * Registered in onResume and unregistered in onPause, so it only receives while the screen is
     * in front.
     */
    private BroadcastReceiver timeZoneChangeReceiver = new TimezoneChangeReceiver(this);

    /**
     * Stays INVALID_APPWIDGET_ID until it is read from the intent; without a valid id the activity
     * finishes and saves nothing.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Size bits from the launching intent, OR-ed into the stored style by saveWidgetSettings;
     * keeps its old value when the extra is absent.
     */
    private int widgetSize = 0;

    /**
     * Captured once when the activity is built; it is the fallback whenever the "timezone" shared
     * preference is unset.
     */
    private String systemTimeZoneId = TimeZone.getDefault().getID();

    /**
     * Reads the row for widgetId and copies its columns into the preference views, which persist
     * them to the widget_settings file; with no row (a new widget) it sets defaults instead.
     * getColumnIndexOrThrow throws IllegalArgumentException if a column is absent, and the finally
     * block closes the cursor in every case.
     */
    private void loadWidgetSettings() {

        Uri uri = ContentUris.withAppendedId(ClockContentProvider.WidgetsContract.widgetsUri,
                widgetId);
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            // A null or empty cursor is treated as a new widget.
            if (cursor != null && cursor.moveToFirst()) {
                Log.i(TAG, new StringBuffer("Loading widget #").append(widgetId).toString());
                int styleColumn = cursor.getColumnIndexOrThrow("style");
                int timezoneModeColumn = cursor
                        .getColumnIndexOrThrow("timezone_mode");
                int timezoneColumn = cursor.getColumnIndexOrThrow("timezone");
                int showDateColumn = cursor.getColumnIndexOrThrow("show_date");
                int dateFormatColumn = cursor.getColumnIndexOrThrow("date_format");
                int enableCustomLabelColumn = cursor
                        .getColumnIndexOrThrow("enable_custom_label");
                int customLabelColumn = cursor.getColumnIndexOrThrow("custom_label");
                int hideBackgroundColumn = cursor
                        .getColumnIndexOrThrow("hide_background");
                int hideSettingsColumn = cursor.getColumnIndexOrThrow("hide_settings");

                // The zone id has no view of its own on this screen, so it goes straight into
                // shared preferences, where updateTimeZoneSummary and saveWidgetSettings read it.
                getPreferenceScreen()
                        .getSharedPreferences()
                        .edit()
                        .putString("timezone",
                                cursor.getString(timezoneColumn)).commit();

                timezoneModePreference.setValue(String.valueOf(cursor.getInt(timezoneModeColumn)));
                // Boolean columns are stored as integers; any non-zero value counts as checked.
                showDatePreference.setChecked(cursor.getInt(showDateColumn) != 0);
                dateFormatPreference.setValue(cursor.getString(dateFormatColumn));
                enableCustomLabelPreference.setChecked(cursor.getInt(enableCustomLabelColumn) != 0);
                customLabelPreference.setText(cursor.getString(customLabelColumn));
                hideBackgroundPreference.setChecked(cursor.getInt(hideBackgroundColumn) != 0);
                hideSettingsPreference.setChecked(cursor.getInt(hideSettingsColumn) != 0);
                // The style column packs two fields: the low byte is the time display mode and
                // bits 0xf00 are the clock style. For style 0x103, time display gets 0x03 and
                // clock style 0x100. Other bits, such as those OR-ed in from widgetSize, are
                // dropped here and added again on save.
                timeDisplayModePreference.setIntValue(cursor.getInt(styleColumn)
                        & 0xff);
                clockStylePreference.setIntValue(cursor.getInt(styleColumn)
                        & 0xf00);
            } else {
                Log.i(TAG, new StringBuffer("New widget #").append(widgetId)
                        .append(". Setting default values.").toString());
                // Mode 0 falls through to the device time zone in updateTimeZoneSummary.
                timezoneModePreference.setValue(String
                        .valueOf(0));
                showDatePreference.setChecked(true);
                dateFormatPreference.setValue(ClockContentProvider.WidgetsContract.defaultDateFormat);
                enableCustomLabelPreference.setChecked(false);
                customLabelPreference.setText("");
                hideBackgroundPreference.setChecked(false);
                hideSettingsPreference.setChecked(false);
                clockStylePreference.setIntValue(0);
                timeDisplayModePreference.setIntValue(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds the summary as the sample label plus sampleDate formatted in the selected style. The
     * list value is a java.text.DateFormat style constant stored as text. If the value is null or
     * not a number, parseInt throws NumberFormatException and the MEDIUM style is used.
     */
    private void updateDateFormatSummary() {
        int formatID = DateFormat.MEDIUM;
        try {
            formatID = Integer.parseInt(dateFormatPreference.getValue());
        } catch (NumberFormatException e) {
            // ignore
        }

        Resources res = getResources();
        StringBuffer stringBuffer = new StringBuffer(res.getString(R.string.pref_date_format_sample))
                .append(" ");
        dateFormatSummary = stringBuffer
                .append(DateFormat.getDateInstance(formatID).format(sampleDate)).toString();
    }

    /**
     * Resolves the zone the widget will show and writes its GMT offset and long name into
     * timeZoneDescription. A mode value containing '/' is a zone id from a saved location (see
     * onLoadComplete). Otherwise 2 means the zone picked in ChooseCityActivity, 1 means the
     * application's home zone, and any other number means the device zone. A value that is neither
     * an id nor a number makes parseInt throw.
     */
    final void updateTimeZoneSummary() {
        TimeZone timeZone;
        String timezoneModeValue = timezoneModePreference.getValue();
        boolean useTimeZoneId = timezoneModeValue.contains("/");
        if (useTimeZoneId) {
            // Timezone id found as value, use that timezone id directly.
            timeZone = TimeZone.getTimeZone(timezoneModeValue);
        } else {
            int timezoneMode = Integer.parseInt(timezoneModeValue);
            if (timezoneMode == 2) {
                // Get selected timezone id from settings
                String timezoneId = getPreferenceScreen().getSharedPreferences().getString(
                        "timezone", systemTimeZoneId);
                timeZone = TimeZone.getTimeZone(timezoneId);
            } else if (timezoneMode == 1) {
                // Get home time zone id from the application
                timeZone = TimeZone.getTimeZone(defaultTimeZoneId);
            } else {
                // Get device time zone id
                timeZone = TimeZone.getDefault();
            }
        }

        // Default to system timezone
        if (timeZone == null) {
            timeZone = TimeZone.getDefault();
        }

        // Daylight state is taken for the current moment, so the offset and the name match the
        // time the screen is opened.
        boolean inDaylightTime = timeZone.inDaylightTime(new Date());

        StringBuilder sb = new StringBuilder();
        int offset = timeZone.getRawOffset();
        if (inDaylightTime) {
            offset += timeZone.getDSTSavings();
        }
        // Converts milliseconds to whole minutes; the division truncates toward zero and keeps the
        // sign for the check below.
        offset = offset / 1000 / 60;
        char[] buf = new char[9];
        buf[0] = 'G';
        buf[1] = 'M';
        buf[2] = 'T';
        // The sign is written first and the offset made positive, so the digit arithmetic below
        // works on a non-negative value.
        if (offset < 0) {
            buf[3] = '-';
            offset = -offset;
        } else {
            buf[3] = '+';
        }

        // Example: a raw offset of 19800000 ms without daylight saving gives 330 minutes, so 5
        // hours and 30 minutes, and the buffer reads GMT+05:30. An offset of -18000000 ms gives
        // GMT-05:00. Hours and minutes are each written as exactly two digits.
        int hours = offset / 60;
        int minutes = offset % 60;

        buf[4] = (char) ('0' + hours / 10);
        buf[5] = (char) ('0' + hours % 10);

        buf[6] = ':';

        buf[7] = (char) ('0' + minutes / 10);
        buf[8] = (char) ('0' + minutes % 10);

        sb.append(buf);
        sb.append(", ");
        sb.append(timeZone.getDisplayName(inDaylightTime, TimeZone.LONG));
        timeZoneDescription = sb.toString();
    }

    /**
     * Collects the view values, writes them to the widget's row, asks for a redraw and sets the
     * activity result; both callers finish the activity right afterwards. Latitude and longitude
     * come only from shared preferences, where onActivityResult stores the picked city's position,
     * and default to 0.
     */
    public final void saveWidgetSettings() {

        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();

        String timeZoneId;
        double latitude;
        double longitude;

        timeZoneId = sharedPreferences.getString("timezone", systemTimeZoneId);
        latitude = sharedPreferences.getFloat("latitude", 0);
        longitude = sharedPreferences.getFloat("longitude", 0);

        boolean showDate = showDatePreference.isChecked();

        String dateFormat = dateFormatPreference.getValue();

        boolean useCustomLabel = enableCustomLabelPreference.isChecked();
        String customLabel = customLabelPreference.getText();

        boolean hideBackground = hideBackgroundPreference.isChecked();
        boolean hideSettings = hideSettingsPreference.isChecked();

        // The fields are combined by OR; loadWidgetSettings splits the first two back out with the
        // masks 0xff and 0xf00.
        int style = timeDisplayModePreference.getIntValue();
        style |= clockStylePreference.getIntValue();
        style |= widgetSize;

        // Map from time zone mode to real time zone id
        int timezoneMode;
        String timezoneModeValue = timezoneModePreference.getValue();
        // A saved-location entry is stored as mode 2 together with its zone id: choosing the entry
        // valued "Europe/Paris" saves timezone_mode 2 and timezone "Europe/Paris".
        if (timezoneModeValue.contains("/")) {
            timeZoneId = timezoneModeValue;
            timezoneMode = 2;
        } else {
            // Numeric modes are stored unchanged; for modes 0 and 1 the timezone column still
            // receives whatever the shared preference holds.
            timezoneMode = Integer.parseInt(timezoneModeValue);
        }

        // Setup values for database update.
        ContentValues values = new ContentValues();
        values.put("style", style);
        values.put("timezone_mode", timezoneMode);
        values.put("timezone", timeZoneId);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("show_date", showDate);
        values.put("date_format", dateFormat);
        values.put("enable_custom_label", useCustomLabel);
        values.put("custom_label", customLabel);
        values.put("hide_background", hideBackground);
        values.put("hide_settings", hideSettings);

        // Update database
        Uri uri = ContentUris.withAppendedId(ClockContentProvider.WidgetsContract.widgetsUri,
                widgetId);
        ContentResolver contentResolver = getContentResolver();
        // When a row already exists it is updated in place; otherwise a new row keyed by the
        // widget id is inserted, so a second save finds the row and updates it.
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            contentResolver.update(uri, values, null, null);
        } else {
            values.put(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            contentResolver.insert(ClockContentProvider.WidgetsContract.widgetsUri, values);
        }
        if (cursor != null) {
            cursor.close();
        }

        // Trigger widget update.
        Intent intent = new Intent("org.belrarel.android.clock.action.UPDATE_WIDGETS");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        sendBroadcast(intent);

        // Return successful result for requesting activity.
        Intent resultValue = new Intent();
        // The widget id goes back in the result extras so the host can match the result to its
        // widget.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
    }

    /**
     * Copies the cached summary strings into the views and sets the dependent enabled states. It
     * computes no text itself, so updateDateFormatSummary and updateTimeZoneSummary must run first
     * for the text to be current.
     */
    protected final void updateSummaries() {
        timezoneModePreference.setSummary(timeZoneDescription);
        int timeDisplayMode = timeDisplayModePreference.getIntValue();
        timeDisplayModePreference.setSummary(ClockContentProvider.WidgetsContract.getTimeFormatLabel(this, timeDisplayMode));
        int clockStyle = clockStylePreference.getIntValue();
        clockStylePreference.setSummary(ClockContentProvider.WidgetsContract.getClockStyleLabel(this, clockStyle));
        dateFormatPreference.setEnabled(showDatePreference.isChecked());
        dateFormatPreference.setSummary(dateFormatSummary);
        customLabelPreference.setEnabled(enableCustomLabelPreference.isChecked());
        customLabelPreference.setSummary(customLabelPreference.getText());
        // Time display mode can only be edited when the clock style has bit 0x100 set: style 0x100
        // enables it, while 0x200 or 0 disables it.
        timeDisplayModePreference
                .setEnabled((clockStylePreference.getIntValue() & 0x100) != 0);
    }

    /**
     * Request code 0 is the city picker started from onPreferenceTreeClick or
     * onSharedPreferenceChanged. On success the picked zone and position go to shared preferences.
     * The city name becomes the custom label only when no label has been typed yet. Summaries are
     * refreshed even after a cancelled pick.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 0:
                if (data != null) {
                    String timeZoneId = data.getStringExtra("timezone_id");
                    String displayName = data
                            .getStringExtra("display_name");
                    double latitude = data.getDoubleExtra(
                            "latitude", 0);
                    double longitude = data.getDoubleExtra(
                            "longitude", 0);
                    // The coordinates are narrowed to float because SharedPreferences has no
                    // double type.
                    getPreferenceScreen().getSharedPreferences().edit()
                            .putString("timezone", timeZoneId)
                            .putFloat("latitude", (float) latitude)
                            .putFloat("longitude", (float) longitude).commit();
                    if (TextUtils.isEmpty(customLabelPreference.getText())) {
                        enableCustomLabelPreference.setChecked(true);
                        customLabelPreference.setText(displayName);
                    }
                    updateTimeZoneSummary();
                }
                break;

            default:
                break;
            }
        }
        updateSummaries();
    }

    @Override
    public void onBackPressed() {
        // Back saves, so the widget host gets RESULT_OK and keeps the new widget.
        saveWidgetSettings();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Own preferences file, so that keys such as time_display_mode don't change the app's
        // settings.
        getPreferenceManager().setSharedPreferencesName("widget_settings");
        // Inflated after the file name is set, so the preferences read and write the
        // widget_settings file.
        addPreferencesFromResource(R.xml.clock_appwidget_prefs);

        // Saves like Back does.
        Button saveButton = new Button(this);
        saveButton.setText(R.string.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveWidgetSettings();
                finish();
            }
        });
        getListView().addFooterView(saveButton);

        dateFormatFull = DateFormat.getDateInstance(DateFormat.FULL);
        dateFormatLong = DateFormat.getDateInstance(DateFormat.LONG);
        dateFormatMedium = DateFormat.getDateInstance(DateFormat.MEDIUM);
        dateFormatShort = DateFormat.getDateInstance(DateFormat.SHORT);

        // Each lookup is cast to the type used in clock_appwidget_prefs; a key missing from that
        // XML leaves the field null.
        timezoneModePreference = (ListPreference) findPreference("timezone_mode");
        timezonePreference = findPreference("timezone");
        timeDisplayModePreference = (IntegerListPreference) findPreference("time_display_mode");
        showDatePreference = (CheckBoxPreference) findPreference("show_date");
        dateFormatPreference = (ListPreference) findPreference("date_format");
        enableCustomLabelPreference = (CheckBoxPreference) findPreference("enable_custom_label");
        customLabelPreference = (EditTextPreference) findPreference("custom_label");
        hideBackgroundPreference = (CheckBoxPreference) findPreference("hide_background");
        hideSettingsPreference = (CheckBoxPreference) findPreference("hide_settings");
        clockStylePreference = (IntegerListPreference) findPreference("clock_style");

        ClockApplication app = (ClockApplication) getApplication();
        defaultTimeZoneId = app.getTimeZoneId();

        // Setup sample date and enabled date formats with localized values.
        sampleDate = new Date();

        // Entries show sampleDate in each style in the device locale. The values are the
        // DateFormat style constants as text, which is the form updateDateFormatSummary parses
        // back.
        CharSequence entries[] = new CharSequence[] { dateFormatShort.format(sampleDate),
                dateFormatMedium.format(sampleDate), dateFormatLong.format(sampleDate),
                dateFormatFull.format(sampleDate) };
        CharSequence values[] = new CharSequence[] { String.valueOf(DateFormat.SHORT),
                String.valueOf(DateFormat.MEDIUM), String.valueOf(DateFormat.LONG),
                String.valueOf(DateFormat.FULL) };

        dateFormatPreference.setEntries(entries);
        dateFormatPreference.setEntryValues(values);

        // onNewIntent reads the id and size the same way.
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        widgetSize = getIntent().getIntExtra("org.belrarel.android.clock.intent.WIDGET_SIZE", widgetSize);
        // Finishing here leaves the result at the default RESULT_CANCELED.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.e(TAG, "Widget ID invalid or not set in extras.");
            finish();
        } else if (savedInstanceState == null) {
            loadWidgetSettings();
        }
    }

    /**
     * Before API level 5 (ECLAIR) the framework does not call onBackPressed, so Back is routed to
     * it by hand there; on newer versions the default handling calls it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR)) {
            onBackPressed();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Rebuilds the time zone mode list as the predefined modes from resources, followed by one
     * entry per saved location in sort_order. Each location's custom label, in italics, is the
     * text and its zone id is the value. Those ids contain '/', which is how the rest of this
     * class tells them from the numeric modes. With no locations the list keeps its current
     * entries.
     */
    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            int customLabelColumn = cursor.getColumnIndexOrThrow("custom_label");
            int timeZoneColumn = cursor.getColumnIndexOrThrow("timezone");
            List<CharSequence> entries = new ArrayList<CharSequence>();
            List<CharSequence> values = new ArrayList<CharSequence>();

            // Add predefined timezone modes
            CharSequence ss[] = getResources().getTextArray(R.array.timezone_modes);
            for (CharSequence charSequence : ss) {
                entries.add(charSequence);
            }

            ss = getResources().getTextArray(R.array.timezone_modes_values);
            for (CharSequence charSequence : ss) {
                values.add(charSequence);
            }

            do {
                String customLabel = cursor.getString(customLabelColumn);
                String timeZoneId = cursor.getString(timeZoneColumn);
                entries.add(Html
                        .fromHtml(new StringBuffer().append("<i>").append(customLabel).append("</i>").toString()));
                values.add(timeZoneId);
            } while (cursor.moveToNext());
            timezoneModePreference.setEntries(entries.toArray(new CharSequence[] {}));
            timezoneModePreference.setEntryValues(values.toArray(new CharSequence[] {}));
        }
    }

    /**
     * Runs when a running instance is reused for another widget. It reloads the settings for the
     * new id and resets the result to RESULT_CANCELED, so leaving without saving reports a cancel.
     * Unlike onCreate, it loads even when state was saved.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        widgetSize = intent.getIntExtra("org.belrarel.android.clock.intent.WIDGET_SIZE", widgetSize);
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.e(TAG, "Widget ID invalid or not set in extras.");
            finish();
        } else {
            loadWidgetSettings();
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * Pairs with onResume. Preference changes made while paused, such as those in
     * onActivityResult, fire no callback; onResume recomputes the summaries instead.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Unregister this as change listener on SharedPreferences
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        unregisterReceiver(timeZoneChangeReceiver);
    }

    /**
     * Clicking the time zone preference opens the city picker with request code 0, which
     * onActivityResult handles. Returning false leaves every click to the default handling as
     * well.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == timezonePreference) {
            // Start timezone / city selection
            Intent intent = new Intent(this, ChooseCityActivity.class);
            startActivityForResult(intent, 0);
        }
        return false;
    }

    /**
     * Recomputes every summary, since the preferences may have changed while the screen was
     * paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Register as change listener on SharedPreferences
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        registerReceiver(timeZoneChangeReceiver, new IntentFilter(
                "org.example.android.clock.action.TIMEZONE_CHANGED"));

        updateDateFormatSummary();
        updateTimeZoneSummary();
        updateSummaries();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Reacts to edits made in the views while resumed. Choosing a saved location fills an empty
     * custom label with the entry's text, turned into a plain String so the italics are dropped.
     * Choosing mode 2 opens the city picker each time it is chosen. updateSummaries runs for every
     * key.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (TextUtils.equals(key, "date_format")) {
            updateDateFormatSummary();
        } else if (TextUtils.equals(key, "timezone_mode")) {
            String timezoneModeValue = timezoneModePreference.getValue();
            boolean useTimeZoneId = timezoneModeValue.contains("/");
            if (useTimeZoneId) {
                if (TextUtils.isEmpty(customLabelPreference.getText())) {
                    enableCustomLabelPreference.setChecked(true);
                    customLabelPreference.setText(String.valueOf(timezoneModePreference.getEntry()));
                }
            } else if (Integer.parseInt(timezoneModeValue) == 2) {
                // Start timezone / city selection
                Intent intent = new Intent(this, ChooseCityActivity.class);
                startActivityForResult(intent, 0);
            }
            updateTimeZoneSummary();
        }
        updateSummaries();
    }

    /**
     * Creates a fresh loader over the saved locations on each start, ordered by sort_order, with
     * this activity as listener under id 0; rows arrive in onLoadComplete.
     */
    @Override
    protected void onStart() {
        super.onStart();
        cursorLoader = new CursorLoader(this, ClockContentProvider.LocationsUris.locationsUri, null,
                null, null, "sort_order asc");
        cursorLoader.registerListener(0, this);
        cursorLoader.startLoading();
    }

    /**
     * Only a loader that is still started is detached, stopped and reset; the reset releases its
     * cursor.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (cursorLoader != null && cursorLoader.isStarted()) {
            cursorLoader.unregisterListener(this);
            cursorLoader.stopLoading();
            cursorLoader.reset();
        }
    }
}
