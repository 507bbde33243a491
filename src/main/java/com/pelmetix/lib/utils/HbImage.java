package com.pelmetix.lib.utils;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import java.io.Closeable;
import java.nio.ByteBuffer;

import tiny.lib.log.L;

public class HbImage implements Closeable {
	private volatile int nHandle;
	private Point srcSize;
	private int dstWidth, dstHeight;
	private String fileName;
	
	public HbImage() {
	}
	
	public HbImage(String filename) {
		open(filename);
	}
	
	private static volatile String apkPath;
	
	/**
	 * Keeps EnvUtils' answer in a static, so later opens skip the lookup.
	 */
	private static String getApkPath() {
		if (apkPath != null)
			return apkPath;
		apkPath = EnvUtils.getApkPath();
		return apkPath;
	}
	
	private static volatile Boolean isLinked;
	
	/**
	 * Calls nRelease(0) as a probe: UnsatisfiedLinkError means the native library is missing. The
	 * answer is cached, so the probe runs at most once per answer stored.
	 */
	public static boolean isLinked() {
		if (isLinked != null)
			return isLinked;
		
		try {
			// probe the native library with a harmless call
			nRelease(0);
		}
		catch (UnsatisfiedLinkError e) {
			isLinked = false;
			return false;
		}
		
		isLinked = true;
		return true;
	}
	
	/**
	 * Closes first, so a failed open leaves the object closed rather than still holding the
	 * previous file. It returns true only when the native side hands back a non-zero handle.
	 */
	public boolean open(String filename) {
		close();
		
		String origFilename = filename;
		if (filename != null && filename.startsWith("content://")) {
			Uri uri = Uri.parse(filename);
			uri = ImageUtils.resolveContentUri(uri);
			filename = uri != null ? uri.toString() : null;
			
			if (filename == null)
				L.e("Can't resolve content uri '%s'", origFilename);
		}
		
		if (filename == null) {
			L.e("Can't open data for file %s", origFilename);
			srcSize = null;
		}
		else {
			nHandle = nOpenFile(getApkPath(), filename);
			if (nHandle != 0) {
				srcSize = new Point(
						nGetSrcWidth(nHandle),
						nGetSrcHeight(nHandle));
				// The name is recorded only on success, so it stays null after a failed open.
				fileName = filename;
			}
			else {
				srcSize = null;
			}
		}
		return srcSize != null;
	}
	
	@Override
	public void close() {
		if (nHandle != 0) {
			int old;
			// The handle is swapped for 0 under the lock, so only one of two racing close calls
			// takes the real handle; the other gets 0, which the native release also accepts
			// through the probe call.
			synchronized (this) {
				old = nHandle;
				nHandle = 0;
			}
			
			nRelease(old);
			dstHeight = dstWidth = 0;
			srcSize = null;
			fileName = null;
		}
	}
	
	public boolean isOpen() {
		return nHandle != 0 && srcSize != null;
	}
	
	/**
	 * Copies into a caller-supplied or new Point so the internal size cannot be altered. It
	 * returns null while nothing is open.
	 */
	public Point getSrcSize(Point p) {
		if (srcSize == null)
			return null;
		
		if (p == null)
			p = new Point();
		p.set(srcSize.x, srcSize.y);
		
		return p;
	}
	
	public int getDstWidth() {
		return dstWidth;
	}
	
	public int getDstHeight() {
		return dstHeight;
	}
	
	public int getSrcWidth() {
		return srcSize != null ? srcSize.x : 0;
	}
	
	public int getSrcHeight() {
		return srcSize != null ? srcSize.y : 0;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	private static native boolean nCopyBitsToBuffer(int handle, ByteBuffer pixels);
	
	private static native int nGetSrcHeight(int handle);
	
	private static native int nGetSrcWidth(int handle);
	
	private static native String nGetCacheBase(String srcFileName);
	
	private static native String nGetResizedCachedFile(int handle, int dstWidth, int dstHeight);
	
	private static native boolean nLoadPixels(int handle, int left, int top, int width, int height,
			int dstWidth, int dstHeight);
	
	private static native int nOpenFile(String apkPath, String fileName);
	
	private static native void nRelease(int handle);
	
	private static native boolean nSaveToJpeg(int handle, String filename);
	
	private static native boolean nUploadTexture(int handle, int texId, int texWidth, int texHeight);
	
	public static String getCacheBase(String srcFileName) {
		return nGetCacheBase(srcFileName);
	}
	
	public String getResizedCache(int dstWidth, int dstHeight) {
		return nHandle == 0 ? null : nGetResizedCachedFile(nHandle, dstWidth, dstHeight);
	}
	
	public boolean loadPixels(Rect crop, int dstWidth, int dstHeight) {
		boolean ret = false;
		
		// A null crop passes the origin and -1 for both extents instead of a rectangle. The target
		// size is stored only on success, so createBitmap always matches the last load that
		// worked.
		if (nHandle != 0 && dstWidth >= 1 && dstHeight >= 1) {
			if (crop != null)
				ret = nLoadPixels(nHandle, crop.left, crop.top,
						crop.width(), crop.height(), dstWidth, dstHeight);
			else
				ret = nLoadPixels(nHandle, 0, 0, -1, -1, dstWidth, dstHeight);
			
			if (ret) {
				this.dstWidth = dstWidth;
				this.dstHeight = dstHeight;
			}
		}
		
		return ret;
	}
	
	public boolean uploadTexture(int texId, int texWidth, int texHeight) {
		return nHandle != 0 && nUploadTexture(nHandle, texId, texWidth, texHeight);
	}
	
	public Bitmap createBitmap() {
		Bitmap bmp = null;
		
		if (isOpen() && dstWidth >= 1 && dstHeight >= 1) {
			// ARGB_8888 takes four bytes per pixel, so 100 by 50 needs 20000 bytes. The buffer is
			// direct so the native side can write into it.
			final int len = (dstWidth * 4) * dstHeight;
			final ByteBuffer pixels = ByteBuffer.allocateDirect(len);
			
			if (nCopyBitsToBuffer(nHandle, pixels)) {
				try {
					bmp = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
					bmp.copyPixelsFromBuffer(pixels);
				}
				catch (Throwable ex) {
					L.e("copyPixelsFromBuffer failed", ex);
					// A bitmap that was created before the copy failed is recycled, and null is
					// returned.
					if (bmp != null && !bmp.isRecycled()) {
						bmp.recycle();
					}
					bmp = null;
				}
			}
		}
		
		return bmp;
	}
	
	public boolean saveToJpeg(String filename) {
		return nHandle != 0 && nSaveToJpeg(nHandle, filename);
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Releases a handle the caller never closed once the object is collected.
		if (nHandle != 0)
			nRelease(nHandle);
		super.finalize();
	}
}
