/*
 * Launcher activity that only inflates its layout and adds a Settings item opening
 * LocationsPreferencesActivity. It also holds two static helpers over the provider's locations
 * table. loadLocations reads every row in sort_order order into LocationInfo objects.
 * saveLocations renumbers a reordered list 0, 1, 2 and so on, writing each number back to its row.
 */
package org.belrarel.android.clock.activities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

import com.app.core.model.LocationInfo;

import org.belrarel.android.clock.R;
import org.belrarel.android.clock.providers.ClockContentProvider;

/**
 * The launcher: the list of locations (LocationListFragment in the layout) over the ads banner, and a
 * Settings menu item.
 */
public class ListLocationsActivity extends FragmentActivity {
	/**
	 * Menu.FIRST is the first id the platform leaves for an app's own menu items.
	 */
	private static final int MENU_SETTINGS = Menu.FIRST;

	/**
	 * The stored locations in sort order.
	 */
	public static ArrayList loadLocations(Context context) {
		ArrayList locations = new ArrayList();
		Cursor cursor = context.getContentResolver().query(ClockContentProvider.LocationsUris.locationsUri,
				null, null, null, "sort_order asc");
		// A null cursor from the resolver yields an empty list rather than an error.
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					LocationInfo location = new LocationInfo();
					// getColumnIndexOrThrow makes a missing column fail with
					// IllegalArgumentException instead of reading index -1.
					location.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					location.sortOrder = cursor.getLong(cursor.getColumnIndexOrThrow("sort_order"));
					// The row URI is built from the id here so saveLocations can later update
					// exactly this row.
					location.uri = ContentUris.withAppendedId(ClockContentProvider.LocationsUris.locationsUri, location.id);
					location.customLabel = cursor.getString(cursor.getColumnIndexOrThrow("custom_label"));
					location.timezoneId = cursor.getString(cursor.getColumnIndexOrThrow("timezone"));
					location.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
					location.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
					locations.add(location);
				}
			} finally {
				// Runs even when a column lookup throws, so the cursor never stays open.
				cursor.close();
			}
		}
		return locations;
	}

	/**
	 * Writes each location's position in the list as its sort_order.
	 */
	public static void saveLocations(Context context, ArrayList locations) {
		ContentResolver resolver = context.getContentResolver();
		for (int i = 0; i < locations.size(); i++) {
			LocationInfo location = (LocationInfo) locations.get(i);
			// The in-memory sortOrder is kept in step with what is written. For example, moving
			// the last of three rows to the front gives it 0 and the other two 1 and 2.
			location.sortOrder = i;
			ContentValues cv = new ContentValues();
			cv.put("sort_order", i);
			// Each row is updated separately: one provider call per location.
			resolver.update(location.uri, cv, null, null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_locations);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.menu_settings)
				.setIcon(android.R.drawable.ic_menu_preferences);
		// Returning true is what makes the menu show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SETTINGS) {
			startActivity(new Intent(this, LocationsPreferencesActivity.class));
			return true;
		}
		// Any other item gets the default handling.
		return super.onOptionsItemSelected(item);
	}
}
