/*
 * QuickAction popup shown under an anchor view and shifted sideways so it lines up with the
 * clicked view.
 */
package org.belrarel.android.common.ui;

import android.app.Activity;
import android.view.View;

/**
 * A QuickAction popup that asks about the button just clicked: it opens under the anchor, lined up
 * with that button.
 */
public class ActionDialog extends QuickAction {
	public ActionDialog(Activity activity) {
		super(activity);
	}

	public void show(View clicked, View anchor) {
		int[] clickedPos = new int[2];
		int[] anchorPos = new int[2];
		clicked.getLocationOnScreen(clickedPos);
		anchor.getLocationOnScreen(anchorPos);
		// The shift is the horizontal screen distance from anchor to clicked view; for example, an
		// anchor at x 20 and a button at x 140 give 120.
		showAt(anchor, clickedPos[0] - anchorPos[0]);
	}
}
