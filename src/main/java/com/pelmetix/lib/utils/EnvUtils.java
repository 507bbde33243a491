/*
 * Finds storage locations. It lists the primary external storage plus FAT-type mounts read from
 * /proc/mounts, derives an external cache directory with a fallback path, and looks up the APK
 * path once and keeps it.
 */
package com.pelmetix.lib.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

import tiny.lib.log.L;
import tiny.lib.misc.ExFactory;
import tiny.lib.misc.io.InputFileReader;

public class EnvUtils {
	
	public static class ExternalStorage {
		public final String name;
		public final File dir;
		
		/**
		 * A null name falls back to the directory's last path segment, so dir must be non-null in
		 * that case.
		 */
		public ExternalStorage(String name, File dir) {
			if (name == null)
				name = dir.getName();
			
			this.name = name;
			this.dir = dir;
		}
	}
	
	/**
	 * The result lists the primary storage first, when Environment reports one, then each
	 * qualifying mount in /proc/mounts order. A mount equal to the primary path is skipped.
	 */
	public static File[] getExternalStorages() {
		ArrayList<File> ret =
				new ArrayList<File>(10);
		
		File extStorage = Environment.getExternalStorageDirectory();
		if (extStorage != null)
			ret.add(extStorage);
		
		try {
			InputFileReader is =
					InputFileReader.create("/proc/mounts");
			for (String line;;) {
				line = is.readLine();
				if (line == null)
					break;
				
				// device, mount point, fs type, rest
				String[] items =
						Pattern.compile("[ \\t]+").split(line.trim(), 4);
				// Keeps only filesystem types containing "fat", such as vfat or exfat, and drops
				// mount points containing "asec".
				if (items.length < 3 ||
						!items[2].toLowerCase().contains("fat") ||
						items[1].toLowerCase().contains("asec")) {
					continue;
				}
				
				String mp = items[1];
				File storage = new File(mp);
				if (extStorage != null && extStorage.equals(storage)) {
					continue;
				}
				ret.add(storage);
			}
			
			is.close();
		}
		catch (Exception ignored) {
			// A read failure is only logged, and the storages collected before it are still
			// returned.
			L.e("reading mounts failed", ignored);
		}
		
		return ret.toArray(new File[ret.size()]);
	}
	
	public static ExternalStorage[] getExternalStoragesWithNames(String androidExtStorageName) {
		File[] items = getExternalStorages();
		ExternalStorage[] ret = new ExternalStorage[items.length];
		File androidExt =
				Environment.getExternalStorageDirectory();
		
		for (int i=0; i<ret.length; i++) {
			File dir = items[i];
			// Only the primary storage gets the caller's label. Every other entry is named after
			// its directory.
			String s = dir.equals(androidExt) ? androidExtStorageName : dir.getName();
			
			ret[i] = new ExternalStorage(s, dir);
		}
		
		return ret;
	}
	
	public static File getExternalCacheDir() {
		File ret = null;
		
		// The context's external cache directory is tried only when AndVer.FR_plus is set. If it
		// is unset, or the call returns null, the path is built as the external storage root (or
		// "/sdcard") plus "Android/data/<package>/cache".
		if (AndVer.FR_plus) {
			ret = ExFactory.getContext().getExternalCacheDir();
		}
		
		if (ret == null) {
			ret = Environment.getExternalStorageDirectory();
			if (ret == null) {
				ret = new File("/sdcard");
			}
			ret = new File(ret, "Android/data/" + ExFactory.getPackageName() + "/cache");
		}
		
		return ret;
	}
	
	private static String apkPath;
	
	/**
	 * The lookup runs once under the class lock. It tries the package resource path, then the
	 * package code path, then ApplicationInfo.sourceDir, each only if the previous one left null.
	 */
	public static String getApkPath() {
		if (apkPath == null) {
			synchronized (EnvUtils.class) {
				if (apkPath == null) {
					Context context = ExFactory.getContext();
					
					if (AndVer.FR_plus) {
						apkPath = context.getPackageResourcePath();
						if (apkPath == null) {
							apkPath = context.getPackageCodePath();
						}
					}
					
					if (apkPath == null) {
						ApplicationInfo ai = context.getApplicationInfo();
						apkPath = ai.sourceDir;
					}
				}
			}
		}
		return apkPath;
	}
}
