/*
 * Shows a directory's entries as a list with folder or file icons, optionally headed by a ".."
 * item pointing at the parent. Changing the directory, filter or up-item flag triggers refresh,
 * which lists and sorts the directory on a background executor; fillDir instead shows a
 * caller-given set of entries. Every path ends in MyAdapter.setItems, which hands the new list to
 * the UI thread and swaps it in whole, so the adapter's list only changes there.
 */
package com.pelmetix.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import tiny.lib.log.L;
import tiny.lib.misc.ExFactory;
import tiny.lib.misc.app.ExViewHolder;
import tiny.lib.misc.utils.ExExecutor;
import tiny.lib.misc.utils.ExRunnable;

public class FilesListView extends ListView {

    private FileFilter mFileFilter;
    private MyAdapter mAdapter;
    private File mCurrentDir;
    private boolean mShowUp = true;

    public FilesListView(Context context) {
        super(context);
        init(context, null);
    }

    public FilesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }
    private void init(Context context, AttributeSet attrs) {
        mAdapter = new MyAdapter();
        setAdapter(mAdapter);
    }

    public void setFileFilter(FileFilter ff) {
        // Refreshes only when the filter actually changes, by reference or equals; setting null
        // while already null does nothing.
        if (ff != mFileFilter && (ff == null || !ff.equals(mFileFilter))) {
            mFileFilter = ff;
            refresh();
        }
    }
    public void setShowUp(boolean v) {
        if (v != mShowUp) {
            mShowUp = v;
            refresh();
        }
    }
    /**
     * FileInfo objects are built off the UI thread because each queries the file system; entries
     * keep the given order, with no sorting, filtering or up item.
     */
    public void fillDir(final File[] entries) {
        ExExecutor.submitCached(new ExRunnable() {
            @Override
            public void run() {

                ArrayList<FileInfo> list = new ArrayList<FileInfo>(entries.length);
                for (File f : entries)
                    list.add(new FileInfo(f));

                mAdapter.setItems(list);
            }
        });
    }
    /**
     * Runs on the caller's thread and keeps the given order; setItems still moves the final swap
     * onto the UI thread.
     */
    public void fillDir(FileInfo[] entries) {
        ArrayList<FileInfo> list = new ArrayList<FileInfo>(entries.length);
        Collections.addAll(list, entries);

        mAdapter.setItems(list);
    }

    /**
     * A change of either the directory or the up-item flag triggers one refresh; passing the same
     * values again does nothing.
     */
    public void setDir(File dir, boolean showUp) {
        if ((dir != mCurrentDir && (dir == null || !dir.equals(mCurrentDir)))
            || mShowUp != showUp)
        {
            mCurrentDir = dir;
            mShowUp = showUp;
            refresh();
        }
    }
    public File getFile(int position) {
        return mAdapter.getItem(position).f;
    }

    public FileInfo getFileInfo(int position) {
        return mAdapter.getItem(position);
    }

    /**
     * Blocking listing used by refresh: up item first, then the filtered, sorted entries. A
     * directory that does not exist yields only the up item, and a null one an empty list.
     */
    private ArrayList<FileInfo> updateToSync(File dir) {
        final ArrayList<FileInfo> ret = new ArrayList<FileInfo>();
        {
            if (mShowUp && dir != null) {
                FileInfo fi = createUpItem(dir);
                if (fi != null)
                    ret.add(fi);
            }
        }
        if (dir != null && dir.exists()) {
            try {
                File[] files;
                if (mFileFilter != null)
                    files = dir.listFiles(mFileFilter);
                else
                    files = dir.listFiles();

                // directories first, then by name ignoring case
                Arrays.sort(files, new Comparator<File>(){
                    @Override
                    public int compare(File a, File b)
                    {
                        final boolean d1 = a.isDirectory();
                        final boolean d2 = b.isDirectory();
                        // Example: folders Zeta and alpha and file Beta sort as alpha, Zeta, Beta,
                        // since any directory precedes any file and names compare ignoring case.
                        return (d1 != d2) ? (d1 ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName());
                    }
                });

                for (File f : files)
                    ret.add(new FileInfo(f));
            } catch(Exception ex) {
                L.e("listing exception: %s", ex, new Object[]{dir.getAbsolutePath()});
            }
        }
        return ret;
    }
    /**
     * Returns null when dir has no parent, as for a filesystem root, so no up item is shown there.
     */
    private FileInfo createUpItem(File dir) {
         FileInfo info = null;
        if (dir != null) {
            File parentFile = dir.getParentFile();
            if (parentFile != null) {
                info = new FileInfo(parentFile, "..");
            }
        }
        return info;
    }
    /**
     * mCurrentDir, mShowUp and mFileFilter are read when the task runs, not when it is submitted.
     */
    public void refresh() {
        ExExecutor.submitCached(new ExRunnable(){
            @Override
            public void run() {
                mAdapter.setItems(updateToSync(mCurrentDir));
            }
        });
    }
    private class MyAdapter extends BaseAdapter {
        private ArrayList<FileInfo> mItems = new ArrayList<FileInfo>(100);
        private Drawable mFolder;
        private Drawable mFile;

        /**
         * Bounds are set to the intrinsic size because setCompoundDrawables needs explicit bounds.
         */
        private Drawable getDrawable(int resId) {
            Drawable d = getResources().getDrawable(resId);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            return d;
        }
        public MyAdapter() {
            this.mFolder = getDrawable(R.drawable.ic_folder);
            this.mFile = getDrawable(R.drawable.ic_file);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public FileInfo getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            Holder h = Holder.get(Holder.class, row, parent.getContext(), parent, R.layout.file_list_item);
            final FileInfo fi = getItem(position);
            h.setText(h.title, fi.title);
            Drawable icon = mFile;
            if (fi.isDir)
                icon = mFolder;
            h.title.setCompoundDrawables(icon, null, null, null);
            return h.root;
        }
        /**
         * Calls from other threads re-post themselves to the UI thread; the list reference is
         * stored as is, so callers should not modify it afterwards.
         */
        public void setItems(final ArrayList<FileInfo> items) {
            if (!ExFactory.isOnUiThread()) {
                ExFactory.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        setItems(items);
                    }
                });
            } else {
                mItems = items;
                notifyDataSetChanged();
            }
        }
    }
    private static class FileInfo {
        public FileInfo(File f, String title) {
            this.f = f;
            this.title = title;
            // isDir is captured once here and is not updated if the file changes later.
            this.isDir = f.isDirectory();
        }
        public FileInfo(File f) {
            this(f, f.getName());
        }
        public final File f;
        public final String title;
        public boolean isDir;
    }
    private static class Holder extends ExViewHolder {
        TextView title = (TextView) findViewByIdEx(R.id.title);
        public Holder(View root) {
            super(root);
        }
    }
}
