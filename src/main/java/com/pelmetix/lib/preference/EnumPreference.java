package com.pelmetix.lib.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A preference that picks one of its entries.
 */
public class EnumPreference extends ListPreference {
	public EnumPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
