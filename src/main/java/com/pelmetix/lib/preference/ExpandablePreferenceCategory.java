/*
 * Implements a preference category whose header toggles an expanded flag held in the inherited
 * exHelper on each click, unless the "expandable" XML attribute is false, in which case it is
 * fixed as expanded. onCreateView builds and caches a custom header: a title and an arrow icon
 * inside a RelativeLayout. onBindView sets the arrow to match the flag, and updatePrefBg paints
 * one of two header backgrounds. Each state change goes through setExpanded, which calls
 * updateChildState, notifies the hierarchy and repaints. When the category expands, setExpanded
 * may also scroll the enclosing ListView so rows below the header come into view.
 */
package com.pelmetix.lib.preference;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmetix.lib.utils.Attrs;
import com.pelmetix.lib.utils.StyledUtils;

import tiny.lib.log.L;
import tiny.lib.misc.ExFactory;
import tiny.lib.misc.ui.LPH;

/**
 * Preference category that can be expanded and collapsed by clicking its header; the header background reflects the
 * current state.
 */
public class ExpandablePreferenceCategory extends ExPreferenceCategory implements View.OnClickListener {
	/**
	 * Read from the "expandable" attribute in the library's XML namespace and defaults to true.
	 * When false, the header gets no click listener and clicks never toggle.
	 */
	private boolean expandable = true;

	public ExpandablePreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (attrs != null) {
			final String ns = "http://schemas.android.com/apk/lib/com.pelmetix.lib";
			expandable = Attrs.getBoolean(context, attrs, ns, "expandable", true);
		}

