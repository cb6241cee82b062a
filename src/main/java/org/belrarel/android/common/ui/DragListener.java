/*
 * Callback pair that a list calls with the row's view when dragging that row begins and when it
 * ends.
 */
package org.belrarel.android.common.ui;

import android.view.View;

/**
 * Told when a row's drag starts and stops.
 */
public interface DragListener {
	void onStartDrag(View itemView);

	void onStopDrag(View itemView);
}
