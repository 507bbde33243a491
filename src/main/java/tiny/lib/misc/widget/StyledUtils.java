/*
 * Reads theme attributes and applies text styles: a theme attribute is resolved to a resource id
 * or a dimension, and each TypedArray obtained here is recycled before returning.
 */
package tiny.lib.misc.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.widget.TextView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.misc.ExFactory;

public class StyledUtils {

	/**
	 * Returns the resource id the theme attribute points to, or 0 when the theme does not set it.
	 */
	public static int getReferenceResId(@NotNull Context context, int refAttrId) {
		int resId = 0;
		TypedArray arr = context.obtainStyledAttributes(new int[] { refAttrId });
		if (arr != null) {
			if (!arr.hasValue(0)) {
				arr.recycle();
			} else {
				resId = arr.getResourceId(0, 0);
				arr.recycle();
			}
		}
		return resId;
	}

	public static float getReferenceDimension(@NotNull Context context, int refAttrId, float defValue) {
		float ret = defValue;
		TypedArray arr = context.obtainStyledAttributes(new int[] { refAttrId });
		if (arr != null) {
			if (!arr.hasValue(0)) {
				arr.recycle();
			} else {
				int resId = arr.getResourceId(0, 0);
				// A reference is read from resources; an inline value is read directly from the
				// array, falling back to defValue.
				if (resId != 0) {
					ret = context.getResources().getDimension(resId);
				} else {
					ret = arr.getDimension(0, ret);
				}
				arr.recycle();
			}
		}
		return ret;
	}

	@Nullable
	public static TypedArray obtainReferenceAttrs(@NotNull Context context, int refAttrId, @NotNull int[] typedAttrs) {
		int resId = getReferenceResId(context, refAttrId);
		// Returns null when the attribute names no style; otherwise the caller must recycle the
		// returned array.
		return (resId != -1 && resId != 0) ? context.obtainStyledAttributes(resId, typedAttrs) : null;
	}

	public static void setTextAppearanceWithoutColors(@Nullable Context context, @NotNull TextView tv, int resId) {
		if (resId != 0) {
			if (context == null) {
				context = tv.getContext();
			}
			// setTextAppearance replaces text and hint colors, so both are saved first and
			// restored after.
			ColorStateList textColors = tv.getTextColors();
			ColorStateList hintColors = tv.getHintTextColors();
			tv.setTextAppearance(context, resId);
			tv.setTextColor(textColors);
			tv.setHintTextColor(hintColors);
		}
	}

	@SuppressWarnings("deprecation")
	public static int fromDp(int dpValue) {
		// The int cast drops fractions, e.g. 10 dp at density 1.5 gives 15 and 3 dp at 1.5 gives
		// 4.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
				ExFactory.getResources().getDisplayMetrics());
	}

}
