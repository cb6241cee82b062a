/*
 * Turns cursor rows of stored locations into LocationListItemView rows, building a fresh
 * LocationInfo on every bind from the row's id, label, time zone, coordinates and sort order.
 * Column positions are looked up by name each time a new cursor is installed and are reused by
 * bindView. The content-observer flag makes the base class watch the cursor for changes to its
 * underlying data.
 */
package org.belrarel.android.clock.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;

import java.util.TimeZone;

import com.app.core.model.LocationInfo;

import org.belrarel.android.clock.providers.ClockContentProvider;
import org.belrarel.android.clock.view.LocationListItemView;

public class StoredLocationListAdapter extends CursorAdapter {
    private int idColumn;
    private int customLabelColumn;
    private int timezoneColumn;
    private int latitudeColumn;
    private int longitudeColumn;
    private int sortOrderColumn;

	public StoredLocationListAdapter(Context context) {
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
    	updateColumnIndexes(null);
	}

    /**
     * A null cursor keeps the old indexes; a cursor lacking any of the six named columns makes
     * getColumnIndexOrThrow throw IllegalArgumentException.
     */
    private void updateColumnIndexes(Cursor cursor) {
    	if (cursor != null) {
    		idColumn = cursor.getColumnIndexOrThrow("_id");
    		customLabelColumn = cursor.getColumnIndexOrThrow("custom_label");
    		timezoneColumn = cursor.getColumnIndexOrThrow("timezone");
    		latitudeColumn = cursor.getColumnIndexOrThrow("latitude");
    		longitudeColumn = cursor.getColumnIndexOrThrow("longitude");
    		sortOrderColumn = cursor.getColumnIndexOrThrow("sort_order");
    	}
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
    	LocationListItemView view = new LocationListItemView(context);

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
    	LocationListItemView locationView = (LocationListItemView) view;
		LocationInfo location = new LocationInfo();
		location.id = cursor.getLong(idColumn);
		location.sortOrder = cursor.getLong(sortOrderColumn);
		// The row URI is the locations URI with the id appended as a last path segment, e.g. id 7
		// ends in /7.
		location.uri = ContentUris.withAppendedId(ClockContentProvider.LocationsUris.locationsUri, location.id);
		location.customLabel = cursor.getString(customLabelColumn);
		location.timezoneId = cursor.getString(timezoneColumn);
		location.timezone = TimeZone.getTimeZone(location.timezoneId);
		location.latitude = cursor.getDouble(latitudeColumn);
		location.longitude = cursor.getDouble(longitudeColumn);
		location.time = new Time(location.timezoneId);
		location.refresh();

		locationView.setLocation(location);
		locationView.setTag(location);
    }

    @Override
    public final Cursor swapCursor(Cursor newCursor) {
    	// Indexes are refreshed before the base swap, which notifies observers, so a rebind
    	// triggered by the swap reads the new cursor's columns.
    	updateColumnIndexes(newCursor);

    	return super.swapCursor(newCursor);
    }
}
