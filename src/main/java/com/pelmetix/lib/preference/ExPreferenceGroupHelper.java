package com.pelmetix.lib.preference;

import android.preference.Preference;

import java.util.HashSet;

/**
 * The state of an ExPreferenceCategory's children: whether it is expanded, and which children a
 * transaction hid.
 */
public class ExPreferenceGroupHelper {
	private final ExPreferenceCategory owner;
	final HashSet<Preference> hidden = new HashSet<Preference>();
	boolean expanded = true;
	private boolean changed;

	ExPreferenceGroupHelper(ExPreferenceCategory owner) {
		this.owner = owner;
	}

	void beginTrans() {
		changed = false;
	}

	void transSetPrefVis(Preference pref, boolean visible) {
		changed |= visible ? hidden.remove(pref) : hidden.add(pref);
	}

	/** The list is rebuilt once, when a child was shown or hidden. */
	void endTrans() {
		if (changed) owner.notifyHierarchyChanged();
	}
}
