/*
 * Shows a dialog listing photo albums found by querying MediaStore images on a background
 * executor, and reports the chosen album directory paths to an AlbumSelectedListener. Each show
 * bumps mScanGeneration and submits updateAlbumsTask, which groups sorted image rows into
 * AlbumInfo objects. It posts them to the UI thread, where setItems builds a MyAdapter unless a
 * newer scan has started. When multi-selection is allowed, a toggle injected into the title row
 * switches between tapping one album (reported and dismissed at once) and checking several,
 * confirmed with the positive button. MyAdapter loads each album's preview thumbnail
 * asynchronously, using a per-row soft reference and a byte-bounded LRU cache.
 */
package com.pelmetix.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmetix.lib.preference.OnDialogVisibleChangedListener;
import com.pelmetix.lib.utils.EnvUtils;
import com.pelmetix.lib.utils.ImageAsyncLoader;
import com.pelmetix.lib.utils.StyledUtils;
import com.pelmetix.utils.GalleryAlbumsPreviewCache;
import com.pelmetix.widgets.R;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import tiny.lib.log.L;
import tiny.lib.misc.ExFactory;
import tiny.lib.misc.app.ExDialogs;
import tiny.lib.misc.app.ExViewHolder;
import tiny.lib.misc.compat.v12.LruCache;
import tiny.lib.misc.ui.LPH;
import tiny.lib.misc.utils.ExExecutor;
import tiny.lib.misc.utils.ExRunnable;
import tiny.lib.misc.utils.StrUtils;

public class GalleryAlbumSelectionDialog extends ExDialogs.ExAlertDialog {
    /**
     * Budget of the thumbnail LruCache in bytes, since sizeOf counts rowBytes times height: 1 <<
     * 20 is 1,048,576 bytes, so with 384 row bytes by 96 rows (36,864 bytes per thumbnail) about
     * 28 thumbnails stay cached.
     */
    private final static int PREVIEW_CACHE_SIZE = 1 << 20;

    private ListView lvAlbums;
    private Button closeButton;
    private View progressView;
    private View emptyView;
    private MyAdapter adapter;
    /**
     * Set on dismiss or cancel and cleared in show(); volatile because the scan thread polls it
     * between cursor rows.
     */
    private volatile boolean mCancelTask;
    /**
     * Incremented for each show; a scan captures the value at its start, then stops and drops its
     * results once the two differ.
     */
    private volatile int mScanGeneration;
    /**
     * Album directory paths preselected by the caller; matching albums start checked, and more
     * than one value turns multi-select mode on when the dialog shows.
     */
    private Set<String> values;
    private AlbumSelectedListener albumSelectedListener;
    /**
     * Current mode of the list; it has effect only while multiSelectAllowed is true.
     */
    private boolean isMultiSelectMode;
    private OnDialogVisibleChangedListener mVisibilityListener;

