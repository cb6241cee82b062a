package org.belrarel.android.common.ui;

import android.graphics.drawable.Drawable;
import android.view.View.OnClickListener;

/**
 * SKELETON (issue 4/7).
 */
public class ActionMenuItem {
	public ActionMenuItem(Drawable icon) {
	}

	public void setLabel(String label) {
	}

	public void setAction(OnClickListener listener) {
	}
}
