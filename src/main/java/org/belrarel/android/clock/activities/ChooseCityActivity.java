/*
 * City search screen. Every edit of the search box is pushed into the list fragment's adapter
 * filter. When the fragment reports a pick, the city is packed into a result intent and the
 * activity finishes. The fragment must sit in the layout under R.id.city_list and its adapter must
 * be Filterable, or the casts fail.
 */
package org.belrarel.android.clock.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Window;
import android.widget.EditText;
import android.widget.Filterable;

import com.app.geo.model.CityItem;

import org.belrarel.android.clock.R;
import org.belrarel.android.clock.fragments.CityListFragment;

/**
 * City search screen; a picked city is returned as RESULT_OK with its zone, name and coordinates.
 */
public class ChooseCityActivity extends FragmentActivity implements CityListFragment.OnCityPickedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView; the platform throws if it is
		// called afterwards.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.choose_city);

		final CityListFragment fragment = (CityListFragment) getSupportFragmentManager().findFragmentById(R.id.city_list);
		fragment.setCityListener(this);

		// typed text goes through the adapter's filter, which reports it to the fragment
		EditText search = (EditText) findViewById(R.id.search);
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				((Filterable) fragment.getListAdapter()).getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}

	// OnCityPickedListener
	@Override
	public void onCityPicked(CityItem city) {
		// "Tokyo, Japan", "San Francisco, CA"
		StringBuffer name = new StringBuffer(city.name);
		// Country is appended only when it is non-empty, so a city without one comes back as its
		// bare name, for example "Tokyo" rather than "Tokyo, ".
		if (!TextUtils.isEmpty(city.country)) {
			name.append(", ").append(city.country);
		}

		Intent data = new Intent();
		// These four extra keys form the result's contract; renaming one breaks whoever reads the
		// result.
		data.putExtra("timezone_id", city.timezone);
		data.putExtra("display_name", name.toString());
		data.putExtra("latitude", city.latitude);
		data.putExtra("longitude", city.longitude);
		setResult(RESULT_OK, data);
		finish();
	}
}
