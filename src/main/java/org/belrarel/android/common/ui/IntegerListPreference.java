/*
 * Keeps a list preference's choice stored as an int while the ListPreference machinery goes on
 * working with strings. Writes parse the chosen string into an int, and reads turn the stored int
 * back into its decimal string.
 */
package org.belrarel.android.common.ui;

import android.content.Context;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * A ListPreference whose value is kept in SharedPreferences as an int. getValue() still gives the
 * string form of the chosen entry value.
 */
public class IntegerListPreference extends ListPreference {
	public IntegerListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IntegerListPreference(Context context) {
		super(context);
	}

	public int getIntValue() {
		String value = getValue();
		// An unset or empty value reads as 0. Entry values must be decimal integers, since
		// Integer.parseInt throws NumberFormatException on anything else.
		return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
	}

	public void setIntValue(int value) {
		setValue(String.valueOf(value));
	}

	@Override
	protected boolean persistString(String value) {
		// A null string stores nothing and reports false.
		return value != null && persistInt(Integer.parseInt(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// Returns the caller's default when persistence is off or the key was never written, so
		// the 0 fallback of getPersistedInt is never mistaken for a stored value.
		if (!shouldPersist() || !getSharedPreferences().contains(getKey())) {
			return defaultReturnValue;
		}
		return String.valueOf(getPersistedInt(0));
	}
}
