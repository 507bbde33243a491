package com.pelmetix.lib.preference;

import android.content.SharedPreferences;

/**
 * A preference that can read its value again after the settings changed elsewhere.
 */
public interface IReloadSupport {
	void reloadFromPrefs(SharedPreferences prefs);
}
