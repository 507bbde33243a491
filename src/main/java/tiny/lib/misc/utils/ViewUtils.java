/*
 * View-tree helpers. setTreeEnabled recursively enables or disables a group and all descendants.
 * watchViewTree walks a tree iteratively with a stack and a callback that can stop the walk, and
 * findViewByTag uses it to find the first view whose String tag equals a given tag. The background
 * and padding helpers choose API-level-specific View methods.
 */
package tiny.lib.misc.utils;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.util.Stack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewUtils {
	public static void setTreeEnabled(@Nullable ViewGroup root, boolean isEnabled) {
		if (root != null) {
			int cnt = root.getChildCount();
			for (int i = 0; i < cnt; i++) {
				View c = root.getChildAt(i);
				if (c != null) {
					if (c instanceof ViewGroup) {
						// Nested groups recurse and set their own state at the end of that call,
						// so only leaf views are set here.
						setTreeEnabled((ViewGroup) c, isEnabled);
					} else {
						c.setEnabled(isEnabled);
					}
				}
			}
			root.setEnabled(isEnabled);
		}
	}

	public interface ViewWatcher {
		boolean onViewWatch(View v);
	}

	public static void watchViewTree(@Nullable View baseView, @NotNull ViewWatcher watcher) {
		if (baseView != null) {
			Stack<ViewGroup> groups = new Stack<ViewGroup>();

			// If the callback rejects the base view, its children are never visited.
			if (watcher.onViewWatch(baseView)) {
				if (baseView instanceof ViewGroup) {
					groups.push((ViewGroup) baseView);
				}

				while (!groups.empty()) {
					// Children of a group are all offered to the callback before any of them is
					// descended into; the last child group pushed is expanded first.
					ViewGroup g = groups.pop();
					int count = g.getChildCount();
					for (int i = 0; i < count; i++) {
						View v = g.getChildAt(i);
						// Returning false from the callback ends the whole walk at once.
						if (!watcher.onViewWatch(v)) return;
						if (v instanceof ViewGroup) groups.add((ViewGroup) v);
					}
				}
			}
		}
	}

	/**
	 * Find a view in the tree by its string tag.
	 * <b>BEFORE CALLING THIS METHOD, DON'T FORGET TO SET SOME TAG
	 * TO TARGET VIEW.</b>
	 *
	 * @param baseView  Top parent, from which the search starts
	 * @param searchTag Search tag
	 * @return Found view, or null if no view has the tag
	 */
	@NotNull
	@SuppressWarnings("unchecked")
	public static <T extends View> T findViewByTag(View baseView, final String searchTag) {
		// A one-element array lets the anonymous watcher record the result; it stays null when no
		// view matches.
		final View[] foundView = new View[]{null};
		ViewWatcher watcher = new ViewWatcher() {
			@Override
			public boolean onViewWatch(@NotNull View v) {
				Object tag = v.getTag();
				if (tag instanceof String && StrUtils.equals((String) tag, searchTag)) {
					foundView[0] = v;
					return false;
				}
				return true;
			}
		};

		watchViewTree(baseView, watcher);

		return (T) foundView[0];
	}

	public static void setBackground(@Nullable View v, Drawable dw) {
		if (v != null) {
			if (Build.VERSION.SDK_INT >= 16) {
				v.setBackground(dw);
			} else {
				//noinspection deprecation
				v.setBackgroundDrawable(dw);
			}
		}
	}

	public static Rect getPadding(@Nullable View v, @Nullable Rect rc) {
		if (rc == null) rc = new Rect();

		if (v != null) {
			if (Build.VERSION.SDK_INT >= 17) {
				// On API 17 and later left and right hold start and end padding, which matches
				// what setPadding applies through setPaddingRelative.
				rc.set(v.getPaddingStart(), v.getPaddingTop(), v.getPaddingEnd(), v.getPaddingBottom());
			} else {
				rc.set(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
			}
		}

		return rc;
	}

	public static void setPadding(@Nullable View v, @Nullable Rect rc) {
		if (v != null) {
			if (rc == null) {
				// A null rectangle clears all padding.
				v.setPadding(0, 0, 0, 0);
			} else {
				if (Build.VERSION.SDK_INT >= 17) {
					v.setPaddingRelative(rc.left, rc.top, rc.right, rc.bottom);
				} else {
					v.setPadding(rc.left, rc.top, rc.right, rc.bottom);
				}
			}
		}
	}
}