		// Without toggling, the flag could never change, so it is fixed as expanded here.
		if (!expandable) {
			exHelper.expanded = true;
		}
	}

	@Override
	protected void onClick() {
		super.onClick();

		if (expandable) {
			// The toggled value always differs from the current one; force is passed anyway, so
			// the refresh never depends on the equality check.
			setExpanded(!exHelper.expanded, true);
		}
	}

	/**
	 * Does nothing when the state is unchanged, unless force is set. updateChildState runs before
	 * the flag is written, and the hierarchy notification runs after it.
	 */
	private void setExpanded(boolean expanded, boolean force) {
		if (force || (exHelper.expanded != expanded)) {
			updateChildState();
			exHelper.expanded = expanded;
			notifyHierarchyChanged();

			updatePrefBg();

			if (expanded) {
				scrollDownPrefsList();
			}
		}
	}

	public void setExpanded(boolean expanded) {
		setExpanded(expanded, false);
	}

	private PrefManagerHelper prefHelper;
	private ListView prefsListView;
	private View prefView;

	/**
	 * Returns the adapter item at the list's last visible position. It returns null when no list
	 * or adapter is known, and logs any exception and returns null.
	 */
	private Object getLastVisibleItem() {
		Object obj = null;

		try {
			if (prefsListView != null) {
				final ListAdapter adapter = prefsListView.getAdapter();

				if (adapter != null) {
					int pos = prefsListView.getLastVisiblePosition();
					obj = adapter.getItem(pos);
				}
			}
		} catch (Exception e) {
			L.e("getLastVisibleItem", e);
		}

		return obj;
	}

	private int prefItemHeight = 0;

	/**
	 * Runs after a delay and checks again that this category is still the last visible row. If so,
	 * it selects the next row so the first child below the header scrolls into view. The pos <
	 * getCount() guard keeps setSelection(pos + 1) from being asked for a row past the adapter.
	 */
	private Runnable prefsListScroller = new Runnable() {
		@Override
		public void run() {
			try {
				if (prefsListView != null) {
					int pos = prefsListView.getLastVisiblePosition();
					final ListAdapter adapter = prefsListView.getAdapter();

					if (pos < prefsListView.getCount()) {
						Object obj = adapter.getItem(pos);

						if (obj == ExpandablePreferenceCategory.this) {
							prefsListView.setSelection(pos + 1);
						}
					}
				}
			} catch (Exception e) {
				L.e("prefsListScroller", e);
			}
		}
	};

	/**
	 * The ListView is looked up once, as android.R.id.list in the activity reached through
	 * PrefManagerHelper, and then kept in prefsListView. Scrolling is only scheduled when this
	 * header is the bottom visible row, which is where newly shown children would be off screen.
	 */
	private void scrollDownPrefsList() {
		if (prefsListView == null) {
			if (prefHelper == null) {
				prefHelper = new PrefManagerHelper(getPreferenceManager());
			}

			final Activity activity = prefHelper.getActivity();

			if (activity != null) {
				final View view = activity.findViewById(android.R.id.list);
				if ((view != null) && (view instanceof ListView)) {
					prefsListView = (ListView) view;
				}
			}
		}

		if (prefsListView != null) {
			final Object obj = getLastVisibleItem();

			if (obj == this) {
				ExFactory.runOnUiThreadDelayed(prefsListScroller, 150);
			}
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		if (expandable) {
			// icon1 is the arrow ImageView created in onCreateView. It shows the up arrow when
			// expanded and the down arrow when collapsed.
			ImageView iv = (ImageView) view.findViewById(android.R.id.icon1);
			iv.setImageResource(exHelper.expanded ? android.R.drawable.arrow_up_float
					: android.R.drawable.arrow_down_float);
		}
	}

	private View cachedView;
	private Drawable bgExpanded, bgUnexpanded;

	@Override
	protected View onCreateView(ViewGroup parent) {
		View view;

		// A View can have only one parent, so the cached header is reused only while detached.
		// Otherwise a fresh one is built and replaces the cache.
		if ((cachedView == null) || (cachedView.getParent() != null)) {
			// view not initialized or has already been attached to a parent
			View catView = super.onCreateView(parent);
			// The superclass view is only mined for its title TextView, so the new title can copy
			// its colour and size.
			catView = catView.findViewById(android.R.id.title);

			if (!(catView instanceof TextView)) catView = null;

			final Context context = getContext();
			final LPH.LPHLinear lpl = LPH.linear(LPH.WC, LPH.WC);

			// Computed once per instance. For example, a 64 px preferred item height becomes
			// (int)(64 / 1.5) = 42 px through the compound division.
			if (prefItemHeight == 0) {
				prefItemHeight = (int) StyledUtils.getReferenceDimension(context,
						android.R.attr.listPreferredItemHeight, 0);
				if (prefItemHeight > 0) {
					prefItemHeight /= 1.5; // smaller height
				}
			}
			final RelativeLayout rl = new RelativeLayout(context, null, android.R.attr.listSeparatorTextViewStyle);
			view = rl;
			rl.setMinimumHeight(prefItemHeight);
			final LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.VERTICAL);
			LPH.LPHRelative lpr = LPH.relative(LPH.WC, LPH.WC).addRule(RelativeLayout.CENTER_VERTICAL)
					.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lpr.setMargins(0, 8, 0, 8);
			rl.addView(ll, lpr.get());
			final TextView title = new TextView(context);
			title.setId(android.R.id.title);
			title.setSingleLine();

			// try to style the same
			if (catView != null) {
				final TextView tv = (TextView) catView;
				title.setTextColor(tv.getTextColors());
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize());
			} else {
				title.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			}

			ll.addView(title, lpl.get());
			final ImageView iv = new ImageView(context);
			iv.setId(android.R.id.icon1);
			iv.setScaleType(ImageView.ScaleType.CENTER);
			lpr = LPH.relative(LPH.WC, LPH.WC).addRule(RelativeLayout.CENTER_VERTICAL)
					.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lpr.setRightMargin(24);
			rl.addView(iv, lpr.get());

			if (expandable) {
				view.setFocusable(true);
				view.setClickable(true);
				view.setOnClickListener(this);
			}

			// The backgrounds exist only on API 14 and above, and updatePrefBg checks the same
			// level, so older devices keep the style's background. The expanded colour has alpha
			// 90, lighter than the collapsed alpha of 120.
			if (Build.VERSION.SDK_INT >= 14) { // Android 4.0
				final ShapeDrawable sdExpanded = new ShapeDrawable();
				sdExpanded.getPaint().setColor(Color.argb(90, 90, 90, 90));
				bgExpanded = sdExpanded;

				final ShapeDrawable sdUnexpanded = new ShapeDrawable();
				sdUnexpanded.getPaint().setColor(Color.argb(120, 90, 90, 90));
				bgUnexpanded = sdUnexpanded;
			}

			// prefView must be assigned before updatePrefBg, which does nothing while it is null.
			prefView = view;
			updatePrefBg();

			cachedView = view;
		} else {
			// already created and not attached to any parent
			view = cachedView;
		}

		return view;
	}

	private void updatePrefBg() {
		if ((Build.VERSION.SDK_INT >= 14) && (prefView != null)) {
			prefView.setBackgroundDrawable(exHelper.expanded ? bgExpanded : bgUnexpanded);
		}
	}

	/**
	 * Routes header clicks into the preference onClick, so a view click and a list click share one
	 * toggle path.
	 */
	@Override
	public void onClick(View v) {
		onClick();
	}
}
