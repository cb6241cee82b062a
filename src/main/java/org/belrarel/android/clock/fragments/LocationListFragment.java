/*
 * Lists the stored locations, loaded by a CursorLoader in sort_order, together with a
 * current-location row in one combined adapter. Tapping a row opens a quick-action popup. Picking
 * a timezone there rewrites that row through the city chooser's result. The add menu inserts a new
 * row and opens a rename dialog for it. The preference listener and the change receiver are
 * registered in onCreateView and removed in onDestroyView, so they live only as long as the view.
 * The Handler made in onCreate runs the receiver's callbacks and defers the post-insert dialog.
 */
package org.belrarel.android.clock.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import org.belrarel.android.clock.R;
import org.belrarel.android.clock.activities.ChooseCityActivity;
import org.belrarel.android.clock.activities.ReorderLocationsActivity;
import org.belrarel.android.clock.adapters.CombinedLocationAdapter;
import org.belrarel.android.clock.providers.ClockContentProvider;
import org.belrarel.android.common.ui.ActionDialog;
import org.belrarel.android.common.ui.ActionItem;
import org.belrarel.android.common.ui.QuickAction;
import com.app.core.model.LocationInfo;

public class LocationListFragment extends ListFragment implements SharedPreferences.OnSharedPreferenceChangeListener, LoaderManager.LoaderCallbacks {
	/**
	 * Package-private so the change receiver can log under the same tag.
	 */
	static final String TAG = LocationListFragment.class.getSimpleName();
	/**
	 * These request codes tell onActivityResult which flow returned: choose-city updates the
	 * selected row, and add-city inserts a new row.
	 */
	private static final int ACTIVITY_CHOOSE_CITY = 0x101;
	private static final int ACTIVITY_ADD_CITY = 0x102;
	private static final int ACTIVITY_REORDER_LOCATIONS = 0x103;

	// handler for async
	private android.os.Handler handler;

	// current location state
	private long selectedId;
	/**
	 * This is the Bundle key for selectedId. It lets a city picked after the activity is recreated
	 * still update the row the user tapped.
	 */
	private final String stateKey = getClass().getPackage() + "location";

	// dependencies
	CombinedLocationAdapter adapter;

	// broadcast receivers
	private final BroadcastReceiver changeReceiver = new LocationChangeReceiver(this);

	///////////////////////
	// actions
	///////////////////////

	protected final void disableCurrentLocation() {
		// This only writes the preference. The adapter hides the row when
		// onSharedPreferenceChanged sees this key, which needs the view's listener to be
		// registered.
		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.edit()
				.putBoolean("show_current_location", false)
				.commit();
	}

	protected final void renameLocation(LocationInfo locItem) {
		// The dialog receives the row id and the row's current custom label as its default text.
		DialogFragment newFragment = RenameLocationDialogFragment.newInstance(locItem.id, locItem.customLabel);
		newFragment.show(getFragmentManager(), "dialog");
	}

	protected final void requestLocationUpdate() {
		// The toast only acknowledges the request. The current-location row changes only when a
		// timezone or location broadcast later reaches the change receiver.
		Intent intent = new Intent("org.example.android.clock.action.REQUEST_LOCATION_UPDATE");
		intent.putExtra("force_update", true);
		getActivity().sendBroadcast(intent);
		Toast.makeText(getActivity(), R.string.hint_updating_location, Toast.LENGTH_SHORT)
				.show();
	}

	protected final void deleteLocation(LocationInfo locItem) {
		// Deletes by the row's own content URI. The list then changes through the loader, if the
		// provider reports the change.
		getActivity().getContentResolver().delete(locItem.uri, null,
				null);
	}

	protected final void chooseCity() {
		// choose city
		Intent newAct = new Intent(getActivity(), ChooseCityActivity.class);
		// The result is applied to selectedId, so the caller must set that id first, as
		// onListItemClick does.
		startActivityForResult(newAct, ACTIVITY_CHOOSE_CITY);
	}

	///////////////////////
	// lifecycle
	///////////////////////

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Built here because it needs the activity. The receiver is registered earlier, in
		// onCreateView, which is why the receiver and onPrepareOptionsMenu check the adapter for
		// null.
		this.adapter = new CombinedLocationAdapter(getActivity());
		this.setListAdapter(this.adapter);

		// start loading the stored locations
		this.getLoaderManager().initLoader(0, null, this);

