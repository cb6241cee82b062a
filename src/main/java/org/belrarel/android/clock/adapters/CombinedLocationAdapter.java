/*
 * Stacks two child adapters into one list: a one-row adapter for the device's current location,
 * then the stored locations backed by a cursor. Whether the current-location row appears starts
 * from the show_current_location preference, false when absent, and can be changed later through
 * setCurrentLocationVisible.
 */
package org.belrarel.android.clock.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.app.core.widget.CompositeListAdapter;

public final class CombinedLocationAdapter extends CompositeListAdapter {
	private StoredLocationListAdapter storedLocationAdapter;
	private CurrentLocationAdapter currentLocationAdapter;

	public CombinedLocationAdapter(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		storedLocationAdapter = new StoredLocationListAdapter(context);
		currentLocationAdapter = new CurrentLocationAdapter(context);
		currentLocationAdapter.setVisible(settings.getBoolean("show_current_location", false));

		// getCurrentLocationAdapter() and getStoredLocationAdapter() rely on this order.
		addAdapter(currentLocationAdapter);
		addAdapter(storedLocationAdapter);
	}

	public final Cursor swapStoredLocationsCursor(Cursor cursor) {
		return storedLocationAdapter.swapCursor(cursor);
	}

	public final CurrentLocationAdapter getCurrentLocationAdapter() {
		// Index 0 holds the current-location adapter only because it was added first in the
		// constructor.
		return (CurrentLocationAdapter) getAdapter(0);
	}

	public final void setCurrentLocationVisible(boolean visible) {
		currentLocationAdapter.setVisible(visible);
	}

	public final StoredLocationListAdapter getStoredLocationAdapter() {
		return (StoredLocationListAdapter) getAdapter(1);
	}
}
