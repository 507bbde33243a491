package com.pelmetix.utils;

import android.content.SharedPreferences;

import com.pelmetix.lib.utils.AndVer;

import java.util.HashMap;
import java.util.Map;

import tiny.lib.misc.ExFactory;

public class GalleryAlbumsPreviewCache {
	private static final String CFG_NAME = "albums_preview";
	
	private final HashMap<String,String> map = new HashMap<String,String>();
	private final SharedPreferences prefs;

	/**
	 * The holder class is initialized on the first get() call, so the instance and its preference
	 * load are created lazily and only once.
	 */
	static final class Holder {
		static GalleryAlbumsPreviewCache INST = new GalleryAlbumsPreviewCache();
	}
	public static GalleryAlbumsPreviewCache get() {
		return Holder.INST;
	}
	private static String cleanPrefix(String path) {
		if (path == null) return null;
		if (path.startsWith("file://"))
			path = path.substring("file://".length());
		return path;
	}
	private GalleryAlbumsPreviewCache() {
		this.prefs   = ExFactory.getContext().getSharedPreferences(CFG_NAME, 0);

		try {
			final Map<String,?> prefMap = prefs.getAll();
			for (Map.Entry<String,?> e : prefMap.entrySet()) {
				// Only String values are copied into the map; entries of other preference types
				// are skipped.
				if (e.getValue() instanceof String) {
					map.put(e.getKey(), (String) e.getValue());
				}
			}
		} catch (NullPointerException ex) {}
	}
	public synchronized String getPreview(String path) {
		return path == null ? null : map.get(cleanPrefix(path));
	}
	public synchronized void setPreview(String path, String preview) {
		if (path != null) {
			final String s = cleanPrefix(path);
			map.put(s, preview);
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putString(s, preview);
			if (AndVer.GB_plus)
				editor.apply();
			else
				editor.commit();
		}
	}
	public synchronized void setPreview(Map<String,String> previews) {
		if (previews != null && previews.size() != 0) {
			final SharedPreferences.Editor editor = prefs.edit();
			for (Map.Entry<String,String> e : previews.entrySet()) {
				String path = cleanPrefix(e.getKey());
				if (path != null) {
					map.put(path, e.getValue());
					editor.putString(path, e.getValue());
				}
			}
			if (AndVer.GB_plus)
				editor.apply();
			else
				editor.commit();
		}
	}
}
