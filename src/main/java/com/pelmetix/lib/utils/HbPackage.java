/*
 * Holds a native handle to a package opened from a URI and lists its entry names through a native
 * iterator. A handle of 0 means the open failed or the package was closed, and isLinked probes
 * whether the native library is loaded.
 */
package com.pelmetix.lib.utils;

import java.io.Closeable;
import java.util.List;

public class HbPackage implements Closeable {
	private int handle;
	
	private static native int nOpenPackage(String uri);
	
	private static native void nRelease(int handle);
	
	private static native boolean nIsOpen(int handle);
	
	private static native int nLs(int handle);
	
	private static native String nItNext(int iterator);
	
	private static native void nItRelease(int iterator);
	
	private static volatile Boolean isLinked;
	
	/**
	 * Probes with nRelease(0) and caches the result, in the same way as HbImage.isLinked.
	 */
	public static boolean isLinked() {
		if (isLinked != null)
			return isLinked;
		
		try {
			nRelease(0);
		}
		catch (UnsatisfiedLinkError e) {
			isLinked = false;
			return false;
		}
		
		isLinked = true;
		return true;
	}
	
	public HbPackage(String uri) {
		handle = nOpenPackage(uri);
	}
	
	public boolean isOpen() {
		return handle != 0 && nIsOpen(handle);
	}
	
	@Override
	public void close() {
		if (handle != 0) {
			int h;
			// Swaps the handle for 0 under the lock so only one closing caller releases the real
			// handle.
			synchronized (this) {
				h = handle;
				handle = 0;
			}
			
			nRelease(h);
		}
	}
	
	/**
	 * Appends names to the caller's list without clearing it, stopping at the first null or empty
	 * name, and then releases the iterator. It returns true whenever an iterator was obtained,
	 * even if it gave no names.
	 */
	public boolean ls(List<String> list) {
		boolean ret = false;
		int iter;
		
		if (handle != 0 && 0 != (iter = nLs(handle))) {
			String name;
			while ((name = nItNext(iter)) != null && name.length() > 0)
				list.add(name);
			nItRelease(iter);
			
			ret = true;
		}
		
		return ret;
	}
	
	@Override
	protected void finalize() throws Throwable {
		if (handle != 0)
			nRelease(handle);
		super.finalize();
	}
}
