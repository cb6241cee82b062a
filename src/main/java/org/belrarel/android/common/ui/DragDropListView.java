/*
 * ListView that takes over a touch only when it starts on a row's android.R.id.icon child.
 * onInterceptTouchEvent records the row and the press point. The first move snapshots the row and
 * tells the DragListener, and later moves shift the snapshot that dispatchDraw paints over the
 * list. On release, a removal or a drop is reported to the listeners, and stopDrag then clears all
 * drag state. Touches starting elsewhere get normal ListView handling because startPos stays
 * INVALID_POSITION.
 */
package org.belrarel.android.common.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows are dragged by their grip (android.R.id.icon): released over another row
 * they are dropped there, dragged sideways past half the list's width they are removed.
 */
public class DragDropListView extends ListView {
	private DropListener dropListener;
	private RemoveListener removeListener;
	private DragListener dragListener;

	// the row whose grip is pressed, or INVALID_POSITION
	private int startPos = INVALID_POSITION;
	/**
	 * Press point in list coordinates; every move is measured from it.
	 */
	private int downX;
	private int downY;
	// the pressed row while it is dragged, and its picture drawn under the finger
	private View dragView;
	private Bitmap dragBitmap;
	/**
	 * Top of the row when the drag began; the snapshot is drawn from there plus the finger's
	 * vertical offset.
	 */
	private int dragTop;
	private int dragX;
	private int dragY;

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

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int pos = pointToPosition(x, y);
			if (pos != INVALID_POSITION) {
				// pointToPosition gives an adapter position, but children are indexed from the
				// first visible row, hence the subtraction.
				View row = getChildAt(pos - getFirstVisiblePosition());
				View grip = row.findViewById(android.R.id.icon);
				if (grip != null) {
					Rect r = new Rect(0, 0, grip.getWidth(), grip.getHeight());
					// Moves the grip's bounds into this list's coordinates so they can be compared
					// with the touch point.
					offsetDescendantRectToMyCoords(grip, r);
					if (r.contains(x, y)) {
						// the grip is pressed: this view handles the gesture
						startPos = pos;
						downX = x;
						downY = y;
						return true;
					}
				}
			}
		}
		// Presses outside a grip take the normal ListView path, such as scrolling and item clicks.
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (startPos == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}

		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE :
				if (dragView == null) {
					// The row is captured on the first move, not on the press, so a tap on the
					// grip with no move never starts a drag.
					startDrag();
				}
				dragX = x - downX;
				dragY = y - downY;
				invalidate();
				break;
			case MotionEvent.ACTION_UP :
				if (dragView != null) {
					// Sideways distance wins over height: on a 480 px wide list, a release more
					// than 240 px left or right of the press removes the row wherever it ends.
					if (Math.abs(x - downX) > getWidth() / 2) {
						if (removeListener != null) {
							removeListener.onRemove(startPos);
						}
					} else {
						int to = positionAt(y);
						// Releasing over the starting row, or having no drop listener, reports
						// nothing.
						if (to != startPos && dropListener != null) {
							dropListener.onDrop(startPos, to);
						}
					}
				}
				// Runs on every release, dragged or not, so startPos never carries over into the
				// next gesture.
				stopDrag();
				break;
			case MotionEvent.ACTION_CANCEL :
				stopDrag();
				break;
		}
		// During a grip gesture every event is consumed, so the list neither scrolls nor clicks
		// under the drag.
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragBitmap != null) {
			// Drawn after the children so the snapshot sits on top, offset by how far the finger
			// has moved since the press.
			canvas.drawBitmap(dragBitmap, dragX, dragTop + dragY, null);
		}
	}

	private void startDrag() {
		dragView = getChildAt(startPos - getFirstVisiblePosition());
		dragTop = dragView.getTop();
		dragX = 0;
		dragY = 0;

		// picture of the row, taken before the listener hides it
		if (dragView.getWidth() > 0 && dragView.getHeight() > 0) {
			// A row with zero width or height gets no bitmap, and then nothing is painted during
			// the drag; ARGB_8888 keeps transparency.
			dragBitmap = Bitmap.createBitmap(dragView.getWidth(), dragView.getHeight(), Bitmap.Config.ARGB_8888);
			dragView.draw(new Canvas(dragBitmap));
		}

		if (dragListener != null) {
			dragListener.onStartDrag(dragView);
		}
	}

	private void stopDrag() {
		if (dragView != null && dragListener != null) {
			dragListener.onStopDrag(dragView);
		}
		if (dragBitmap != null) {
			// Recycled as soon as the drag ends, so its pixel memory is released at once rather
			// than at collection.
			dragBitmap.recycle();
			dragBitmap = null;
		}
		dragView = null;
		startPos = INVALID_POSITION;
		// Redraws so the last snapshot frame disappears.
		invalidate();
	}

	// the row at height y; above the first row is the first, below the last row the last
	private int positionAt(int y) {
		int last = getChildCount() - 1;
		// Only visible rows are checked, and the last child is never tested. With child bottoms of
		// 100, 200 and 300, y 50 gives the first visible position, while y 250 and y 900 both give
		// first plus 2.
		for (int i = 0; i < last; i++) {
			if (y < getChildAt(i).getBottom()) {
				return getFirstVisiblePosition() + i;
			}
		}
		return getFirstVisiblePosition() + last;
	}
}
