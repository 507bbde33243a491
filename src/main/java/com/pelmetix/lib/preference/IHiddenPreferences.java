package com.pelmetix.lib.preference;

import android.preference.Preference;

/**
 * A group that hides children from getPreferenceCount and shows all of them here.
 */
public interface IHiddenPreferences {
	int getAllPreferenceCount();

	Preference getAllPreference(int index);
}
