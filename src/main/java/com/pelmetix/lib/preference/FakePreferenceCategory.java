package com.pelmetix.lib.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Always expanded preference category that is shown as an empty view, usable as a spacer between preferences.
 */
public class FakePreferenceCategory extends ExPreferenceCategory {
	public FakePreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Always expanded, so its children are never hidden.
		exHelper.expanded = true;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// A plain empty view with no title or icon.
		return new View(parent.getContext());
	}
}
