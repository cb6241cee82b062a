package org.belrarel.android.common.ui;

import android.app.Activity;
import android.view.View;

/**
 * SKELETON (issue 4).
 */
public class QuickAction {
	public QuickAction(Activity activity) {
	}

	public void addItem(ActionItem item) {
	}

	public void show(View anchor) {
	}

	public void dismissDelayed() {
	}
}
