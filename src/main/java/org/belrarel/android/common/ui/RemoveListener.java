/*
 * Single callback that carries the position of a row removed by dragging it away.
 */
package org.belrarel.android.common.ui;

/**
 * Told when a row is dragged off the list.
 */
public interface RemoveListener {
	void onRemove(int position);
}
