/*
 * Reads typed values from an XML AttributeSet and resolves them through resources where the
 * attribute is a reference. Most getters first read the attribute as a resource id. A nonzero id
 * is loaded through the Context's Resources; otherwise the literal attribute value, the default or
 * null is returned. IAttrs offers the same getters on an object that holds the Context and
 * AttributeSet. get, getExi and getAndroid build such an object, whose getters without a prefix
 * use the given namespace.
 */
package com.pelmetix.lib.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public final class Attrs {
	/**
	 * Every "prefix" argument below is a namespace URI such as these, passed straight to the
	 * AttributeSet lookups.
	 */
	public static final String NS_ANDROID = "http://schemas.android.com/apk/res/android";
	public static final String NS_EXI = "http://schemas.android.com/apk/lib/com.pelmetix.lib";

	public static final String ATTR_ENTRIES = "entries";
	public static final String ATTR_ENTRY_VALUES = "entryValues";
	public static final String ATTR_SUMMARY = "summary";
	public static final String ATTR_DEFAULT_VALUE = "defaultValue";
	public static final String ATTR_SUFFIX = "suffix";
	public static final String ATTR_PREFIX = "prefix";
	public static final String ATTR_EXPANDABLE = "expandable";
	public static final String ATTR_EXPANDED = "expanded";
	public static final String ATTR_MIN_VALUE = "minValue";
	public static final String ATTR_MAX_VALUE = "maxValue";
	public static final String ATTR_STEP = "step";
	public static final String ATTR_HIDE_RESET = "hideReset";

	/**
	 * Each getter comes in two forms; the form without a prefix reads from the namespace set by
	 * setDefaultPrefix.
	 */
	public interface IAttrs {
        void setDefaultPrefix(String default_prefix);

		int getResource(String name, int defValue);
        String getString(String name);
        int getInt(String name, int defValue);
        float getFloat(String name, float defValue);
        Drawable getDrawable(String name);
		boolean getBoolean(String name, boolean defValue);
		int getColor(String name, int defValue);
		float getDimen(String name, float defValue);
		String[] getStringArray(String name);
		int[] getIntArray(String name);

		int getResource(String prefix, String name, int defValue);
        String getString(String prefix, String name);
        int getInt(String prefix, String name, int defValue);
        float getFloat(String prefix, String name, float defValue);
        Drawable getDrawable(String prefix, String name);
		boolean getBoolean(String prefix, String name, boolean defValue);
		int getColor(String prefix, String name, int defValue);
		float getDimen(String prefix, String name, float defValue);
		String[] getStringArray(String prefix, String name);
		int[] getIntArray(String prefix, String name);
    }

	/**
	 * The namespace given here replaces the NS_EXI default that AttrsContext sets in its
	 * constructor.
	 */
	public static IAttrs get(Context context, AttributeSet attrs, String namespace) {
		IAttrs ret = new AttrsContext(context, attrs);
		ret.setDefaultPrefix(namespace);
		return ret;
	}

	public static IAttrs getExi(Context context, AttributeSet attrs) {
		return get(context, attrs, NS_EXI);
	}

	public static IAttrs getAndroid(Context context, AttributeSet attrs) {
		return get(context, attrs, NS_ANDROID);
	}

    /**
     * Returns the raw resource id without loading it, or def when the attribute isn't a reference.
     */
    public static int getResource(AttributeSet attrs, String prefix, String name, int def) {
		return attrs.getAttributeResourceValue(prefix, name, def);
    }

    public static String getString(Context context, AttributeSet attrs, String prefix, String name) {
        String ret;
        // A resource id of 0 means "not a reference", e.g. "@string/title" yields the loaded text,
        // "Hello" yields "Hello", and a missing attribute yields null.
        int resId = attrs.getAttributeResourceValue(prefix, name, 0);
        if (resId != 0)
            ret = context.getString(resId);
        else
            ret = attrs.getAttributeValue(prefix, name);
        return ret;
    }

    public static int getInt(Context context, AttributeSet attrs, String prefix, String name, int def) {
        int ret;
        // "@integer/step" is loaded from resources; a literal such as "5" is read as 5; a missing
        // attribute gives def.
        int resId = attrs.getAttributeResourceValue(prefix, name, 0);
        if (resId != 0)
            ret = context.getResources().getInteger(resId);
        else
            ret = attrs.getAttributeIntValue(prefix, name, def);
        return ret;
    }

    public static Drawable getDrawable(Context context, AttributeSet attrs, String prefix, String name) {
        Drawable ret = null;
        int resId = attrs.getAttributeResourceValue(prefix, name, 0);
        // Only a resource reference produces a drawable; a literal value or a missing attribute
        // gives null.
        if (resId != 0)
            ret = context.getResources().getDrawable(resId);
        return ret;
    }

    /**
     * Unlike the other getters, no resource lookup is made here and the context is not used; only
     * a literal float is read.
     */
    public static float getFloat(Context context, AttributeSet attrs, String prefix, String name, float def) {
        return attrs.getAttributeFloatValue(prefix, name, def);
    }

	public static boolean getBoolean(Context context, AttributeSet attrs, String prefix, String name, boolean def) {
		boolean ret;
        int resId = attrs.getAttributeResourceValue(prefix, name, 0);
        if (resId != 0)
            ret = context.getResources().getBoolean(resId);
        else
            ret = attrs.getAttributeBooleanValue(prefix, name, def);
		return ret;
	}

	public static int getColor(Context context, AttributeSet attrs, String prefix, String name, int def) {
        int ret;
        int resId = attrs.getAttributeResourceValue(prefix, name, 0);
        // A "@color/..." reference is loaded with Resources.getColor; anything else is read as an
        // int, with def when absent.
        if (resId != 0)
            ret = context.getResources().getColor(resId);
        else
            ret = attrs.getAttributeIntValue(prefix, name, def);
        return ret;
	}

	public static float getDimen(Context context, AttributeSet attrs, String prefix, String name, float def) {
        float ret;
        int resId = attrs.getAttributeResourceValue(prefix, name, 0);
        // getDimension converts a dimension resource to pixels, while a literal is read as a plain
        // float without display metrics.
        if (resId != 0)
            ret = context.getResources().getDimension(resId);
        else
            ret = attrs.getAttributeFloatValue(prefix, name, def);
        return ret;
	}

	public static String[] getStringArray(Context context, AttributeSet attrs, String prefix, String name) {
        String[] ret = null;
        int resId = attrs.getAttributeResourceValue(prefix, name, 0);
        // Only a resource reference gives an array; otherwise null is returned, never an empty
        // array.
        if (resId != 0)
            ret = context.getResources().getStringArray(resId);
        return ret;
	}

	public static int[] getIntArray(Context context, AttributeSet attrs, String prefix, String name) {
        int[] ret = null;
        int resId = attrs.getAttributeResourceValue(prefix, name, 0);
        if (resId != 0)
            ret = context.getResources().getIntArray(resId);
        return ret;
	}
}
