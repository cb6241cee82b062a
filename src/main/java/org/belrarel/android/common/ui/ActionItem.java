/*
 * Holds one popup button's icon, label and click listener in package-visible fields. The public
 * constructor loads icon and label from resource ids, while the package constructor takes them
 * ready-made.
 */
package org.belrarel.android.common.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View.OnClickListener;

/**
 * One icon-and-label button of a QuickAction popup and the listener its click runs.
 */
public class ActionItem {
	Drawable icon;
	String label;
	OnClickListener listener;

	public ActionItem(Context context, int iconResId, int labelResId) {
		this(context.getResources().getDrawable(iconResId), context.getString(labelResId));
	}

	/**
	 * Package-private, so only classes in this package, such as ActionMenuItem, can build an item
	 * from a drawable and a label that may be null.
	 */
	ActionItem(Drawable icon, String label) {
		this.icon = icon;
		this.label = label;
	}

	public void setOnClickListener(OnClickListener listener) {
		// A later call replaces the earlier listener; only one is held.
		this.listener = listener;
	}
}
