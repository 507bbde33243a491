/*
 * Helpers for theme attributes and text styling. They resolve an attribute in the context's theme
 * to a resource id, a dimension, or a TypedArray of the style it references. They also copy or
 * apply text appearance between TextViews while keeping colors, and convert dp or sp to pixels.
 * Each TypedArray the helpers obtain for their own lookup is recycled before they return, and
 * obtainReferenceAttrs builds on getReferenceResId to reach the referenced style.
 */
package com.lanlelin.cardgames.engine.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.widget.TextView;

public final class StyledUtils {

    /**
     * Returns 0 when the theme does not define the attribute or its value is not a resource
     * reference; otherwise it returns the referenced resource id.
     */
    public static int getReferenceResId(Context context, int refAttrId) {
        TypedArray attrs = context.obtainStyledAttributes(new int[]{refAttrId});

        if (attrs != null) {
            if (!attrs.hasValue(0)) {
                attrs.recycle();
                return 0;
            }

            int result = attrs.getResourceId(0, 0);
            attrs.recycle();

            return result;
        }

        return 0;
    }

    /**
     * A reference is resolved through Resources.getDimension, an inline value such as 12dp is read
     * directly, and an undefined attribute yields defValue.
     */
    public static float getReferenceDimension(Context context, int refAttrId, float defValue) {
        float ret = defValue;
        TypedArray attrs = context.obtainStyledAttributes(new int[]{refAttrId});

        if (attrs != null) {
            if (!attrs.hasValue(0)) {
                attrs.recycle();
                return ret;
            }

            int resId = attrs.getResourceId(0, 0);

            if (resId != 0) {
                ret = context.getResources().getDimension(resId);
            } else {
                ret = attrs.getDimension(0, ret);
            }

            attrs.recycle();
        }

        return ret;
    }

    /**
     * Returns null when the attribute has no reference; otherwise the caller owns the returned
     * TypedArray and must recycle it.
     */
    public static TypedArray obtainReferenceAttrs(Context context, int refAttrId, int[] typedAttrs) {
        int refResId = getReferenceResId(context, refAttrId);

        if (refResId == -1 || refResId == 0) {
            return null;
        } else {
            return context.obtainStyledAttributes(refResId, typedAttrs);
        }

    }

    /**
     * setTextAppearance overwrites the text, hint and link colors and the paint flags, so they are
     * saved first and restored afterwards; a styleResId of 0 does nothing, and a null ctx falls
     * back to the view's own context.
     */
    public static void setTextAppearanceWithoutColors(Context ctx, TextView text, int styleResId) {
        if (styleResId != 0) {
            if (ctx == null) {
                ctx = text.getContext();
            }

            ColorStateList textColor = text.getTextColors();
            ColorStateList textHintColor = text.getHintTextColors();
            ColorStateList linkTextColor = text.getLinkTextColors();
            int paintFlags = text.getPaintFlags();

            text.setTextAppearance(ctx, styleResId);
            text.setTextColor(textColor);
            text.setHintTextColor(textHintColor);
            text.setLinkTextColor(linkTextColor);
            text.setPaintFlags(paintFlags);
        }
    }

    public static void copyTextAppearance(TextView src, TextView dst) {
        copyTextAppearance(src, dst, true);
    }

    public static void copyTextAppearance(TextView src, TextView dst, boolean includingTextSize) {
        dst.setTypeface(src.getTypeface());
        // Size is copied in raw pixels so the destination is not scaled by density a second time.
        if (includingTextSize) dst.setTextSize(TypedValue.COMPLEX_UNIT_PX, src.getTextSize());
        dst.setPaintFlags(src.getPaintFlags());
        dst.setTextColor(src.getTextColors());
        dst.setHintTextColor(src.getHintTextColors());
        dst.setLinkTextColor(src.getLinkTextColors());
    }

    /**
     * @return Given dp value multiplied by the given density, in pixels
     */
    public static int fromDp(Context ctx, float ref, float density) {
        return (int) (ref * density);
    }

    /**
     * @return Given dp value converted to pixels
     */
    public static int fromDp(Context ctx, int val) {
        // The result is truncated: 3 dp at density 2.625 is 7.875 px, returned as 7.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, DisplayUtils.getDisplayMetrics(ctx));
    }
    public static float fromDp(Context ctx, float val) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, DisplayUtils.getDisplayMetrics(ctx));
    }

    /**
     * @return Given sp value multiplied by the given scaled density, in pixels
     */
    public static int fromSp(Context ctx, float ref, float scaledDensity) {
        return (int) (ref * scaledDensity);
    }

    /**
     * @return Given sp value converted to pixels
     */
    public static int fromSp(Context ctx, int val) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, val, DisplayUtils.getDisplayMetrics(ctx));
    }


}
