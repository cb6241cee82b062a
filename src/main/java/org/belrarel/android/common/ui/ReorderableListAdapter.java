package org.belrarel.android.common.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * SKELETON (issue 6).
 */
public class ReorderableListAdapter extends BaseAdapter {
	private ArrayList items;

	public ReorderableListAdapter(Context context, ArrayList items) {
		this.items = items;
	}

	public void move(int from, int to) {
	}

	public void remove(int position) {
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
}
