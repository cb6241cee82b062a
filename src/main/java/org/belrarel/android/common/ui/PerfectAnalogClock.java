/*
 * Draws a 12-hour clock face for a time held as minutes of the day. When valid sun times are set,
 * grey wedges mark the night minutes that fall in the half day the time belongs to. setTime and
 * setSunTimes only store values and request a redraw. onDraw does all the drawing from the stored
 * fields, reusing one Paint and one RectF, and it sets the paint's style, colour and width before
 * each layer.
 */
package org.belrarel.android.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

/**
 * An analog clock face with hour and minute hands for a given time; the night hours of the half
 * day shown are shaded once sun times are set.
 */
public class PerfectAnalogClock extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	// minutes of the day
	private int time;
	/**
	 * -1 marks a sun time as unset, and the range check in onDraw then shades nothing.
	 */
	private int sunrise = -1;
	private int sunset = -1;

	public PerfectAnalogClock(Context context) {
		super(context);
	}

	public PerfectAnalogClock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTime(Calendar calendar) {
		// Seconds are dropped, so 14:35 gives 875.
		time = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
		invalidate();
	}

	/**
	 * Sunrise and sunset as minutes of the day; a value outside the day (such as 99:99 where the sun
	 * doesn't rise or set) shades nothing.
	 */
	public void setSunTimes(int _sunrise, int _sunset) {
		sunrise = _sunrise;
		sunset = _sunset;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth(), getHeight());
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// Pulls the radius in so the rim stroke, half of which lies outside the circle, stays
		// inside the view. With a 400 px side the stroke is 10, so the radius is 200 - 10 - 1 =
		// 189 and the rim reaches 194.
		float radius = size / 2f - size / 40f - 1f;
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

		// face
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(cx, cy, radius, paint);

		// night: the dial shows the half day (0-720 or 720-1440 minutes) the time is in
		if (sunrise >= 0 && sunset >= 0 && sunrise < 1440 && sunset < 1440) {
			// The dial can show only one half day. Time 875 picks halfStart 720, so only night
			// minutes between 720 and 1440 are drawn.
			int halfStart = time < 720 ? 0 : 720;
			paint.setColor(0xFF9AA3B5);
			// When sunrise comes before sunset, night wraps past midnight and is shaded as two
			// spans. Otherwise the single span from sunset to sunrise is night.
			if (sunrise <= sunset) {
				drawNight(canvas, halfStart, 0, sunrise);
				drawNight(canvas, halfStart, sunset, 1440);
			} else {
				drawNight(canvas, halfStart, sunset, sunrise);
			}
		}

		// rim and hour marks
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.DKGRAY);
		paint.setStrokeWidth(size / 40f);
		canvas.drawCircle(cx, cy, radius, paint);
		for (int i = 0; i < 12; i++) {
			double a = Math.toRadians(i * 30);
			// Marks at 12, 3, 6 and 9 start farther in, which makes them longer.
			float inner = i % 3 == 0 ? radius * 0.8f : radius * 0.88f;
			canvas.drawLine(cx + (float) Math.sin(a) * inner, cy - (float) Math.cos(a) * inner,
					cx + (float) Math.sin(a) * radius, cy - (float) Math.cos(a) * radius, paint);
		}

		// hands
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(size / 18f);
		// The hour hand turns 360 degrees in 720 minutes, which is half a degree per minute. For
		// 875, 875 % 720 = 155 gives 77.5 degrees.
		drawHand(canvas, cx, cy, (time % 720) / 2f, radius * 0.5f);
		paint.setStrokeWidth(size / 28f);
		// The minute hand turns 6 degrees per minute of the hour. For 875, 875 % 60 = 35 gives 210
		// degrees.
		drawHand(canvas, cx, cy, (time % 60) * 6f, radius * 0.75f);
	}

	// shades the part of the night span [from, to) that falls in the half day on the dial
	private void drawNight(Canvas canvas, int halfStart, int from, int to) {
		// Clips the span to the half day on the dial. With halfStart 720, the span 0..420 gives
		// start 720 and end 420, so nothing is drawn, while 1080..1440 stays whole.
		int start = Math.max(from, halfStart);
		int end = Math.min(to, halfStart + 720);
		if (end > start) {
			// Each minute is half a degree, and -90 moves the canvas's zero angle from three
			// o'clock to twelve. The span 1080..1440 starts at 90 degrees and sweeps 180, and
			// useCenter makes it a filled wedge.
			canvas.drawArc(oval, (start - halfStart) / 2f - 90f, (end - start) / 2f, true, paint);
		}
	}

	private void drawHand(Canvas canvas, float cx, float cy, float degrees, float length) {
		// Angles run clockwise from twelve. Sine gives the x offset, and minus cosine gives the y
		// offset because screen y grows downward.
		double a = Math.toRadians(degrees);
		canvas.drawLine(cx, cy, cx + (float) Math.sin(a) * length, cy - (float) Math.cos(a) * length, paint);
	}
}
