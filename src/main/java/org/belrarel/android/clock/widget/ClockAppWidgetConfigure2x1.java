/*
 * Configuration screen for the 2x1 widget: puts size value 0 into the launching intent's
 * WIDGET_SIZE extra before the shared ClockAppWidgetPreferencesActivity setup runs.
 */
package org.belrarel.android.clock.widget;

import android.os.Bundle;

/**
 * The widget host's configuration screen for a 2x1 widget: the widget configuration with the 2x1
 * size bits.
 */
public class ClockAppWidgetConfigure2x1 extends ClockAppWidgetPreferencesActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, so the extra is already on the intent when the
        // superclass starts.
        getIntent().putExtra("org.belrarel.android.clock.intent.WIDGET_SIZE", 0);
        super.onCreate(savedInstanceState);
    }
}
