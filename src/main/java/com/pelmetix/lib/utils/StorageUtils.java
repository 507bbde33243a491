/*
 * Returns external storage directories, either app-private or shared public, after checking the
 * media state. A directory is returned only when the media is readable and, if writeRequire is
 * true, also writable; in that case mkdirs is called on it. SDK 8 and above use the platform
 * calls, and older versions build the path under the external storage root.
 */
package com.pelmetix.lib.utils;

import android.os.Build;
import android.os.Environment;

import java.io.File;

import tiny.lib.misc.ExFactory;
import tiny.lib.misc.utils.StrUtils;

public class StorageUtils {

	public static File getExternalPrivateStorageDir(final String type, final boolean writeRequire) {
		File ret = null;

		final String state = Environment.getExternalStorageState();

		// Only mounted media is treated as writable here.
		final boolean writeAllowed = (Environment.MEDIA_MOUNTED
				.equals( state ));
		final boolean readAllowed = (writeAllowed || Environment.MEDIA_MOUNTED_READ_ONLY.equals( state ));

		if (readAllowed && (!writeRequire || writeAllowed)) {
			// private storage on external drive folder is available!
			// get type folder and create it if not exists (only for write allowed media!)

			if (Build.VERSION.SDK_INT >= 8) {
				ret = ExFactory.getContext().getExternalFilesDir( type );
			} else {
				/*
				 * Older platforms: build Android/data/<package>[/type] on external storage
				 */
				File extBaseDir = Environment.getExternalStorageDirectory();
				// Example: type "pics" gives <external root>/Android/data/<package>/pics; an empty
				// type stops at the package folder.
				String typeSuffix = "Android/data/" + ExFactory.getPackageName();
				if (!StrUtils.isNullOrEmpty( type )) {
					typeSuffix = typeSuffix + "/" + type;
				}
				ret = new File( extBaseDir, typeSuffix );
			}

			if (ret != null && writeRequire) {
				ret.mkdirs();
			}
		}

		return ret;
	}

	public static File getExternalPublicStorageDir(final String type, final boolean writeRequire) {
		File ret = null;

		final String state = Environment.getExternalStorageState();

		// Unlike the private variant, MEDIA_SHARED also counts as writable here.
		final boolean writeAllowed = (Environment.MEDIA_SHARED.equals( state ) || Environment.MEDIA_MOUNTED
				.equals( state ));
		final boolean readAllowed = (writeAllowed || Environment.MEDIA_MOUNTED_READ_ONLY.equals( state ));

		if (readAllowed && (!writeRequire || writeAllowed)) {

			if ( Build.VERSION.SDK_INT >= 8 ) {
				ret = Environment.getExternalStoragePublicDirectory( type );
			}
			else {
				File extBaseDir = Environment.getExternalStorageDirectory();

				// build path:

				if (StrUtils.isNullOrEmpty( type )) {
					// A null or empty type returns the storage root itself.
					ret = extBaseDir;
				}
				else {
					ret = new File( extBaseDir, type );
				}

			}

			if (ret != null && writeRequire) {
				ret.mkdirs();
			}
		}

		return ret;
	}


}
