package org.belrarel.android.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

/**
 * SKELETON (issue 3/11).
 */
public class PerfectAnalogClock extends View {
	public PerfectAnalogClock(Context context) {
		super(context);
	}

	public PerfectAnalogClock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTime(Calendar calendar) {
	}

	public void setSunTimes(int sunrise, int sunset) {
	}
}
