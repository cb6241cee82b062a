/*
 * ActionItem made from a drawable alone; its label stays null until setLabel and its listener
 * unset until setAction.
 */
package org.belrarel.android.common.ui;

import android.graphics.drawable.Drawable;
import android.view.View.OnClickListener;

/**
 * An ActionItem built from a drawable, its label and action set afterwards.
 */
public class ActionMenuItem extends ActionItem {
	public ActionMenuItem(Drawable icon) {
		super(icon, null);
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setAction(OnClickListener listener) {
		// Same as setOnClickListener; a later call replaces the earlier listener.
		setOnClickListener(listener);
	}
}
