/*
 * Implements IAttrs by keeping a Context and an AttributeSet and forwarding each call to the
 * matching static getter in Attrs. The getters without a prefix call the prefixed overloads with
 * defaultPrefix. It starts as NS_EXI and changes only through setDefaultPrefix.
 */
package com.pelmetix.lib.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

class AttrsContext implements Attrs.IAttrs {

	private Context context;
	private AttributeSet attrs;
    /**
     * Namespace URI used by every getter that takes no prefix.
     */
    private String defaultPrefix;

	public AttrsContext(Context context, AttributeSet attrs) {
		this.context = context;
		this.attrs = attrs;
        // Instances built outside Attrs.get read the library's own namespace by default.
        defaultPrefix = Attrs.NS_EXI;
	}

	@Override
    public void setDefaultPrefix(String default_prefix) {
        defaultPrefix = default_prefix;
    }

	@Override
	public int getResource(String prefix, String name, int defValue) {
		// Yields the resource id itself, not the resource it points to.
		return Attrs.getResource(attrs, prefix, name, defValue);
	}

	@Override
	public String getString(String prefix, String name) {
		return Attrs.getString(context, attrs, prefix, name);
	}

	@Override
	public int getInt(String prefix, String name, int defValue) {
		return Attrs.getInt(context, attrs, prefix, name, defValue);
	}

	@Override
	public Drawable getDrawable(String prefix, String name) {
		return Attrs.getDrawable(context, attrs, prefix, name);
	}

	@Override
	public float getFloat(String prefix, String name, float defValue) {
		// The default is returned for a missing attribute, since no resource lookup takes place.
		return Attrs.getFloat(context, attrs, prefix, name, defValue);
	}

	@Override
	public boolean getBoolean(String prefix, String name, boolean defValue) {
		return Attrs.getBoolean(context, attrs, prefix, name, defValue);
	}

	@Override
	public int getColor(String prefix, String name, int defValue) {
		return Attrs.getColor(context, attrs, prefix, name, defValue);
	}

	@Override
	public float getDimen(String prefix, String name, float defValue) {
		return Attrs.getDimen(context, attrs, prefix, name, defValue);
	}

	@Override
	public String[] getStringArray(String prefix, String name) {
		return Attrs.getStringArray(context, attrs, prefix, name);
	}

	@Override
	public int[] getIntArray(String prefix, String name) {
		return Attrs.getIntArray(context, attrs, prefix, name);
	}

	@Override
    public int getResource(String name, int defValue) {
        // Example: on an instance from getExi, getResource("entries", 0) reads "entries" in the
        // library namespace and gives 0 when absent.
        return getResource(defaultPrefix, name, defValue);
    }

	@Override
    public String getString(String name) {
        // Example: on an instance from getAndroid, getString("summary") reads android:summary and
        // gives null when absent.
        return getString(defaultPrefix, name);
    }

	@Override
    public int getInt(String name, int defValue) {
        // Example: getInt("step", 1) gives 1 when the attribute is absent from the default
        // namespace.
        return getInt(defaultPrefix, name, defValue);
    }

	@Override
    public Drawable getDrawable(String name) {
        return getDrawable(defaultPrefix, name);
    }

	@Override
	public float getFloat(String name, float defValue) {
		return getFloat(defaultPrefix, name, defValue);
	}

	@Override
	public boolean getBoolean(String name, boolean defValue) {
		return getBoolean(defaultPrefix, name, defValue);
	}

	@Override
	public int getColor(String name, int defValue) {
		return getColor(defaultPrefix, name, defValue);
	}

	@Override
	public float getDimen(String name, float defValue) {
		// Goes through the same path as getDimen with a prefix: resource dimensions come back in
		// pixels, literals as plain floats.
		return getDimen(defaultPrefix, name, defValue);
	}

	@Override
	public String[] getStringArray(String name) {
		return getStringArray(defaultPrefix, name);
	}

	@Override
	public int[] getIntArray(String name) {
		return getIntArray(defaultPrefix, name);
	}

}
