/*
 * Lets the user browse folders, starting at external storage, in a list of non-hidden subfolders
 * and JPEG/PNG files. Clicking a folder moves into it through seekTo, which records the current
 * folder and refreshes the path label and list once they exist; clicking a file does nothing. Each
 * show sizes the list and re-applies the current folder. Show, dismiss and cancel are reported to
 * an optional visibility listener.
 */
package com.pelmetix.app;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelmetix.lib.preference.OnDialogVisibleChangedListener;
import com.pelmetix.lib.utils.DisplayUtils;
import com.pelmetix.widgets.FilesListView;
import com.pelmetix.widgets.R;

import java.io.File;
import java.io.FileFilter;

import tiny.lib.misc.app.ExDialogs;

public class DirectorySelectionDialog extends ExDialogs.ExAlertDialog {
	private File baseDir;
	private File currentDir;

	private TextView tvCurrentDir;
	private FilesListView lvFilesList;

	private OnDialogVisibleChangedListener mVisibilityListener;

	public DirectorySelectionDialog(final Context context) {
		super(context);

		baseDir = Environment.getExternalStorageDirectory();
		// The views are not created yet, so this only records the folder; onDialogShow applies it
		// later.
		seekTo(baseDir);
	}

	@Override
	protected View onCreateDialogView(final Context context) {
		final View ret = getLayoutInflater().inflate(R.layout.directory_selection_dialog, null);
		lvFilesList = (FilesListView) ret.findViewById(R.id.file_list);
		lvFilesList.setFileFilter(ff);

		lvFilesList.setOnItemClickListener(itemClicked);

		tvCurrentDir = (TextView) ret.findViewById(R.id.current_dir);

		return ret;
	}

	/**
	 * Names are lowercased first, so "PHOTO.JPG" matches; any name starting with a dot is
	 * rejected, folders included.
	 */
	private FileFilter ff = new FileFilter() {
		@Override
		public boolean accept(final File file) {
			final String path = file.getName().toLowerCase();
			// ignore all hidden files and folders
			if (path.startsWith(".")) return false;
			final boolean b = file.isDirectory();

			return b || path.endsWith(".jpg") ||
					path.endsWith(".jpeg") || path.endsWith(".png");
		}
	};

	private AdapterView.OnItemClickListener itemClicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view,
				final int position, final long id) {
			final File f = lvFilesList.getFile(position);
			if (f.isDirectory()) {
				// seek dir to
				seekTo(f);
			}
		}
	};

	/**
	 * A null folder is stored but leaves the views untouched.
	 */
	private void seekTo(final File file) {
		currentDir = file;
		if (file != null) {
			if (tvCurrentDir != null) {
				tvCurrentDir.setText(file.getAbsolutePath());
			}
			if (lvFilesList != null) {
				lvFilesList.setDir(file, true);
			}
		}
	}

	private File string2file(final String file) {
		File f = null;
		if (file == null) {
			f = Environment.getExternalStorageDirectory();
		} else {
			String s = file;
			if (s.startsWith("file://")) {
				s = s.substring("file://".length());
			}
			f = new File(s);
		}
		return f;
	}

	public void setDir(final String path) {
		seekTo(string2file(path));
	}

	private void onDialogShow() {
		// set views metrics
		ViewGroup.LayoutParams lpp = lvFilesList.getLayoutParams();
		// The list takes 70% of the display height, e.g. a height of 1280 gives 896.
		lpp.height = (int) (DisplayUtils.getDisplayHeight() * 0.7);
		lvFilesList.setLayoutParams(lpp);

		// Applies a folder chosen before the views existed, such as the one set by the constructor
		// or setDir.
		seekTo(currentDir);
	}

	/**
	 * Set listener for dialog visibility changed
	 * @param listener instance of listener class
	 */
	public void setOnDialogVisibilityChangedListener(final OnDialogVisibleChangedListener listener) {
		mVisibilityListener = listener;
	}

	@Override
	public void onShow(final DialogInterface dialog) {
		if (mVisibilityListener != null) {
			// Passes null in place of the dialog; the flag is true on show and false on dismiss or
			// cancel.
			mVisibilityListener.OnDialogVisibleChanged(null, true);
		}
		onDialogShow();
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		if (mVisibilityListener != null) {
			mVisibilityListener.OnDialogVisibleChanged(null, false);
		}
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		if (mVisibilityListener != null) {
			mVisibilityListener.OnDialogVisibleChanged(null, false);
		}
	}
}
