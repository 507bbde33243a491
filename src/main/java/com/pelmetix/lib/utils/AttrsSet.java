/*
 * Presents a fixed array of Attr records through Android's AttributeSet interface. Index-based
 * getters read the array directly. Namespace-and-name getters go through findAttr, which fills a
 * HashMap keyed "namespace:name" on first use and falls back to the shared NONE record when
 * nothing matches. Each typed getter returns the stored value only when the record's Type matches
 * the kind asked for, and the caller's default otherwise. The list, id, class, position and style
 * queries return fixed values and do not look at the array.
 */
package com.pelmetix.lib.utils;

import android.util.AttributeSet;

import java.util.HashMap;

@Deprecated
public class AttrsSet implements AttributeSet {
	/**
	 * Boxes the int into an Integer, which the typed getters cast back. The Type passed in picks
	 * the getter that returns it: Int for getAttributeIntValue, ResId for
	 * getAttributeResourceValue. The four-argument form puts the attribute in the Android
	 * namespace.
	 */
	public static class IntAttr extends Attr {
		public IntAttr(String ns, String name, int nameResId,
				Type t, int val) {
			super(ns, name, nameResId, t, val);
		}
		
		public IntAttr(String name, int nameResId,
				Type t, int val) {
			super(NS_ANDROID, name, nameResId, t, val);
		}
	}
	
	private final static String NS_ANDROID = "http://schemas.android.com/apk/res/android";
	
	/**
	 * The value's boxed class must match its type (Boolean for Bool, Integer for Int or ResId,
	 * Float for Float), because the getters cast it without checking; a mismatch throws
	 * ClassCastException.
	 */
	public static class Attr {
		public final String ns;
		public final String name;
		public final int nameResId;
		public final Type type;
		public final Object value;
		
		protected Attr(String ns, String name, int nameResId,
				Type type, Object value) {
			this.ns = ns;
			this.name = name;
			this.nameResId = nameResId;
			this.type = type;
			this.value = value;
		}
		
		String getMapKey() {
			return mapKey(ns, name);
		}
	}
	
	public enum Type {
		None,
		ResId,
		Int,
		Bool,
		Float,
		Style,
		Id
	}
	
	/**
	 * For namespace NS_ANDROID and name "text", the key is NS_ANDROID followed by ":text".
	 */
	private static String mapKey(String ns, String name) {
		return ns + ':' + name;
	}
		
	private final Attr[] attrs;
	private final HashMap<String, Attr> attrsMap;
	/**
	 * Type.None makes every typed getter return its default for an unknown attribute, and the
	 * empty value makes the string getters return an empty string instead of null.
	 */
	private static final Attr NONE = new Attr("", "", 0, Type.None, "");
	
	private Attr findAttr(String ns, String name) {
		int size = attrsMap.size();
		// lazily fill the lookup map on first access
		if (size < 1 && size != attrs.length) {
			for (Attr attr: attrs)
				attrsMap.put(attr.getMapKey(), attr);
		}
		
		Attr ret = attrsMap.get(mapKey(ns, name));
		if (ret == null)
			ret = NONE;
		return ret;
	}
	
	public AttrsSet(Attr[] attrs) {
		this.attrs = attrs;
		attrsMap = new HashMap<String, Attr>();
	}
	
	@Override
	public int getAttributeCount() {
		return attrs.length;
	}
	
	@Override
	public String getAttributeName(int index) {
		return attrs[index].name;
	}
	
	@Override
	public String getAttributeValue(int index) {
		// Any stored value is turned into text, so an Integer 5 gives "5" and a Boolean true gives
		// "true".
		return attrs[index].value.toString();
	}
	
	@Override
	public String getAttributeValue(String namespace, String name) {
		return findAttr(namespace, name).value.toString();
	}
	
	@Override
	public String getPositionDescription() {
		return null;
	}
	
	@Override
	public int getAttributeNameResource(int index) {
		return attrs[index].nameResId;
	}
	
	@SuppressWarnings("unused")
	@Override
	public int getAttributeListValue(String namespace, String attribute, String[] options, int defaultValue) {
		return defaultValue;
	}
	
	@Override
	public boolean getAttributeBooleanValue(String namespace, String attribute, boolean defaultValue) {
		final Attr attr = findAttr(namespace, attribute);
		return attr.type == Type.Bool ? (Boolean) attr.value : defaultValue;
	}
	
	@Override
	public int getAttributeResourceValue(String namespace, String attribute, int defaultValue) {
		final Attr attr = findAttr(namespace, attribute);
		return attr.type == Type.ResId ? (Integer) attr.value : defaultValue;
	}
	
	@Override
	public int getAttributeIntValue(String namespace, String attribute, int defaultValue) {
		final Attr attr = findAttr(namespace, attribute);
		return attr.type == Type.Int ? (Integer) attr.value : defaultValue;
	}
	
	@Override
	public int getAttributeUnsignedIntValue(String namespace, String attribute, int defaultValue) {
		final Attr attr = findAttr(namespace, attribute);
		// Reads the same Int type as the signed getter, so a negative value comes back unchanged.
		return attr.type == Type.Int ? (Integer) attr.value : defaultValue;
	}
	
	@Override
	public float getAttributeFloatValue(String namespace, String attribute, float defaultValue) {
		final Attr attr = findAttr(namespace, attribute);
		return attr.type == Type.Float ? (Float) attr.value : defaultValue;
	}
	
	@SuppressWarnings("unused")
	@Override
	public int getAttributeListValue(int index, String[] options, int defaultValue) {
		return 0;
	}
	
	@Override
	public boolean getAttributeBooleanValue(int index, boolean defaultValue) {
		final Attr attr = attrs[index];
		return attr.type == Type.Bool ? (Boolean) attr.value : defaultValue;
	}
	
	@Override
	public int getAttributeResourceValue(int index, int defaultValue) {
		final Attr attr = attrs[index];
		return attr.type == Type.ResId ? (Integer) attr.value : defaultValue;
	}
	
	@Override
	public int getAttributeIntValue(int index, int defaultValue) {
		final Attr attr = attrs[index];
		return attr.type == Type.Int ? (Integer) attr.value : defaultValue;
	}
	
	@Override
	public int getAttributeUnsignedIntValue(int index, int defaultValue) {
		final Attr attr = attrs[index];
		return attr.type == Type.Int ? (Integer) attr.value : defaultValue;
	}
	
	@Override
	public float getAttributeFloatValue(int index, float defaultValue) {
		final Attr attr = attrs[index];
		return attr.type == Type.Float ? (Float) attr.value : defaultValue;
	}
	
	@Override
	public String getIdAttribute() {
		return null;
	}
	
	@Override
	public String getClassAttribute() {
		return null;
	}
	
	@SuppressWarnings("unused")
	@Override
	public int getIdAttributeResourceValue(int defaultValue) {
		return 0;
	}
	
	@Override
	public int getStyleAttribute() {
		return 0;
	}
	
}
