/*
 * Shows a dialog whose single-line field starts with a given label. On OK, it writes the trimmed
 * text as the custom_label of the given location row. The row id and label are kept in the
 * fragment arguments, so they survive the fragment being recreated. An empty or all-blank entry
 * stores the initial label instead.
 */
package org.belrarel.android.clock.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.belrarel.android.clock.R;
import org.belrarel.android.clock.providers.ClockContentProvider;

public class RenameLocationDialogFragment extends DialogFragment {
	/**
	 * Build the fragment through this factory: onCreateDialog reads both values from the arguments
	 * set here.
	 */
	public static RenameLocationDialogFragment newInstance(long rowId, String initial) {
		RenameLocationDialogFragment f = new RenameLocationDialogFragment();

		Bundle args = new Bundle();
		args.putLong("location_id", rowId);
		args.putString("label", initial);
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle args) {
		final long locId = getArguments().getLong("location_id");
		final String label = getArguments().getString("label");

		EditText view = new EditText(getActivity());
		// The fixed id lets the OK handler find the field again through the dialog.
		view.setId(android.R.id.edit);
		view.setLines(1);
		view.setText(label);

		// make a frame
		FrameLayout frame = new FrameLayout(getActivity());
		// The padding is in raw pixels.
		frame.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		frame.setPadding(8, 0, 8, 0);

		// add the edit field
		frame.addView(view);

		// create the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setView(frame)
				.setTitle(R.string.menu_edit_label)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						AlertDialog ad = (AlertDialog) dialog;
						EditText edit = (EditText) ad.findViewById(android.R.id.edit);

						// grab string
						String val = edit.getText().toString();
						// The text is trimmed before the empty check, so input of only spaces
						// falls back to the initial label. For example, "  " keeps "Paris".
						if (val != null) {
							// if we have a value, trim it
							val = val.trim();
						}

						// check for empty
						final String cityName = TextUtils.isEmpty(val) ? label : val;

						// rename the location
						Uri uri = ContentUris.withAppendedId(ClockContentProvider.LocationsUris.locationsUri, locId);
						ContentValues cv = new ContentValues();
						cv.put("custom_label", cityName);
						// Only custom_label changes; location_name stays as stored.
						getActivity().getContentResolver().update(uri, cv, null, null);
					}
				});
		return builder.create();
	}
}
