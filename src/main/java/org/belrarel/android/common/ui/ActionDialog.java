package org.belrarel.android.common.ui;

import android.app.Activity;
import android.view.View;

/**
 * SKELETON (issue 4).
 */
public class ActionDialog {
	public ActionDialog(Activity activity) {
	}

	public void addItem(ActionItem item) {
	}

	public void show(View clicked, View anchor) {
	}

	public void dismiss() {
	}
}
