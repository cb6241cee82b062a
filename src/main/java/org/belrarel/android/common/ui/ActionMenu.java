/*
 * QuickAction subclass that adds nothing of its own; showing and item handling come from
 * QuickAction.
 */
package org.belrarel.android.common.ui;

import android.app.Activity;

/**
 * The QuickAction popup under the name the details screen uses; it takes ActionMenuItems.
 */
public class ActionMenu extends QuickAction {
	public ActionMenu(Activity activity) {
		super(activity);
	}
}
