/*
 * Chains several list adapters into one. Every position-based call walks the parts in the order
 * they were added, subtracting each part's count until the position falls inside one. View types
 * are shifted by the type counts of the parts before it. One shared observer is registered on each
 * added part, so a change in any part is relayed to this adapter's own observers.
 */
package com.app.core.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * One list adapter over several: the parts' rows follow each other in the order the parts were
 * added, and a change in any part is passed on to this adapter's observers.
 */
public class CompositeListAdapter extends BaseAdapter {
	private final ArrayList<ListAdapter> adapters = new ArrayList<ListAdapter>();

	/**
	 * The same observer goes on every part and is never unregistered, so each part keeps a
	 * reference to this adapter for as long as it lives.
	 */
	private final DataSetObserver partObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public void addAdapter(ListAdapter adapter) {
		adapters.add(adapter);
		adapter.registerDataSetObserver(partObserver);
		notifyDataSetChanged();
	}

	public ListAdapter getAdapter(int index) {
		return adapters.get(index);
	}

	@Override
	public int getCount() {
		int count = 0;
		for (ListAdapter adapter : adapters) {
			count += adapter.getCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		for (ListAdapter adapter : adapters) {
			int size = adapter.getCount();
			// Example: with parts of 3 and 5 rows, position 4 is not below 3, so it becomes 1 and
			// is served as row 1 of the second part.
			if (position < size) {
				return adapter.getItem(position);
			}
			position -= size;
		}
		// A position at or past the total count falls through every part and gets null.
		return null;
	}

	@Override
	public long getItemId(int position) {
		for (ListAdapter adapter : adapters) {
			int size = adapter.getCount();
			if (position < size) {
				return adapter.getItemId(position);
			}
			position -= size;
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (ListAdapter adapter : adapters) {
			int size = adapter.getCount();
			if (position < size) {
				return adapter.getView(position, convertView, parent);
			}
			position -= size;
		}
		return null;
	}

	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (ListAdapter adapter : adapters) {
			count += adapter.getViewTypeCount();
		}
		// ListView needs at least one view type, so an empty composite still reports 1.
		return Math.max(count, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = 0;
		for (ListAdapter adapter : adapters) {
			int size = adapter.getCount();
			if (position < size) {
				int type = adapter.getItemViewType(position);
				// Negative types such as IGNORE_ITEM_VIEW_TYPE pass through unshifted; others are
				// offset. For example, with parts having 2 and 3 types, type 1 of the second part
				// becomes 3, keeping each part's types apart.
				return type < 0 ? type : typeOffset + type;
			}
			position -= size;
			typeOffset += adapter.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}
}
