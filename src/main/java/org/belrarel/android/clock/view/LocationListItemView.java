package org.belrarel.android.clock.view;

import android.content.Context;
import android.widget.LinearLayout;

import com.app.core.model.LocationInfo;

/**
 * SKELETON (issue 3).
 */
public class LocationListItemView extends LinearLayout {
	public LocationListItemView(Context context) {
		super(context);
	}

	public void setLocation(LocationInfo location) {
	}
}