		// On a fresh start nothing is restored and selectedId stays 0.
		if (savedInstanceState != null) {
			// restore state
			this.selectedId = savedInstanceState.getLong(this.stateKey);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled pickers and any non-OK result leave the data unchanged.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		// Only the two city request codes proceed, and only with result data. A reorder result or
		// a missing Intent falls through with no change.
		boolean ok = (requestCode == ACTIVITY_CHOOSE_CITY || requestCode == ACTIVITY_ADD_CITY) &&
				data != null;
		if (ok) {
			// extract city params from activity
			String timeZone = data.getStringExtra("timezone_id");
			String cityName = data.getStringExtra("display_name");
			// Missing coordinates default to 0.0 and are stored as that value.
			double latitude = data.getDoubleExtra("latitude", 0d);
			double longitude = data.getDoubleExtra("longitude", 0d);

			// fall back to a default name
			if (TextUtils.isEmpty(cityName)) {
				// A picker result without a name still gives the row a visible label.
				cityName = getString(R.string.menu_new_location);
			}

			// update current location
			if (requestCode == ACTIVITY_CHOOSE_CITY) {
				// update city
				ContentValues cv = new ContentValues();
				// Both custom_label and location_name get the picked name, so any earlier custom
				// label on this row is overwritten.
				cv.put("timezone", timeZone);
				cv.put("latitude", latitude);
				cv.put("longitude", longitude);
				cv.put("custom_label", cityName);
				cv.put("location_name", cityName);

				// Targets the row whose id onListItemClick stored, restored through stateKey if
				// the activity was recreated.
				Uri uri = ContentUris.withAppendedId(ClockContentProvider.LocationsUris.locationsUri, selectedId);
				getActivity().getContentResolver().update(uri, cv, null, null);
			}
			// insert new location
			else if (requestCode == ACTIVITY_ADD_CITY) {
				// create new location
				ContentValues cv = new ContentValues();
				cv.put("timezone", timeZone);
				cv.put("latitude", latitude);
				cv.put("longitude", longitude);
				cv.put("custom_label", cityName);
				cv.put("location_name", cityName);

				// update db with new city
				ContentResolver cr = getActivity().getContentResolver();
				// The insert returns the new row's URI. parseId takes its trailing id, which the
				// rename dialog then edits.
				Uri newUri = cr.insert(ClockContentProvider.LocationsUris.locationsUri, cv);
				final long newId = ContentUris.parseId(newUri);

				// let the user name the new location
				final String initial = cityName;
				// Posted to the handler instead of shown at once, so the dialog appears only after
				// onActivityResult has returned.
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						DialogFragment newFragment = RenameLocationDialogFragment.newInstance(newId, initial);
						newFragment.show(getFragmentManager(), "dialog");
					}
				});
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, the fragment's options menu callbacks below are not called.
		this.setHasOptionsMenu(true);
		// Created on the thread that runs onCreate. Both the registered receiver and the posted
		// rename dialog run on it.
		this.handler = new android.os.Handler();
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// query locations
		Uri uri = ClockContentProvider.LocationsUris.locationsUri;
		// Rows arrive ordered by the stored sort_order column, so the list follows the saved
		// ordering.
		String sortOrder = "sort_order asc";
		return new CursorLoader(getActivity(), uri, null, null, null, sortOrder);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);

		// create menu
		menuInflater.inflate(R.menu.location_list_fragment, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// register for update
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Paired with the unregister in onDestroyView. Because the view can be rebuilt,
		// registration follows each view's lifetime instead of the fragment's.
		sp.registerOnSharedPreferenceChangeListener(this);

		// register broadcast receivers
		IntentFilter filter = new IntentFilter();
		filter.addAction("org.example.android.clock.action.TIMEZONE_CHANGED");
		filter.addAction("org.example.android.clock.action.LOCATION_CHANGED");

		// Passing the handler makes the receiver's onReceive run on the handler's thread.
		getActivity().registerReceiver(this.changeReceiver, filter, null, this.handler);

		// Keeps ListFragment's default list layout.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// unregister for update
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		sp.unregisterOnSharedPreferenceChangeListener(this);

		getActivity().unregisterReceiver(this.changeReceiver);

		super.onDestroyView();
	}

	@Override
	public void onListItemClick(ListView parent, View view, int pos, long id) {
		// Rows without a LocationInfo tag open no popup.
		final LocationInfo item = (LocationInfo) view.getTag();
		if (item == null) {
			return;
		}

		// remember the selected location
		this.selectedId = item.id;

		final Activity activity = getActivity();
		final QuickAction pop = new QuickAction(activity);

		// A negative id marks the current-location row, which offers refresh and hide. Rows with
		// non-negative ids offer edit, timezone and delete. For example, id -1 gives refresh and
		// hide, and id 3 gives the other three.
		boolean isCurrentLocation = item.id < 0;
		if (!isCurrentLocation) {
			// content URI location
			// edit
			ActionItem actionItem = new ActionItem(activity, R.drawable.ic_menu_edit,
					R.string.menu_edit_label);
			actionItem.setOnClickListener(new OnClickListener() {
				@Override
				public final void onClick(View v) {
					renameLocation(item);
					pop.dismissDelayed();
				}
			});
			pop.addItem(actionItem);

			// change timezone
			actionItem = new ActionItem(activity, R.drawable.ic_menu_globe, R.string.menu_timezone);
			actionItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					// The selectedId stored above tells onActivityResult which row gets the picked
					// city.
					chooseCity();
					pop.dismissDelayed();
				}
			});
			pop.addItem(actionItem);

			// delete location
			actionItem = new ActionItem(activity, R.drawable.ic_menu_delete,
					R.string.menu_remove);
			actionItem.setOnClickListener(new OnClickListener() {
				@Override
				public final void onClick(View v) {
					// Delete needs a confirming second dialog, shown with both the action view and
					// the row view. Only its ok item deletes.
					final ActionDialog dialog = new ActionDialog(activity);

					ActionItem ok = new ActionItem(activity, R.drawable.ic_menu_delete,
							R.string.menu_remove_location);
					ok.setOnClickListener(new OnClickListener() {
						@Override
						public final void onClick(View v) {
							deleteLocation(item);
							dialog.dismiss();
							// After deleting, both the confirmation dialog and the outer popup are
							// closed. Cancel closes only the confirmation dialog.
							pop.dismissDelayed();
						}
					});

					ActionItem cancel = new ActionItem(activity,
							R.drawable.ic_menu_close_clear_cancel, android.R.string.cancel);
					cancel.setOnClickListener(new OnClickListener() {
						@Override
						public final void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.addItem(ok);
					dialog.addItem(cancel);
					dialog.show(v, view);
				}
			});
			pop.addItem(actionItem);
		} else {
			// do an update
			ActionItem actionItem = new ActionItem(activity, R.drawable.ic_menu_refresh,
					R.string.menu_refresh);
			actionItem.setOnClickListener(new OnClickListener() {
				@Override
				public final void onClick(View v) {
					requestLocationUpdate();
					pop.dismissDelayed();
				}
			});
			pop.addItem(actionItem);

			// hide location
			actionItem = new ActionItem(activity, R.drawable.ic_menu_block, R.string.menu_hide);
			actionItem.setOnClickListener(new OnClickListener() {
				@Override
				public final void onClick(View v) {
					disableCurrentLocation();
					pop.dismissDelayed();
				}
			});
			pop.addItem(actionItem);
		}

		pop.show(view);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		// Replaces only the stored-locations cursor of the combined adapter. The menu is then
		// invalidated so onPrepareOptionsMenu re-checks the row count.
		this.adapter.swapStoredLocationsCursor(cursor);

		// show list
		if (this.isResumed()) {
			this.setListShown(true);
		} else {
			this.setListShownNoAnimation(true);
		}

		// handle invalidate menu
		this.getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Clears the cursor so the adapter holds none once the loader releases it.
		this.adapter.swapStoredLocationsCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		// Uses the same city picker as the timezone action, but with ACTIVITY_ADD_CITY, so the
		// result inserts a row instead of updating one.
		if (item.getItemId() == R.id.menu_add_location) {
			// create a new city
			Intent newAct = new Intent(getActivity(), ChooseCityActivity.class);
			startActivityForResult(newAct, ACTIVITY_ADD_CITY);
		} else if (item.getItemId() == R.id.menu_reorder_locations) {
			// handle reordering
			Intent newAct = new Intent(getActivity(), ReorderLocationsActivity.class);
			startActivityForResult(newAct, ACTIVITY_REORDER_LOCATIONS);
			ret = true;
		} else {
			// pass
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// check for locations
		MenuItem menuLocations = menu.findItem(R.id.menu_reorder_locations);
		if (menuLocations != null) {
			// Reorder stays disabled until the stored list exists and has more than one row. For
			// example, one stored row leaves it disabled, and two rows enable it.
			if (this.adapter == null || this.adapter.getStoredLocationAdapter() == null) {
				menuLocations.setEnabled(false);
			}
			else {
				int size = this.adapter.getStoredLocationAdapter().getCount();
				menuLocations.setEnabled(size > 1);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(this.stateKey, this.selectedId);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (TextUtils.equals(key, "show_current_location")) {
			// The false default applies only when the key is absent after the change.
			boolean visible = sharedPreferences.getBoolean(key, false);
			this.adapter.setCurrentLocationVisible(visible);
		} else if (TextUtils.equals(key, "time_display_mode") || TextUtils.equals(key, "show_analog_clock")) {
			// the rows read these when bound
			this.adapter.notifyDataSetChanged();
		}
	}
}
