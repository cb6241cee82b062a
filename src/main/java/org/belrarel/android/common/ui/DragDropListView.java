package org.belrarel.android.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * SKELETON (issue 6).
 */
public class DragDropListView extends ListView {
	private DropListener dropListener;
	private RemoveListener removeListener;
	private DragListener dragListener;

	public DragDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	public void setDragListener(DragListener listener) {
		dragListener = listener;
	}
}
