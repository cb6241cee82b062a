/*
 * Reuses ClockAppWidgetProvider unchanged under its own class name, as a separately registrable
 * provider.
 */
package org.belrarel.android.clock.widget;

public class ClockAppWidgetProvider2x1 extends ClockAppWidgetProvider {
}
