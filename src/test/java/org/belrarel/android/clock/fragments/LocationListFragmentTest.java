/*
 * Drives ListLocationsActivity under Robolectric and checks each row action of its location list
 * against the clock content provider. Each test starts the activity and waits until the visible
 * row labels match the seeded order. It then taps a row, which opens a popup of buttons, and
 * clicks one of those buttons by its text. Results are checked by reading location columns by id
 * through the content resolver and by rereading the rows' LocationInfo tags. The list fills
 * asynchronously, so every label check goes through assertLabels, which idles the main looper and
 * sleeps until the labels match or the retries run out.
 */
package org.belrarel.android.clock.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.app.core.model.LocationInfo;

import java.time.Duration;

import org.belrarel.android.clock.R;
import org.belrarel.android.clock.activities.ChooseCityActivity;
import org.belrarel.android.clock.activities.ListLocationsActivity;
import org.belrarel.android.clock.providers.ClockContentProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationListFragmentTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ListLocationsActivity activity;
	private ListView list;

	/**
	 * Labels of the three seeded rows in list order, each followed by the bar that labels()
	 * appends, so the trailing bar is part of the expected value.
	 */
	private static final String SEEDED = "Tokyo, Japan|Berlin, Germany|New York, NY|";

	/**
	 * setup() takes the activity through create, start and resume; the fragment's ListView is kept
	 * for tap and labels, so start must run before either.
	 */
	private void start(String expected) throws Exception {
		activity = Robolectric.buildActivity(ListLocationsActivity.class).setup().get();
		list = ((LocationListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.location_list)).getListView();
		assertLabels(expected);
	}

	/**
	 * Advances the main looper by 200 ms of fake time to run posted work, then sleeps 20 ms of
	 * real time so work on other threads can post its results back.
	 */
	private void idle() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Thread.sleep(20);
	}

	/**
	 * Polls up to 200 times and stops as soon as the labels match; if they never do, the final
	 * assertEquals reports the last labels seen.
	 */
	private void assertLabels(String expected) throws Exception {
		for (int i = 0; i < 200 && !expected.equals(labels()); i++) {
			idle();
		}
		assertEquals(expected, labels());
	}

	/**
	 * getChildAt counts visible rows only, so pos is a visible position; the item click opens the
	 * popup that click then searches.
	 */
	private void tap(int pos, String label) throws Exception {
		View row = list.getChildAt(pos);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		click(label);
	}

	/**
	 * Clicks every button in the latest popup whose text equals label; if none matches, nothing is
	 * clicked and the test fails on a later assertion. Every child is cast to Button, so the popup
	 * must hold only buttons.
	 */
	private void click(String label) throws Exception {
		ViewGroup track = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
		for (int i = 0; i < track.getChildCount(); i++) {
			Button b = (Button) track.getChildAt(i);
			if (b.getText().toString().equals(label)) {
				b.performClick();
			}
		}
		idle();
	}

	/**
	 * Joins each visible row's customLabel with a trailing bar, e.g. "Tokyo, Japan|Berlin,
	 * Germany|" for two rows, or an empty string for an empty list.
	 */
	private String labels() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			sb.append(((LocationInfo) list.getChildAt(i).getTag()).customLabel).append('|');
		}
		return sb.toString();
	}

	/**
	 * Returns one column of the location with that id as a string, or null when no row has the id;
	 * numeric columns come back as text, e.g. latitude 48.85 as "48.85".
	 */
	private String column(long id, String name) {
		Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(ClockContentProvider.LocationsUris.locationsUri, id), null, null, null, null);
		String value = c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(name)) : null;
		c.close();
		return value;
	}

	/**
	 * Always edits the first row: opens Edit label, types into the dialog's android.R.id.edit
	 * field and confirms with the positive button.
	 */
	private void rename(String text) throws Exception {
		tap(0, "Edit label");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void editLabelSavesTrimmedTextAndBlankKeepsIt() throws Exception {
		start(SEEDED);
		// Surrounding spaces are trimmed before saving, and a label of only spaces leaves the
		// stored label unchanged instead of clearing it.
		rename("  Edo  ");
		assertEquals("Edo", column(1, "custom_label"));
		assertLabels("Edo|Berlin, Germany|New York, NY|");
		assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
		rename("   ");
		assertEquals("Edo", column(1, "custom_label"));
	}

	@Test
	public void changeCityRewritesTheTappedRow() throws Exception {
		start(SEEDED);
		// Row 1 is Berlin with id 2; the chosen city's extras replace the timezone, name and
		// coordinates of that row only.
		tap(1, "Change city");
		Intent started = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(ChooseCityActivity.class.getName(), started.getComponent().getClassName());
		Intent data = new Intent().putExtra("timezone_id", "Europe/Paris").putExtra("display_name", "Paris, France")
				.putExtra("latitude", 48.85d).putExtra("longitude", 2.35d);
		// Delivers the city chooser's result to the activity as if the started activity had
		// returned it.
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data);
		assertEquals("Europe/Paris", column(2, "timezone"));
		assertEquals("Paris, France", column(2, "location_name"));
		assertEquals("48.85", column(2, "latitude"));
		assertLabels("Tokyo, Japan|Paris, France|New York, NY|");
	}

	@Test
	public void removeAsksFirst() throws Exception {
		start(SEEDED);
		// Remove first asks for confirmation; Cancel closes the popup and keeps row id 3, and only
		// Remove location deletes it.
		tap(2, "Remove");
		click("Cancel");
		assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
		assertEquals("New York, NY", column(3, "custom_label"));
		tap(2, "Remove");
		click("Remove location");
		assertLabels("Tokyo, Japan|Berlin, Germany|");
	}

	@Test
	public void currentLocationRowRefreshesAndHides() throws Exception {
		// With show_current_location on, a current-location row is shown first, so row 0 is that
		// row and the seeded rows move down one.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_current_location", true).commit();
		start(app.getString(R.string.current_location) + "|" + SEEDED);
		tap(0, "Refresh");
		// Refresh on that row broadcasts a forced location update request and shows the updating
		// hint toast; Hide turns the preference off and removes the row.
		Intent sent = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("org.example.android.clock.action.REQUEST_LOCATION_UPDATE", sent.getAction());
		assertTrue(sent.getBooleanExtra("force_update", false));
		assertEquals(app.getString(R.string.hint_updating_location), ShadowToast.getTextOfLatestToast());
		tap(0, "Hide");
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_current_location", true));
		assertLabels(SEEDED);
	}

	@Test
	public void reorderNeedsTwoStoredLocations() throws Exception {
		start(SEEDED);
		// Reordering stays enabled while two stored locations remain and is disabled once only one
		// is left.
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_reorder_locations).isEnabled());
		tap(2, "Remove");
		click("Remove location");
		assertLabels("Tokyo, Japan|Berlin, Germany|");
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_reorder_locations).isEnabled());
		tap(1, "Remove");
		click("Remove location");
		assertLabels("Tokyo, Japan|");
		assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_reorder_locations).isEnabled());
	}
}
