/*
 * Adapts a raw list of LocationInfo objects into rows that show each location's custom label in
 * the row's text1 view. move and remove edit the caller's own list in place and then notify
 * observers, so the caller's list and the list on screen stay one and the same.
 */
package org.belrarel.android.common.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import com.app.core.model.LocationInfo;

import org.belrarel.android.clock.R;

/**
 * Shows each location's label beside a grip icon; move and remove change the given list itself.
 */
public class ReorderableListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList items;

	public ReorderableListAdapter(Context context, ArrayList items) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	public void move(int from, int to) {
		// Removing first shifts later items down, so to is an index in the list after the removal.
		// Moving 0 to 2 in [A,B,C] gives [B,C,A].
		Object item = items.remove(from);
		items.add(to, item);
		notifyDataSetChanged();
	}

	public void remove(int position) {
		items.remove(position);
		notifyDataSetChanged();
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// Ids are positions, so an item's id changes whenever it moves.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Reuses a recycled row when one is given and inflates a new one only otherwise.
		if (view == null) {
			view = inflater.inflate(R.layout.reorder_location_item, parent, false);
		}

		// Every element must be a LocationInfo, or the cast throws.
		LocationInfo location = (LocationInfo) items.get(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(location.customLabel);

		return view;
	}
}
