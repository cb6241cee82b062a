/*
 * Checks that a composite adapter lays its parts end to end, an empty part included, and passes
 * each part's change and invalidation notices on to its own observers. Each part is an
 * ArrayAdapter of strings over a growable list, so the test can add items later.
 */
package com.app.core.widget;

import static org.junit.Assert.assertEquals;

import android.database.DataSetObserver;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompositeListAdapterTest {
	private final CompositeListAdapter composite = new CompositeListAdapter();
	private final ArrayAdapter<String> first = part("a0", "a1");
	private final ArrayAdapter<String> empty = part();
	private final ArrayAdapter<String> last = part("b0");

	private static ArrayAdapter<String> part(String... items) {
		// Copies the items into an ArrayList because ArrayAdapter.add fails on the fixed-size list
		// that Arrays.asList returns.
		return new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1,
				new ArrayList<String>(Arrays.asList(items)));
	}

	@Test
	public void partsFollowEachOtherInOrder() {
		composite.addAdapter(first);
		composite.addAdapter(empty);
		composite.addAdapter(last);
		assertEquals(3, composite.getCount());
		assertEquals("a1", composite.getItem(1));
		assertEquals("b0", composite.getItem(2));
		// Ids come from the owning part at its local position. Position 1 is a1 at index 1 of
		// first, and position 2 is b0 at index 0 of last.
		assertEquals(1, composite.getItemId(1));
		assertEquals(0, composite.getItemId(2));
		// Each of the three parts contributes one view type, so types are offset by part. Last's
		// type 0 becomes 2, and the empty part still holds type 1.
		assertEquals(3, composite.getViewTypeCount());
		assertEquals(0, composite.getItemViewType(1));
		assertEquals(2, composite.getItemViewType(2));
		assertEquals("b0", ((TextView) composite.getView(2, null, null)).getText().toString());
	}

	@Test
	public void aPartsChangeReachesTheObservers() {
		composite.addAdapter(first);
		composite.addAdapter(last);
		final int[] notices = new int[2];
		composite.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notices[0]++;
			}

			@Override
			public void onInvalidated() {
				notices[1]++;
			}
		});
		// Adding to a part fires its change notice. That notice must reach the composite's
		// observer exactly once, and the new item must appear at position 3.
		last.add("b1");
		assertEquals(1, notices[0]);
		assertEquals("b1", composite.getItem(3));
		// Invalidation is relayed separately from change, and also exactly once.
		first.notifyDataSetInvalidated();
		assertEquals(1, notices[1]);
	}
}
