package org.belrarel.android.common.ui;

import android.content.Context;
import android.view.View.OnClickListener;

/**
 * SKELETON (issue 4).
 */
public class ActionItem {
	public ActionItem(Context context, int iconResId, int labelResId) {
	}

	public void setOnClickListener(OnClickListener listener) {
	}
}
