package org.belrarel.android.common.ui;

import android.app.Activity;
import android.view.View;

/**
 * SKELETON (issue 4/7).
 */
public class ActionMenu {
	public ActionMenu(Activity activity) {
	}

	public void addItem(ActionMenuItem item) {
	}

	public void show(View anchor) {
	}

	public void dismiss() {
	}
}
