/*
 * Lets the user reorder and remove saved locations in a drag-and-drop list. onResume loads the
 * locations through ListLocationsActivity and builds a fresh adapter over them. The list view
 * calls back here for drags, drops and removals. Drops move rows in the adapter, and OK passes the
 * locations list to ListLocationsActivity.saveLocations. A removal deletes the location's content
 * URI at once, so Cancel cannot bring it back.
 */
package org.belrarel.android.clock.activities;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import com.app.core.model.LocationInfo;

import org.belrarel.android.clock.R;
import org.belrarel.android.common.ui.DragDropListView;
import org.belrarel.android.common.ui.DragListener;
import org.belrarel.android.common.ui.DropListener;
import org.belrarel.android.common.ui.ReorderableListAdapter;
import org.belrarel.android.common.ui.RemoveListener;

public class ReorderLocationsActivity extends ListActivity
		implements
			DropListener,
			RemoveListener,
			DragListener {
	private int textColor = Color.BLACK;
	private int hintColor = Color.DKGRAY;

	/**
	 * Holds LocationInfo objects and is replaced on each resume. Positions reported by the list
	 * view index into it.
	 */
	ArrayList locations;

	/**
	 * The lookup goes through locations, so its positions must line up with the adapter's. The
	 * provider row is deleted before the adapter row is dropped.
	 */
	public final void onRemove(int position) {
		LocationInfo location = (LocationInfo) locations.get(position);
		getContentResolver().delete(location.uri, null, null);

		ListAdapter adapter = getListAdapter();
		if (adapter instanceof ReorderableListAdapter) {
			((ReorderableListAdapter) adapter).remove(position);
			getListView().invalidateViews();
		}
	}

	public final void onDrop(int from, int to) {
		ListAdapter adapter = getListAdapter();
		if (adapter instanceof ReorderableListAdapter) {
			((ReorderableListAdapter) adapter).move(from, to);
			getListView().invalidateViews();
		}
	}

	/**
	 * Hides the dragged row and its icon, gives the row the focused selector look and buzzes for
	 * 40 ms. A SecurityException from the vibrator is swallowed, so dragging still works without
	 * the permission.
	 */
	public final void onStartDrag(View itemView) {
		itemView.setVisibility(View.INVISIBLE);
		Drawable selector = getResources().getDrawable(
				android.R.drawable.list_selector_background);
		selector.setState(new int[]{android.R.attr.state_enabled,
				android.R.attr.state_focused, android.R.attr.state_window_focused});
		itemView.setBackgroundDrawable(selector.getCurrent());

		ImageView icon = (ImageView) (itemView.findViewById(android.R.id.icon));
		if (icon != null) {
			icon.setVisibility(View.INVISIBLE);
		}

		try {
			Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			if (vibe != null) {
				vibe.vibrate(40);
			}
		} catch (SecurityException ignore) {
			// ignore
		}
	}

	/**
	 * Restores the row, its icon and the plain selector background, with the same 40 ms buzz.
	 */
	public final void onStopDrag(View itemView) {
		itemView.setVisibility(View.VISIBLE);
		itemView.setBackgroundResource(android.R.drawable.list_selector_background);

		ImageView icon = (ImageView) (itemView.findViewById(android.R.id.icon));
		if (icon != null) {
			icon.setVisibility(View.VISIBLE);
		}

		try {
			Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			if (vibe != null) {
				vibe.vibrate(40);
			}
		} catch (SecurityException ignore) {
			// ignore
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.reorder_locations);

		ListView lv = getListView();

		// Drag, drop and remove only work when the layout supplies a DragDropListView.
		if (lv instanceof DragDropListView) {
			((DragDropListView) lv).setDropListener(this);
			((DragDropListView) lv).setRemoveListener(this);
			((DragDropListView) lv).setDragListener(this);
		}

		findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {

			public final void onClick(View v) {
				ListLocationsActivity.saveLocations(ReorderLocationsActivity.this, locations);
				setResult(RESULT_OK);
				finish();
			}

		});

		findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {

			public final void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}

		});

		// Set first so that leaving with Back reports cancellation. Only OK replaces it with
		// RESULT_OK.
		setResult(RESULT_CANCELED);
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		// Reloading here discards any unsaved moves whenever the activity is paused and resumed.
		locations = ListLocationsActivity.loadLocations(this);
		setListAdapter(new ReorderableListAdapter(this, locations));
	}
}
