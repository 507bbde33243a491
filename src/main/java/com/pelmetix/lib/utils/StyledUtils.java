/*
 * Resolves theme attributes into resource ids, dimensions or styled attribute arrays, converts dp
 * and sp values to pixels, and moves text styling between TextViews. obtainReferenceAttrs builds
 * on getReferenceResId, and getBackgroundSelectorResId uses it too on newer API levels. Each
 * TypedArray obtained here is recycled before returning, except the one obtainReferenceAttrs hands
 * back, which the caller must recycle.
 */
package com.pelmetix.lib.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;
import android.widget.TextView;

public final class StyledUtils {


	/**
	 * Returns 0 when the theme lacks the attribute or when its value is not a resource reference,
	 * since getResourceId falls back to the given default of 0.
	 */
	public static int getReferenceResId(Context context, int refAttrId) {
		int ret = 0;

		TypedArray arr = context.obtainStyledAttributes(new int[] { refAttrId });
		if (null != arr) {
			if (!arr.hasValue(0)) arr.recycle();
			else {
				ret = arr.getResourceId(0, 0);
				arr.recycle();
			}
		}

		return ret;
	}

	public static float getReferenceDimension(Context context, int refAttrId, float defValue) {
		float ret = defValue;

		TypedArray arr = context.obtainStyledAttributes(new int[] { refAttrId });
		if (null != arr) {
			if (!arr.hasValue(0)) arr.recycle();
			else {
				int resId = arr.getResourceId(0, 0);
				// A reference to a dimen resource is read through Resources, while a literal
				// dimension stored in the theme is read directly, with defValue as the fallback.
				if (resId != 0) ret = context.getResources().getDimension(resId);
				else ret = arr.getDimension(0, ret);
				arr.recycle();
			}
		}

		return ret;
	}

	public static TypedArray obtainReferenceAttrs(Context context, int refAttrId, int[] typedAttrs) {
		TypedArray ret = null;

		int resId = getReferenceResId(context, refAttrId);
		// Returns null when the theme holds no reference; otherwise the referenced style is read
		// for typedAttrs and the caller owns the returned array.
		if ((0 != resId) && (-1 != resId)) {
			ret = context.obtainStyledAttributes(resId, typedAttrs);
		}

		return ret;
	}

	public static void setTextAppearanceWithoutColors(Context context, TextView tv, int resId) {
		if (resId != 0) {
			if (null == context)
				context = tv.getContext();

			// setTextAppearance replaces colors and paint flags when the style defines them, so
			// they are captured here and restored afterwards, leaving only size, typeface and
			// similar settings applied.
			ColorStateList textColors = tv.getTextColors();
			ColorStateList hintColors = tv.getHintTextColors();
			ColorStateList linkColors = tv.getLinkTextColors();
			int paintFlags = tv.getPaintFlags();

			tv.setTextAppearance(context, resId);

			tv.setTextColor(textColors);
			tv.setHintTextColor(hintColors);
			tv.setLinkTextColor(linkColors);
			tv.setPaintFlags(paintFlags);
		}
	}

	public static void copyTextAppearance(TextView src, TextView dst) {
		copyTextAppearance(src, dst, true);
	}

	/**
	 * Truncates toward zero: 10dp at density 1.5 gives 15, while 3dp gives 4.5 and so 4.
	 */
	public static int fromDp(float dpValue, float density) {
		return (int) (density * dpValue);
	}

	public static int fromSp(float dpValue, float scaledDensity) {
		return (int) (scaledDensity * dpValue);
	}

	/**
	 * Uses the display metrics from DisplayUtils rather than a Context, and casts the float result
	 * down, dropping any fraction.
	 */
	public static int fromDp(int dpValue) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, DisplayUtils.getDisplayMetrics());
	}

	public static float fromDp(float dpValue) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, DisplayUtils.getDisplayMetrics());
	}

	public static int fromSp(int dpValue) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, dpValue, DisplayUtils.getDisplayMetrics());
	}

	public static void copyTextAppearance(TextView src, TextView dst, boolean includingTextSize) {
		dst.setTypeface(src.getTypeface());
		if (includingTextSize) {
			// getTextSize returns pixels, so the size is set in pixel units to avoid scaling it a
			// second time.
			dst.setTextSize(TypedValue.COMPLEX_UNIT_PX, src.getTextSize());
		}
		dst.setPaintFlags(src.getPaintFlags());
		dst.setTextColor(src.getTextColors());
		dst.setHintTextColor(src.getHintTextColors());
		dst.setLinkTextColor(src.getLinkTextColors());
	}

	public static int getBackgroundSelectorResId(Context context) {
		int ret = 0;

		// selectableItemBackground is a theme attribute only from Honeycomb on, so older versions
		// get the platform list selector drawable directly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			ret = android.R.drawable.list_selector_background;
		else
			ret = StyledUtils.getReferenceResId(context, android.R.attr.selectableItemBackground);
		return ret;
	}
}
