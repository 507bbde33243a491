package com.pelmetix.lib.utils;

import java.io.File;

import tiny.lib.misc.utils.StrUtils;
import tiny.lib.misc.utils.__;

public class FileInfo {
	public static final String FILE_PREFIX = "file://";
	public static final String ASSETS_PREFIX = "assets://";
	public static final String PACK_PREFIX = "pack://";
	
	public enum Type {
		Unknown,
		
		Assets,
		File
	}
	
	public static String cleanPrefix(String path) {
		return cleanPrefix(path, null);
	}
	
	public static String cleanPrefix(String path, __<Type> pathType) {
		if (path == null)
			path = null;
		else
		if (path.startsWith(FILE_PREFIX)) {
			path = path.substring(FILE_PREFIX.length());
			if (pathType != null)
				pathType.s(Type.File);
		}
		else
		if (path.startsWith(ASSETS_PREFIX)) {
			path = path.substring(ASSETS_PREFIX.length());
			if (pathType != null)
				pathType.s(Type.Assets);
		}
		else {
			if (pathType != null)
				pathType.s(Type.Unknown);
		}
		
		return path;
	}
	
	private final String path;
	public final long lastModified;
	public final long length;
	
	public FileInfo(String path) {
		long lastModified;
		long length;
		if (path == null || path.startsWith(ASSETS_PREFIX)) {
			lastModified = 0;
			length = 0;
		}
		else {
			if (path.startsWith(FILE_PREFIX))
				path = path.substring(FILE_PREFIX.length());
			
			String filePath = path;
			// strip the package prefix and any query part
			if (filePath.startsWith(PACK_PREFIX)) {
				int end = filePath.lastIndexOf('?');
				if (end < 0)
					end = filePath.length();
				filePath = filePath.substring(PACK_PREFIX.length(), end);
			}
			
			File f = new File(filePath);
			// A missing file yields 0 from both File.lastModified and File.length.
			lastModified = f.lastModified();
			length = f.length();
		}
		
		this.lastModified = lastModified;
		this.length = length;
		this.path = path;
	}
	
	public FileInfo(File f) {
		this(f == null ? null : f.getAbsolutePath());
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj == this ? true : (obj == null ? false :
				(obj instanceof FileInfo ? equals((FileInfo) obj) : super.equals(obj)));
	}
	
	public boolean equals(FileInfo o) {
		return o != null && o.length == length && o.lastModified == lastModified &&
				StrUtils.equals(o.path, path);
	}
}
