/*
 * Walks the add-location flow end to end. The main screen's menu starts the city chooser for a
 * result, typing filters the city list, and picking a row returns its zone, name and coordinates.
 * Handing that result back to the main screen then stores one location and opens a dialog for it.
 */
package org.belrarel.android.clock.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.belrarel.android.clock.R;
import org.belrarel.android.clock.providers.ClockContentProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChooseCityActivityTest {
	private ListView list;

	/**
	 * Types the text, then drains the main looper every 20 ms, up to 250 times, until the list
	 * shows exactly count rows. The assertion message names the query that failed.
	 */
	private void search(EditText field, String text, int count) throws InterruptedException {
		field.setText(text);
		for (int i = 0; i < 250 && list.getCount() != count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(text, count, list.getCount());
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void addLocationSearchesPicksAndInserts() throws Exception {
		ListLocationsActivity main = Robolectric.buildActivity(ListLocationsActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_add_location);
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		// The chooser is built from the very intent the main screen asked to start, so it sees the
		// same action and extras it would in the app.
		ChooseCityActivity choose = Robolectric.buildActivity(ChooseCityActivity.class, request).setup().get();
		list = (ListView) choose.findViewById(android.R.id.list);
		EditText field = (EditText) choose.findViewById(R.id.search);

		search(field, "york", 1);
		assertEquals("New York, NY (United States)", text(list.getAdapter().getView(0, null, list), android.R.id.text1));
		// An empty query must bring back the full list of 51 rows.
		search(field, "", 51);
		search(field, "new", 6);
		int delhi = -1;
		for (int i = 0; i < 6; i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Each match must begin with the query word before its first comma, and its second
			// line must be a GMT offset such as GMT+5:30.
			assertTrue(text(row, android.R.id.text1), text(row, android.R.id.text1).matches("New[^,]*, .+"));
			assertTrue(text(row, android.R.id.text2).matches("GMT[+-]\\d+:\\d\\d"));
			if (text(row, android.R.id.text1).equals("New Delhi, India")) {
				assertEquals("GMT+5:30", text(row, android.R.id.text2));
				delhi = i;
			}
		}
		// Clicks by position and id as a tap on the list would. No row view is passed.
		list.performItemClick(null, delhi, list.getItemIdAtPosition(delhi));

		// Picking a row finishes the chooser with RESULT_OK. Coordinates are compared to within
		// 1e-6.
		assertTrue(choose.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
		Intent data = shadowOf(choose).getResultIntent();
		assertEquals("Asia/Kolkata", data.getStringExtra("timezone_id"));
		assertEquals("New Delhi, India", data.getStringExtra("display_name"));
		assertEquals(28.63576, data.getDoubleExtra("latitude", 0), 1e-6);
		assertEquals(77.22445, data.getDoubleExtra("longitude", 0), 1e-6);

		// Delivers the result to the main screen by hand, then drains the looper so the insert and
		// the dialog it causes have run.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, data);
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one stored location must carry the chosen name as its custom label.
		Cursor c = main.getContentResolver().query(ClockContentProvider.LocationsUris.locationsUri, null,
				"custom_label = ?", new String[] { "New Delhi, India" }, null);
		assertEquals(1, c.getCount());
		c.close();
		// A dialog fragment tagged dialog must be open, with the new label in its arguments.
		Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("dialog");
		assertEquals("New Delhi, India", dialog.getArguments().getString("label"));
	}
}
