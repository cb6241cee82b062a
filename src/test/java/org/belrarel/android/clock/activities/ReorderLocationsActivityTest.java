/*
 * Drives the reorder screen with raw touch events on a row's grip. A vertical drag moves the row
 * and is saved only when OK is pressed, while a drag far enough sideways removes the row and saves
 * at once.
 */
package org.belrarel.android.clock.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.app.core.model.LocationInfo;

import org.belrarel.android.clock.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReorderLocationsActivityTest {
	private ReorderLocationsActivity activity;
	private ListView list;

	private void open() {
		activity = Robolectric.buildActivity(ReorderLocationsActivity.class).setup().get();
		list = activity.getListView();
	}

	private void touch(int action, int x, int y) {
		// Every event uses time 0 and no meta state. Recycling hands the event back to the pool
		// once the list has handled it.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		list.dispatchTouchEvent(e);
		e.recycle();
	}

	// drags row pos by its grip sideways by dx and to height y
	private void drag(int pos, int dx, int y) {
		View grip = list.getChildAt(pos).findViewById(android.R.id.icon);
		Rect r = new Rect(0, 0, grip.getWidth(), grip.getHeight());
		// Turns the grip's own bounds into list coordinates, so the press lands on the grip's
		// centre.
		list.offsetDescendantRectToMyCoords(grip, r);
		touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		// One move straight to the target point, then a release at that same point.
		touch(MotionEvent.ACTION_MOVE, r.centerX() + dx, y);
		touch(MotionEvent.ACTION_UP, r.centerX() + dx, y);
	}

	private String stored() {
		StringBuffer s = new StringBuffer();
		// Reads the saved order through the main screen's loader, with labels joined by bars.
		for (Object o : ListLocationsActivity.loadLocations(activity)) {
			s.append(((LocationInfo) o).customLabel).append('|');
		}
		return s.toString();
	}

	@Test
	public void dragToTopIsSavedOnOkAndCancelKeepsOrder() {
		open();
		// Drags the third row to just inside the top of the first row. Nothing is stored before
		// OK, so the seeded order remains.
		drag(2, 0, list.getChildAt(0).getTop() + 1);
		assertEquals("Tokyo, Japan|Berlin, Germany|New York, NY|", stored());
		activity.findViewById(R.id.btn_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// After OK, New York comes first and the other two keep their old order.
		assertEquals("New York, NY|Tokyo, Japan|Berlin, Germany|", stored());

		open();
		// Dragging the first row to the bottom and then cancelling leaves the stored order
		// unchanged, and the dragged row must be visible again.
		drag(0, 0, list.getChildAt(2).getBottom() - 1);
		assertEquals(View.VISIBLE, list.getChildAt(0).getVisibility());
		activity.findViewById(R.id.btn_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals("New York, NY|Tokyo, Japan|Berlin, Germany|", stored());
	}

	@Test
	public void draggingRowSidewaysOffDeletesItAtOnce() {
		open();
		// Moving three quarters of the list width sideways deletes the second row from storage and
		// from the adapter straight away.
		drag(1, list.getWidth() * 3 / 4, list.getChildAt(1).getTop() + 1);
		assertEquals("Tokyo, Japan|New York, NY|", stored());
		assertEquals(2, list.getAdapter().getCount());
	}
}
