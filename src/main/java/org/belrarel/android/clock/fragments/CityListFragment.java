package org.belrarel.android.clock.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.util.Locale;

import org.belrarel.android.clock.R;
import org.belrarel.android.clock.adapters.CitiesCursorAdapter;
import org.belrarel.android.clock.providers.CitiesContentProvider;
import com.app.geo.model.CityItem;

/**
 * Searchable list of cities from the cities provider; a tap turns the row into a CityItem and
 * hands it to the listener.
 */
public class CityListFragment extends ListFragment implements LoaderManager.LoaderCallbacks, CitiesCursorAdapter.QueryListener {
	private static final String TAG = CityListFragment.class.getSimpleName();

	private OnCityPickedListener listener;

	public static interface OnCityPickedListener {
		public abstract void onCityPicked(CityItem city);
	}

	public final void setCityListener(OnCityPickedListener listener) {
		this.listener = listener;
	}

	// sql query
	private String query;

	// list adapter
	private SimpleCursorAdapter adapter;

	@Override
	// QueryListener
	public final boolean onQueryChanged(String newText) {
		// When detached, the query is neither stored nor reloaded, yet the change is still
		// reported as handled.
		Activity owner = getActivity();
		if (owner != null) {
			// we're loading
			owner.setProgressBarIndeterminateVisibility(true);
			// This loading text stays until onLoadFinished replaces it with the no-cities hint.
			setEmptyText(getString(R.string.loading));

			// set query
			this.query = (!TextUtils.isEmpty(newText)) ? newText : null;

			// reload list
			getLoaderManager().restartLoader(0, null, this);
		}

		// event was handled
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// set up adapter
		final String[] from = new String[] { "display_name", "utc_offset" };
		final int[] to = new int[] { android.R.id.text1, android.R.id.text2 };
		this.adapter = new CitiesCursorAdapter(getActivity(), from, to, this);
		setListAdapter(this.adapter);
		getListView().setFastScrollEnabled(true);
		getListView().setTextFilterEnabled(false);

		Activity owner = getActivity();
		// Any failure here is only logged, which leaves the list without a loader.
		try {
			// check for activity
			if (owner != null) {
				// we're loading
				owner.setProgressBarIndeterminateVisibility(true);

				// if the cities are unpacked for the first time, tell the
				// user
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// One-shot flag: it is stored as false after the first load, so the unpacking hint
				// appears only until app data is cleared.
				String defKey = "CityListFragmentLoadingString";
				boolean firstTime = sp.getBoolean(defKey, true);
				if (firstTime) {
					// we are unpacking cities for the first time
					setEmptyText(getString(R.string.hint_unpacking_cities));

					// show this hint only once
					sp.edit().putBoolean(defKey, false).commit();
				}
				else {
					// loading normally
					setEmptyText(getString(R.string.loading));
				}

				// we know the size of the screen...
				DisplayMetrics metrics = new DisplayMetrics();
				owner.getWindowManager().getDefaultDisplay().getMetrics(metrics);

				// load the cities
				getLoaderManager().initLoader(0, null, this);
			}
		}
		catch(Exception ex) {
			Log.e(TAG, "Error loading cities: " + ex.getMessage(), ex);
		}
	}

	// query the city provider
	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// Returns null when the fragment is detached.
		CursorLoader loader = null;
		Activity owner = getActivity();
		if (owner != null) {
			// check for query string
			String selection = null;
			String[] selectionArgs = null;
			// With query "york", "york%" matches names starting with it and "% york%" matches a
			// later word, as in "New York". A % or _ typed by the user acts as a wildcard.
			if (!TextUtils.isEmpty(this.query)) {
				// match against the display name and the alternate names
				selection = "display_name LIKE ?" + // place
						" OR display_name LIKE ?" + // place
						" OR alternate_names LIKE ?" + // alternate
						" OR alternate_names LIKE ?"; // alternate

				// match names or name words starting with the query
				selectionArgs = new String[] { this.query + "%", "% " + this.query + "%", this.query + "%", "% " + this.query + "%" };
			}

			// query the cities, sorted by name
			loader = new CursorLoader(owner, CitiesContentProvider.CitiesUris.citiesUri, null, selection, selectionArgs, "display_name COLLATE LOCALIZED ASC");
		}

		return loader;
	}

	@Override
	public void onListItemClick(ListView listView, View v, int pos, long id) {
		// if activity is null, our return won't be caught anyway
		Activity owner = getActivity();
		if (owner != null) {
			// get item
			Cursor cursor = (Cursor) listView.getItemAtPosition(pos);

			// Every column must exist in the cursor, or the click ends in an
			// IllegalArgumentException.
			int ndxName = cursor.getColumnIndexOrThrow("display_name");
			int ndxCCode = cursor.getColumnIndexOrThrow("country_code");
			int ndxAdmin1 = cursor.getColumnIndexOrThrow("admin1_code");
			int ndxTimeZone = cursor.getColumnIndexOrThrow("timezone");
			int ndxLatitude = cursor.getColumnIndexOrThrow("latitude");
			int ndxLongitude = cursor.getColumnIndexOrThrow("longitude");

			// create object
			CityItem city = new CityItem();
			city.name = cursor.getString(ndxName);
			city.timezone = cursor.getString(ndxTimeZone);
			city.latitude = cursor.getDouble(ndxLatitude);
			city.longitude = cursor.getDouble(ndxLongitude);
			city.countryCode = cursor.getString(ndxCCode);
			city.admin1 = cursor.getString(ndxAdmin1);

			// try to display as country name
			Locale geoLoc = new Locale("en", city.countryCode);
			// The Locale is built only to turn the country code into a country name in the user's
			// language. For US cities the admin1 code replaces it.
			city.country = geoLoc.getDisplayCountry(Locale.getDefault());

			// if in the US, display state instead
			if (TextUtils.equals(city.countryCode, "US"))
				city.country = city.admin1;

			// call listener
			if (this.listener != null) {
				this.listener.onCityPicked(city);
			}
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		Activity owner = getActivity();
		// When detached, the loaded cursor is not passed on and the progress indicator stays on.
		if (owner != null) {
			// update list adapter
			this.adapter.swapCursor(cursor);

			// loaded city content
			setEmptyText(getString(R.string.hint_no_citites_available));

			// we're done!
			owner.setProgressBarIndeterminateVisibility(false);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		this.adapter.swapCursor(null);
	}
}