    /**
     * In multi-select mode a tap toggles the row's check and re-evaluates the positive button;
     * otherwise the album's absolute directory path is reported as a one-element set and the
     * dialog closes.
     */
    private AdapterView.OnItemClickListener itemClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (adapter != null) {
                AlbumInfo ai = adapter.getItem(position);
                if (multiSelectAllowed && isMultiSelectMode) {
                    adapter.toggleChecked(position, view);
                    invalidatePositiveButton();
                } else {
                    onAlbumSelected(ai.dir.getAbsolutePath());
                    dismiss();
                }
            }
        }
    };

    public GalleryAlbumSelectionDialog(Context context) {
        super(context);
    }

    /**
     * Must be set before the dialog is initialised, as onInitDialog adds the OK button only when
     * it is true.
     */
    private boolean multiSelectAllowed = false;

    public void setMultiSelectAllowed(boolean multiSelectAllowed) {
        this.multiSelectAllowed = multiSelectAllowed;
    }

    public void setValue(Set<String> values) {
        this.values = values;
    }

    public void setAlbumSelectedListener(AlbumSelectedListener albumSelectedListener) {
        this.albumSelectedListener = albumSelectedListener;
    }

    /**
     * Wraps a single path so listeners receive a Set whichever mode made the choice.
     */
    protected void onAlbumSelected(String album) {
        Set<String> albums = new HashSet<String>();
        albums.add(album);
        onAlbumSelected(albums);
    }

    protected void onAlbumSelected(Set<String> albums) {
        if (albumSelectedListener != null) {
            albumSelectedListener.onAlbumSelected(albums);
        }
    }

    @Override
    protected View onCreateDialogView(Context context) {
        // The list, progress and empty views are kept in fields so onDialogShow and setItems can
        // switch between them.
        View root = getLayoutInflater().inflate(R.layout.gallery_album_selection_dialog, null);
        lvAlbums = (ListView) root.findViewById(android.R.id.list);
        lvAlbums.setOnItemClickListener(itemClicked);
        progressView = root.findViewById(android.R.id.progress);
        emptyView = root.findViewById(android.R.id.empty);
        closeButton = (Button) root.findViewById(R.id.close);
        return root;
    }

    /**
     * getButton can return null for a button that was never set, which counts as not visible.
     */
    boolean isButtonVisible(int whichButton) {
        Button btn = getButton(whichButton);
        return btn != null && btn.getVisibility() == View.VISIBLE;
    }

    boolean isAnyButtonVisible() {
        return isButtonVisible(DialogInterface.BUTTON_POSITIVE) || isButtonVisible(DialogInterface.BUTTON_NEGATIVE)
                || isButtonVisible(DialogInterface.BUTTON_NEUTRAL);
    }

    /**
     * The positive button is only created here; invalidatePositiveButton later shows it in
     * multi-select mode and hides it otherwise.
     */
    @Override
    protected void onInitDialog() {
        if (multiSelectAllowed) {
            setButton(DialogInterface.BUTTON_POSITIVE, android.R.string.ok);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button in multi-select mode with at least one check reports a
        // selection; the set is built from the adapter's checked positions, so repeated paths
        // collapse.
        if (multiSelectAllowed && isMultiSelectMode && which == DialogInterface.BUTTON_POSITIVE && adapter != null && adapter.isAnyChecked()) {
            Set<String> values = new HashSet<String>();
            for (int pos : adapter.checkedItems) {
                values.add(adapter.getItem(pos).dir.getAbsolutePath());
            }
            onAlbumSelected(values);
        }
        // Runs for every button, so the base dialog handling follows the selection report.
        super.onClick(dialog, which);
    }

    private void injectButton() {
        try {
            View v = lvAlbums.getRootView();
            // Checked by id so that showing the dialog again does not add a second toggle to the
            // same window.
            if (v.findViewById(R.id.action_button) == null) {
                // The toggle goes into the parent of the window's title icon, expected to be a
                // LinearLayout row; a missing icon or another parent type throws and lands in the
                // catch.
                View ic = v.findViewById(android.R.id.icon);
                LinearLayout p = (LinearLayout) ic.getParent();
                // let the last child share the row with the new button
                View lastChild = p.getChildAt(p.getChildCount() - 1);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lastChild.getLayoutParams();
                // A match-parent last child would leave no room, so it gets width 0 and weight 1
                // to take only the space the button leaves.
                if (lp.width == LPH.MP) {
                    lp.width = 0;
                    lp.weight = 1;
                    lastChild.setLayoutParams(lp);
                }
                // create a button
                ImageView iv = new ImageView(v.getContext());
                iv.setId(R.id.action_button);
                iv.setImageResource(R.drawable.ic_menu_selectall_holo_dark);
                iv.setClickable(true);
                iv.setFocusable(true);
                iv.setBackgroundResource(StyledUtils.getBackgroundSelectorResId(v.getContext()));
                int minSize = StyledUtils.fromDp(40);
                iv.setMinimumWidth(minSize);
                iv.setMinimumHeight(minSize);
                iv.setScaleType(ImageView.ScaleType.CENTER);
                iv.setVisibility(multiSelectAllowed ? View.VISIBLE : View.GONE);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips between tapping to pick one album and checking several.
                        setMultiSelectMode(!isMultiSelectMode);
                    }
                });
                p.addView(iv, LPH.frameWC().setGravity(Gravity.CENTER_VERTICAL).get());
            }
        } catch (Exception ex) {
            L.w("injectButton failed", ex);
            // Without the toggle the user could not switch modes, so the dialog falls back to
            // single selection.
            setMultiSelectMode(false);
        }
    }

    /**
     * Keeps the dialog flag, the positive button and the adapter's checkbox display in step; the
     * adapter is absent until the first scan finishes.
     */
    private void setMultiSelectMode(boolean enabled) {
        isMultiSelectMode = enabled;
        invalidatePositiveButton();
        if (adapter != null) {
            adapter.setMultiSelectMode(isMultiSelectMode);
        }
    }

    private void setItems(AlbumInfo[] items) {
        // A new adapter per result set; its checked list is seeded from AlbumInfo.checked, which
        // the scan set from values.
        adapter = new MyAdapter(items, multiSelectAllowed && isMultiSelectMode);
        // With no albums the list stays invisible and the adapter is not attached; the close
        // button is offered only when no dialog button is visible, so the user still has a way
        // out.
        if (items == null || items.length == 0) {
            emptyView.setVisibility(View.VISIBLE);
            closeButton.setVisibility(isAnyButtonVisible() ? View.GONE : View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            lvAlbums.setAdapter(adapter);
            lvAlbums.setVisibility(View.VISIBLE);
        }
        // Called after the adapter is replaced, so the enabled state reflects the new checked
        // items.
        invalidatePositiveButton();
        progressView.setVisibility(View.GONE);
    }

    private void onDialogShow() {
        if (multiSelectAllowed) {
            injectButton();
            // Multi-select starts on when more than one album is preselected, e.g. two saved
            // paths; with one or none the dialog opens in single mode.
            isMultiSelectMode = values != null && values.size() > 1;
            setMultiSelectMode(isMultiSelectMode);
        }
        lvAlbums.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.VISIBLE);
        // Invalidates any scan still running from an earlier show before the new one is submitted.
        mScanGeneration++;
        ExExecutor.submitCached(updateAlbumsTask);
    }

    private void invalidatePositiveButton() {
        boolean anyChecked = adapter != null && adapter.isAnyChecked();
        Button btn = getButton(DialogInterface.BUTTON_POSITIVE);
        // Shown only in multi-select mode and enabled only when at least one album is checked.
        btn.setVisibility(isMultiSelectMode ? View.VISIBLE : View.GONE);
        btn.setEnabled(anyChecked);
    }

    @Override
    public void show() {
        // Cleared before super.show so the scan started from onShow is not stopped by the flag a
        // previous dismiss left set.
        mCancelTask = false;
        super.show();
    }

    public void setOnDialogVisibilityChangedListener(OnDialogVisibleChangedListener listener) {
        mVisibilityListener = listener;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if (mVisibilityListener != null)
            mVisibilityListener.OnDialogVisibleChanged(null, true);
        onDialogShow();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Stops a running scan at its next row; a stopped scan does not publish to the preview
        // cache.
        mCancelTask = true;
        if (mVisibilityListener != null)
            mVisibilityListener.OnDialogVisibleChanged(null, false);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mCancelTask = true;
        if (mVisibilityListener != null)
            mVisibilityListener.OnDialogVisibleChanged(null, false);
    }

    private ExRunnable updateAlbumsTask = new ExRunnable() {
        @Override
        public void run() {
            // Read once at the start; each later comparison with mScanGeneration detects a newer
            // show.
            final int generation = mScanGeneration;
            ContentResolver cr = getContext().getContentResolver();
            String[] projection = new String[] {
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_MODIFIED
            };
            // Rows of 10 bytes or less are excluded. Sorting by bucket name, then bucket id, then
            // newest first places all rows of one album together with its newest image first,
            // which the grouping loop below relies on.
            Cursor cur = cr.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, "_size>10", null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + ", " + MediaStore.Images.Media.BUCKET_ID + ", " + MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            ArrayList<AlbumInfo> albums = new ArrayList<AlbumInfo>();
            String prevKey = null, key;
            AlbumInfo lastAlbum = null;
            // Storage roots and their names let album paths be shown relative to a named storage
            // instead of as raw absolute paths.
            EnvUtils.ExternalStorage[] extStorages = EnvUtils.getExternalStoragesWithNames("external");
            String[] extPrefixes = new String[extStorages.length];
            for (int i = 0; i < extPrefixes.length; i++) {
                extPrefixes[i] = extStorages[i].dir.getAbsolutePath();
            }
            if (cur != null) {
                try {
                if (cur.moveToFirst()) {
                    int bucketIndex = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                    int bucketNameIndex = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    int dataIndex = cur.getColumnIndex(MediaStore.Images.Media.DATA);
                    do {

                        if (mCancelTask || generation != mScanGeneration)
                            break;
                        File f;
                        String filePath = cur.getString(dataIndex);
                        // The key combines bucket id with the upper-cased name, e.g. id 42 and
                        // name Camera give 42-CAMERA; a null name becomes NULL through
                        // String.valueOf.
                        key = cur.getString(bucketIndex) + "-" + String.valueOf(cur.getString(bucketNameIndex)).toUpperCase();
                        // A row with the same key as the previous album only raises its count, so
                        // an album's preview is the file of its first accepted row, the newest by
                        // DATE_MODIFIED.
                        if (key.equals(prevKey)) {
                            lastAlbum.count++;
                        } else {
                            f = new File(filePath);
                            // Rows whose file is missing on disk are skipped without setting
                            // prevKey, so the next row of the same bucket is tried as the album's
                            // first.
                            if (f.isFile()) {
                                File dir = f.getParentFile();
                                String displayPath = dir.getAbsolutePath();
                                for (int i = 0; i < extPrefixes.length; i++) {
                                    String prefix = extPrefixes[i];
                                    // The first matching storage prefix is replaced by its name:
                                    // with a root /mnt/x named N, /mnt/x/Pics is shown as N/Pics.
                                    if (displayPath.startsWith(prefix)) {
                                        displayPath = extStorages[i].name + displayPath.substring(prefix.length());
                                        break;
                                    }
                                }

                                lastAlbum = new AlbumInfo(dir, displayPath);
                                lastAlbum.updatePreview(f);
                                // Checked state comes from comparing the directory's absolute path
                                // with the preselected values.
                                lastAlbum.checked = (values != null && values.contains(dir.getAbsolutePath()));
                                albums.add(lastAlbum);
                                prevKey = key;
                            }
                        }
                    } while (cur.moveToNext());
                }
                } finally {
                // Closed in finally so an exception while reading rows does not leak the cursor.
                cur.close();
                }
            }
            // A cancelled or superseded scan yields null instead of a partial list.
            final AlbumInfo[] infos = (mCancelTask || generation != mScanGeneration) ? null : albums.toArray(new AlbumInfo[albums.size()]);
            if (infos != null) {
                HashMap<String, String> previewMap = new HashMap<String, String>(infos.length);
                for (AlbumInfo ai : albums) {
                    previewMap.put(ai.dir.getAbsolutePath(), ai.previewItem);
                }
                // Only a complete scan replaces the shared directory-to-preview map.
                GalleryAlbumsPreviewCache.get().setPreview(previewMap);
            }
            onUiThread(new Runnable() {
                @Override
                public void run() {
                    // Re-checked on the UI thread, as another show may have started while this
                    // post was pending.
                    if (generation == mScanGeneration)
                        setItems(infos);
                }
            });
        }
    };

    /**
     * One album: its directory, display path, number of qualifying images seen and preview image
     * path; checked is mutable and mirrored by the adapter's checkedItems list.
     */
    private static class AlbumInfo {
        public final String title;
        public final String dirDisplayPath;
        public int count;
        public final File dir;
        public String previewItem;
        public long prevLastModified;
        public boolean checked;

        public AlbumInfo(File dir, String dirDisplayPath) {
            this.dir = dir;
            this.title = dir.getName();
            this.dirDisplayPath = dirDisplayPath != null ? dirDisplayPath : dir.getPath();
            // Starts at 1 for the row that created the album.
            this.count = 1;
        }

        public void updatePreview(File f) {
            // Keeps the most recently modified file; with a null previewItem the given file is
            // taken unconditionally.
            if (previewItem == null || prevLastModified < f.lastModified()) {
                previewItem = f.getAbsolutePath();
                prevLastModified = f.lastModified();
            }
        }
    }

    /**
     * Per-row view holder; the soft reference lets a row reuse its last thumbnail without pinning
     * it in memory, and previewRefSrc records which image path it belongs to.
     */
    private static class Holder extends ExViewHolder {

        TextView title;
        TextView summary;
        ImageView preview;
        CheckBox cb;
        View cbFrame;
        SoftReference<Bitmap> previewRef;
        String previewRefSrc;
        AlbumInfo item;

        public Holder(View root) {
            super(root);
            title = (TextView) findViewById(R.id.title);
            summary = (TextView) findViewById(R.id.summary);
            preview = (ImageView) findViewById(R.id.preview);
            cb = (CheckBox) findViewById(R.id.checkbox);
            cbFrame = findViewById(R.id.checkbox_container);
            ViewGroup.LayoutParams lp = preview.getLayoutParams();
            // Preview width is fixed to the loader's preview size.
            lp.width = ImageAsyncLoader.get().getPreviewSize();
        }

        public void setPreview(String src, Bitmap bmp) {
            // A null bitmap clears both the held reference and the image; a bitmap for a source
            // already held is not set again.
            if (bmp == null) {
                previewRef = null;
                previewRefSrc = null;
                preview.setImageBitmap(null);
            } else if (!StrUtils.equals(previewRefSrc, src)) {
                previewRef = new SoftReference<Bitmap>(bmp);
                previewRefSrc = src;
                preview.setImageBitmap(bmp);
            }
        }

        /**
         * Returns the held bitmap only when it belongs to reqSrc and has not been collected;
         * otherwise the reference is dropped so a later load can replace it.
         */
        public Bitmap getPreviewBitmap(String reqSrc) {
            Bitmap ret = null;
            if (StrUtils.equals(previewRefSrc, reqSrc) && previewRef != null) {
                ret = previewRef.get();
            }
            if (ret == null) {
                previewRefSrc = null;
                previewRef = null;
            }
            return ret;
        }

    }

    private class MyAdapter extends BaseAdapter implements ImageAsyncLoader.LoadListener {
        private final LruCache<String, Bitmap> previewCache;
        /**
         * Latest image path requested by each holder; weak keys let discarded rows be collected,
         * and the value lets onImageLoaded ignore loads for paths a recycled row no longer shows.
         */
        private final WeakHashMap<Holder, String> requests;
        private final AlbumInfo[] items;
        /**
         * Positions of checked items, kept in step with AlbumInfo.checked by toggleChecked.
         */
        private final ArrayList<Integer> checkedItems;
        private boolean multiSelectMode;

        public MyAdapter(AlbumInfo[] items, boolean multiSelectMode) {
            // Null results become an empty array so getCount and the checked scan need no null
            // checks.
            if (items == null)
                items = new AlbumInfo[0];
            this.items = items;
            this.multiSelectMode = multiSelectMode;
            this.checkedItems = new ArrayList<Integer>();
            for (int i = 0; i < items.length; i++) {
                if (items[i].checked) {
                    checkedItems.add(i);
                }
            }
            this.previewCache = new LruCache<String, Bitmap>(PREVIEW_CACHE_SIZE) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value == null ? 0 : value.getRowBytes() * value.getHeight();
                }
            };
            this.requests = new WeakHashMap<Holder, String>();
        }

        public void setMultiSelectMode(boolean multiSelectMode) {
            if (multiSelectMode != this.multiSelectMode) {
                this.multiSelectMode = multiSelectMode;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public AlbumInfo getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the AlbumInfo object's hash, not its position.
            return items[position].hashCode();
        }

        /**
         * Looks first in the holder's soft reference, then in the LRU cache; on a miss it starts
         * an async load with the holder as user data and returns null, leaving the row blank until
         * onImageLoaded.
         */
        public Bitmap getItemThumb(String item, Holder h) {
            Bitmap bmp = null;
            requests.put(h, item);
            bmp = h.getPreviewBitmap(item);
            if (bmp == null)
                bmp = previewCache.get(item);
            if (bmp == null) {
                ImageAsyncLoader.get().loadImagePreview(item, this, h);
            }
            return bmp;
        }

        @Override
        public void onImageLoaded(String uri, Bitmap bmp, Object userData) {
            // Each successful load is cached, even when the row has moved on to another image.
            if (bmp != null)
                previewCache.put(uri, bmp);
            Holder h = (Holder) userData;
            String r = requests.get(h);
            // Applied only if this holder's latest request is still the loaded path; a null bitmap
            // here clears the row's preview.
            if (StrUtils.equals(r, uri))
                h.setPreview(r, bmp);
        }

        private Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                ExFactory.removeCallback(refreshTask);
                notifyDataSetChanged();
            }
        };

        private void postDelayedRefresh() {
            ExFactory.runOnUiThreadDelayed(refreshTask, 500);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder h = (Holder) ((Holder.get(Holder.class, convertView, parent.getContext(), parent, R.layout.gallery_album_list_item)));
            AlbumInfo ai = getItem(position);
            h.item = ai;
            h.title.setText(ai.title);
            h.summary.setText(parent.getContext().getString(R.string.album_summary, ai.dirDisplayPath, ai.count));
            // May set null while the thumbnail loads; setPreview fills it in later.
            h.preview.setImageBitmap(getItemThumb(ai.previewItem, h));
            if (multiSelectMode) {
                h.cbFrame.setVisibility(View.VISIBLE);
                h.cb.setChecked(ai.checked);
            } else {
                // INVISIBLE keeps the checkbox's space, so the row layout does not shift when the
                // mode toggles.
                h.cbFrame.setVisibility(View.INVISIBLE);
            }
            return h.root;
        }

        public void toggleChecked(int position, View view) {
            AlbumInfo ai = items[position];
            ai.checked = !ai.checked;
            // The boxed cast in the removal below removes the position by value; an int argument
            // would remove by index instead.
            if (ai.checked)
                checkedItems.add(position);
            else
                checkedItems.remove((Integer) position);
            // Updates the tapped row's checkbox directly; if the view has no checkable box, the
            // whole list is redrawn instead.
            View v = view.findViewById(R.id.checkbox);
            if (v != null && v instanceof Checkable) {
                ((Checkable) v).setChecked(ai.checked);
            } else {
                notifyDataSetChanged();
            }
        }

        public boolean isAnyChecked() {
            return !checkedItems.isEmpty();
        }

    }

    /**
     * Receives absolute directory paths; a single-tap choice arrives as a one-element set.
     */
    public interface AlbumSelectedListener {
        public void onAlbumSelected(Set<String> strings);
    }
}
