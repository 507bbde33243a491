package com.lanlelin.cardgames.engine.ui.preferences;

import android.preference.Preference;

/**
 * A preference that holds children outside the preference tree.
 */
public interface IHiddenPreferences {
	int getAllPreferenceCount();

	Preference getAllPreference(int index);
}
