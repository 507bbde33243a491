/*
 * Collects pending visibility changes and applies them as one batch through the owning
 * ExPreferenceGroupHelper, between beginTrans and endTrans.
 */
package com.pelmetix.lib.preference;

import android.preference.Preference;

import java.util.HashMap;
import java.util.Map;

public class PreferenceGroupTransaction {

	private HashMap<Preference, Boolean> visibilityChanges;
	private final ExPreferenceGroupHelper helper;

	PreferenceGroupTransaction(ExPreferenceGroupHelper owner) {
		this.helper = owner;
		this.visibilityChanges = new HashMap<Preference, Boolean>();
	}

	public PreferenceGroupTransaction setVisibility(Preference pref, boolean visibility) {
		// A second call for the same preference overwrites the first, so only the last value is
		// applied.
		this.visibilityChanges.put(pref, visibility);
		return this;
	}

	public void commit() {
		this.helper.beginTrans();
		// Changes are applied in HashMap order, not in call order.
		for (Map.Entry<Preference, Boolean> e : this.visibilityChanges.entrySet())
			this.helper.transSetPrefVis(e.getKey(), e.getValue().booleanValue());
		this.helper.endTrans();
		this.visibilityChanges.clear();
	}

	public void rollback() {
		this.visibilityChanges.clear();
	}

}
