package com.pelmetix.lib.preference;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

/**
 * A category that shows only its visible children: none while collapsed, and none that a
 * transaction hid. All of them stay reachable through IHiddenPreferences.
 */
public class ExPreferenceCategory extends PreferenceCategory implements IHiddenPreferences {
	protected final ExPreferenceGroupHelper exHelper = new ExPreferenceGroupHelper(this);

	public ExPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows and hides children in one step. */
	public PreferenceGroupTransaction beginTransaction() {
		return new PreferenceGroupTransaction(exHelper);
	}

	/**
	 * Called before the children are shown or hidden: forgets hidden children that left the group.
	 */
	void updateChildState() {
		java.util.HashSet<Preference> children = new java.util.HashSet<Preference>();
		for (int i = 0; i < getAllPreferenceCount(); i++) children.add(getAllPreference(i));
		exHelper.hidden.retainAll(children);
	}

	/** Here so that the helper, in this package, can rebuild the list. */
	@Override
	protected void notifyHierarchyChanged() {
		super.notifyHierarchyChanged();
	}

	@Override
	public int getPreferenceCount() {
		if (!exHelper.expanded) return 0;
		int count = 0;
		for (int i = 0; i < getAllPreferenceCount(); i++) {
			if (!exHelper.hidden.contains(getAllPreference(i))) count++;
		}
		return count;
	}

	@Override
	public Preference getPreference(int index) {
		for (int i = 0; i < getAllPreferenceCount(); i++) {
			Preference pref = getAllPreference(i);
			if (!exHelper.hidden.contains(pref) && index-- == 0) return pref;
		}
		throw new IndexOutOfBoundsException();
	}

	@Override
	public int getAllPreferenceCount() {
		return super.getPreferenceCount();
	}

	@Override
	public Preference getAllPreference(int index) {
		return super.getPreference(index);
	}
}
