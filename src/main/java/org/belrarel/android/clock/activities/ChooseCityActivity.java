package org.belrarel.android.clock.activities;

import android.support.v4.app.FragmentActivity;

/**
 * SKELETON (issue 5).
 */
public class ChooseCityActivity extends FragmentActivity {
}
