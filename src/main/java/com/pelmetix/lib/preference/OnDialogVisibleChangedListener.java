package com.pelmetix.lib.preference;

import android.preference.Preference;

/**
 * Hears a preference's dialog (or a dialog of its own, with no preference) open and close.
 */
public interface OnDialogVisibleChangedListener {
	void OnDialogVisibleChanged(Preference pref, boolean visible);
}
