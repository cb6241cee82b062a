/*
 * Single callback that carries the source and target positions of a finished row drag.
 */
package org.belrarel.android.common.ui;

/**
 * Told when a dragged row is released over another position.
 */
public interface DropListener {
	void onDrop(int from, int to);
}
