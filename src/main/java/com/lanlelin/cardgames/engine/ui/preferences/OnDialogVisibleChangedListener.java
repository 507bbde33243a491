package com.lanlelin.cardgames.engine.ui.preferences;

import android.preference.Preference;

public interface OnDialogVisibleChangedListener {
	void OnDialogVisibleChanged(Preference preference, boolean visible);
}
