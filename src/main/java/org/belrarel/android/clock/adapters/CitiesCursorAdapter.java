/*
 * Feeds a list of city search results from a cursor, each row showing the city and its country on
 * the first line and its GMT offset on the second. The cursor starts out null; changeCursor and
 * swapCursor look its column positions up by name, and bindView reads them. Each filter run first
 * hands the typed text to the QueryListener on the main thread, then lets the base class produce
 * the cursor.
 */
package org.belrarel.android.clock.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Adapter for city search results, showing the city with its country and its GMT offset.
 */
public class CitiesCursorAdapter extends SimpleCursorAdapter implements Filterable {
    /**
     * Callback for query updates.
     */
    public interface QueryListener {
    	boolean onQueryChanged(String query);
    }

    private Handler handler;
    /**
     * Captured once in the constructor, so every offset shown is computed for that instant, not
     * for the moment a row is bound.
     */
    private long timeMillis;
    private QueryListener queryListener;
    private int layoutId;
    private int displayNameColumn;
    private int timezoneColumn;
    private int countryCodeColumn;
    private int admin1Column;

    public CitiesCursorAdapter(Context context, String[] from, int[] to, QueryListener _queryListener) {
        super(context, android.R.layout.simple_list_item_2, null, from, to, 0);
    	handler = new Handler(context.getMainLooper());
    	layoutId = android.R.layout.simple_list_item_2;
    	timeMillis = Calendar.getInstance().getTimeInMillis();
    	queryListener = _queryListener;
    	updateColumnIndexes(null);
    }

    /**
     * A null cursor leaves the previous indexes untouched; a cursor missing any of the four named
     * columns makes getColumnIndexOrThrow throw IllegalArgumentException.
     */
    private void updateColumnIndexes(Cursor cursor) {
    	if (cursor != null) {
    		displayNameColumn = cursor.getColumnIndexOrThrow("display_name");
            countryCodeColumn = cursor.getColumnIndexOrThrow("country_code");
            admin1Column = cursor.getColumnIndexOrThrow("admin1_code");
    		timezoneColumn = cursor.getColumnIndexOrThrow("timezone");
     	}
    }
    
    @Override
    public final Cursor runQueryOnBackgroundThread(final CharSequence constraint) {
		// This method runs off the main thread, so the listener call is posted to the main-looper
		// handler and may run after the query below has returned.
		handler.post(new Runnable() {
			@Override
			public final void run() {
				queryListener.onQueryChanged(String.valueOf(constraint));
			}
		});

		return super.runQueryOnBackgroundThread(constraint);
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(layoutId, parent, false);
        bindView(view, context, cursor);
        return view;
    }

    @Override
    public final void changeCursor(Cursor newCursor) {
    	super.changeCursor(newCursor);

    	updateColumnIndexes(newCursor);
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        String displayName = cursor.getString(displayNameColumn);
        String timezoneId = cursor.getString(timezoneColumn);
    	String countryCode = cursor.getString(countryCodeColumn);
        String admin1Code = cursor.getString(admin1Column);
        // Country name in the user's default language, e.g. code FR gives France in an English
        // locale.
        String country = new Locale("en", countryCode).getDisplayCountry(Locale.getDefault());
        // US rows put the admin1 code first, e.g. CA (United States).
        if (TextUtils.equals(countryCode, "US")) {
        	StringBuffer buffer = new StringBuffer(admin1Code);
        	buffer.append(" (").append(country).append(")");
        	country = buffer.toString();
        }
		TimeZone tz = TimeZone.getTimeZone(timezoneId);
		int gmtOffset = tz.getOffset(timeMillis);
		int gmtOffsetAbs = Math.abs(gmtOffset);
		StringBuilder gmt = new StringBuilder();
   		gmt.append("GMT");
		if (gmtOffset < 0) {
			gmt.append('-');
		} else {
			gmt.append('+');
		}
		// Whole hours, not zero-padded: an offset of -12600000 ms has absolute value 12600000,
		// giving 3 here and (210 % 60) = 30 minutes below, so GMT-3:30; a zero offset prints
		// GMT+0:00.
		gmt.append(gmtOffsetAbs / (60 * 60 * 1000));
		gmt.append(':');
		int minutes = (gmtOffsetAbs / 60000) % 60;
		if (minutes < 10) {
			gmt.append('0');
		}
		gmt.append(minutes);
        
        TextView nameView = (TextView) view.findViewById(android.R.id.text1);
        if (nameView != null) {
        	StringBuffer buffer = new StringBuffer(displayName);
        	buffer.append(", ").append(country);
        	nameView.setText(buffer);
        }
        TextView timezoneView = (TextView) view.findViewById(android.R.id.text2);
        if (timezoneView != null) {
        	timezoneView.setText(gmt);
        }
    }

    @Override
    public final Cursor swapCursor(Cursor newCursor) {
    	Cursor cursor = super.swapCursor(newCursor);

    	updateColumnIndexes(newCursor);

    	return cursor;
    }
}
