/*
 * Builds a horizontal strip of buttons inside a popup window, one button per added item, and show
 * drops the popup below an anchor view. A button's click only runs its item's own listener. The
 * popup does not close on a click, so a listener that should close it calls dismiss or
 * dismissDelayed itself.
 */
package org.belrarel.android.common.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * A popup row of icon-and-label buttons shown under a view; each button's click runs its item's
 * listener, and a touch outside closes it.
 */
public class QuickAction {
	private final Activity activity;
	private final LinearLayout track;
	private final PopupWindow window;

	public QuickAction(Activity activity) {
		this.activity = activity;

		track = new LinearLayout(activity);
		track.setOrientation(LinearLayout.HORIZONTAL);
		track.setBackgroundResource(android.R.drawable.toast_frame);

		// The true flag makes the popup focusable, so it takes key input such as back while it is
		// open.
		window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the popup dismiss it.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
	}

	public void addItem(ActionItem item) {
		Button button = new Button(activity);
		button.setText(item.label);
		// Puts the icon above the label. A null icon leaves a text-only button.
		button.setCompoundDrawablesWithIntrinsicBounds(null, item.icon, null, null);
		button.setOnClickListener(item.listener);
		track.addView(button);
	}

	public void show(View anchor) {
		showAt(anchor, 0);
	}

	/**
	 * Package-private variant that shifts the popup horizontally by xOffset pixels from the
	 * anchor's left edge.
	 */
	void showAt(View anchor, int xOffset) {
		window.showAsDropDown(anchor, xOffset, 0);
	}

	public void dismiss() {
		window.dismiss();
	}

	/**
	 * Closes the popup after a short pause, so the pressed button is seen first.
	 */
	public void dismissDelayed() {
		// Posting through the strip runs the dismiss on the view's UI thread 100 ms later.
		track.postDelayed(new Runnable() {
			@Override
			public final void run() {
				dismiss();
			}
		}, 100);
	}
}
