/*
 * Keeps an ordered, most-recent-first list of strings in SharedPreferences, under a count key plus
 * one key per index, all derived from baseKey. Items load in the constructor and change only in
 * memory through insert, remove and setLimit; they reach storage only when persist is called.
 * getItems returns the ROArrayList built over the live list, so it shows later changes.
 */
package com.pelmetix.lib.utils;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.misc.utils.ROArrayList;
import tiny.lib.misc.utils.ROList;

public class SharedPrefsArray {
	private SharedPreferences prefs;
	private String baseKey;

	private int countLimit;
	/**
	 * Number of index keys assumed present in storage, so persist can delete trailing keys after
	 * the list shrinks.
	 */
	private int countOnLoad;

	private ArrayList<String> items = new ArrayList<String>();
	private ROList<String> itemsRo = new ROArrayList<String>( items );

	public SharedPrefsArray(SharedPreferences prefs, String baseKey) {
		// -1 means no limit.
		this.countLimit = -1;
		this.prefs = prefs;
		this.baseKey = baseKey;

		loadItems();
	}

	private String getCountKey() {
		return baseKey + "_items_count";
	}

	private String getItemKey(int index) {
		return baseKey + "_items_" + index;
	}

	private void loadItems() {
		final int count = prefs.getInt( getCountKey(), 0 );

		countOnLoad = count;
		for (int i = 0; i < count; ++i) {
			String value = prefs.getString( getItemKey( i ), null );
			// Missing entries are skipped, so later items shift down to lower indexes on the next
			// persist.
			if (value != null) {
				items.add( value );
			}
		}
	}

	public void setLimit(int countLimit) {
		this.countLimit = countLimit;

		// adjust list if new limit is set

		if (countLimit >= 0) {
			while (items.size() > countLimit) {
				items.remove( items.size() - 1 );
			}
		}

	}

	public List<String> getItems() {
		return itemsRo;
	}

	public void persist() {
		// save new limits and persist

		SharedPreferences.Editor editor = prefs.edit();
		final int count = items.size();

		editor.putInt( getCountKey(), count );

		for (int i = 0; i < count; ++i) {
			editor.putString( getItemKey( i ), items.get( i ) );
		}

		// remove old entries (if any) that is out from bounds now

		for (; countOnLoad > count; --countOnLoad) {
			editor.remove( getItemKey( countOnLoad - 1 ) );
		}

		countOnLoad = count;

		if (AndVer.GB_plus)
			editor.apply();
		else
			editor.commit();

	}

	/**
	 * A duplicate moves to the front instead of being added twice: [a, b, c] with b inserted gives
	 * [b, a, c]. When a limit is set, the oldest items are trimmed from the end.
	 */
	public void insert(String item) {
		int index;

		// remove existing item (if any)

		index = items.indexOf( item );
		if (index >= 0)
			items.remove( index );

		// add to the front

		items.add( 0, item );

		// adjust list if its limited for length

		if (countLimit >= 0) {
			while (items.size() > countLimit) {
				items.remove( items.size() - 1 );
			}
		}

	}

	public void remove(String item) {
		items.remove( item );
	}

}
