/*
 * Implements a settings preference that stores an image location as a string and shows a thumbnail
 * of it in the row's widget area. A click either opens a chooser dialog or goes straight to the
 * system pick intent. The chooser can offer embedded images, the current static wallpaper, a
 * folder entry and recently picked items. The picked URI is resolved, added to the recent list,
 * optionally sent to a crop activity, and then passed through the change listener and persisted.
 * Activity results come back on request codes reserved when the preference is attached to its
 * manager, so attachment must happen before any click. The preview loads asynchronously and is
 * cached in widgetImage, keyed by widgetImageUri, and is released through recycle.
 */
package com.pelmetix.lib.preference;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmetix.lib.preference.widget.GalleryGridView;
import com.pelmetix.lib.utils.Attrs;
import com.pelmetix.lib.utils.ColorMatrixUtils;
import com.pelmetix.lib.utils.ImageAsyncLoader;
import com.pelmetix.lib.utils.ImageUtils;
import com.pelmetix.lib.utils.SharedPrefsArray;
import com.pelmetix.lib.utils.StyledUtils;
import com.pelmetix.lib.widget.SimplePagerAdapter;
import com.pelmetix.lib.widget.ViewPagerHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tiny.lib.log.L;
import tiny.lib.misc.ExFactory;
import tiny.lib.misc.app.ExDialogs;
import tiny.lib.misc.ui.LPH;
import tiny.lib.misc.utils.ResourceUtils;
import tiny.lib.misc.utils.StrUtils;

public class ImagePreference extends Preference implements IReloadSupport, PreferenceManager.OnActivityResultListener,
        PreferenceManager.OnActivityDestroyListener, ImageAsyncLoader.LoadListener {
    /**
     * Keys read through ResourceUtils.getCachedResString; the static block below registers a
     * fallback text for each of these six keys.
     */
    private static final String STR_OPTIMIZING_IMAGE = "optimizing_image";
    private static final String STR_GALLERY = "gallery";
    private static final String STR_SLIDE_SHOW = "slide_show";
    private static final String STR_CURRENT_WALLPAPER = "current_wallpaper";
    private static final String STR_TAB_EMBBEDED = "tab_embedded";
    private static final String STR_TAB_RECENT = "tab_recent";

    /**
     * Extras that onPrepareCropIntent puts on the intent for the registered crop activity; the
     * system crop fallback sets its own literal keys instead.
     */
    public static final String EXTRA_ASPECT_X = "aspectX";
    public static final String EXTRA_ASPECT_Y = "aspectY";
    public static final String EXTRA_SPOTLIGHT_X = "spotlightX";
    public static final String EXTRA_SPOTLIGHT_Y = "spotlightY";
    public static final String EXTRA_MAX_WIDTH = "maxWidth";
    public static final String EXTRA_CROP_SELECTOR = "cropSelector";
    public static final String EXTRA_FILENAME = "filename";

    /**
     * Attribute names read in init from the library's XML namespace. Aspect, spotlight, max width,
     * file name and crop selector configure cropping and re-encoding, while the last two enable
     * extra gallery entries.
     */
    private static final String ATTR_ASPECT_X = "aspectX";
    private static final String ATTR_ASPECT_Y = "aspectY";
    private static final String ATTR_SPOTLIGHT_X = "spotlightX";
    private static final String ATTR_SPOTLIGHT_Y = "spotlightY";
    private static final String ATTR_MAX_WIDTH = "maxWidth";
    private static final String ATTR_CROP_SELECTOR = "cropSelector";
    private static final String ATTR_FILENAME = "filename";
    private static final String ATTR_ADD_WALLPAPER = "addWallpaper";
    private static final String ATTR_ADD_FOLDER = "addFolder";
    /**
     * Decoded preview bitmap and the value it was loaded for. invalidatePreviewWidget compares
     * widgetImageUri with mValue to skip reloading, and recycle resets both.
     */
    private Bitmap widgetImage;
    private String widgetImageUri;

    /**
     * Chooser dialog with up to two grids. One holds the embedded images plus the optional folder
     * and wallpaper entries, the other holds the recent items. The positive button falls back to
     * the system gallery pick.
     */
    private class GalleryDialog extends ExDialogs.ExAlertDialog implements GalleryGridView.OnItemSelectedListener {
        private GalleryGridView ggv;
        private GalleryGridView ggvRecent;

        public GalleryDialog(Context context) {
            super(context);
        }

        @Override
        protected void onInitDialog() {
            setTitle(ImagePreference.this.getTitle());
            setButton(DialogInterface.BUTTON_POSITIVE, ResourceUtils.getCachedResString(STR_GALLERY));
            setButton(DialogInterface.BUTTON_NEGATIVE, android.R.string.cancel);
        }

        private boolean isShowGgvTab() {
            // && binds tighter than ||, so the embedded tab shows when there is at least one
            // embedded image, when the wallpaper entry is requested by attribute, or when a folder
            // resource is set.
            return mImages != null && mImages.length > 0 || mAddWallpaperImage || mAddFolderResId != 0;
        }

        private boolean isShowRecentTab() {
            return mRecentItems != null && mRecentItems.getItems().size() > 0;
        }

        private void createGgv(Context context) {
            ggv = new GalleryGridView(context);
            ggv.setOnItemSelectedListener(this);
            // These padding values are raw pixels, not dp.
            ggv.setPadding(8, 8, 8, 8);
            updateGgv();
        }

        private void createRecent(Context context) {
            ggvRecent = new GalleryGridView(context);
            ggvRecent.setOnItemSelectedListener(this);
            ggvRecent.setPadding(8, 8, 8, 8);
            updateRecent();
        }

        @Override
        protected View onCreateDialogView(Context context) {
            // With both kinds of content, a 30dp header strip sits above a pager holding the two
            // grids. With only one kind, that grid itself becomes the dialog view; the recent grid
            // is used whenever the embedded tab would not show.
            if (isShowGgvTab() && isShowRecentTab()) {
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LPH.FP,
                        StyledUtils.fromDp(30)
                );

                ViewPagerHeader vph = new ViewPagerHeader(context, null);
                layout.addView(vph, lp);

                ViewPager vp = new DialogViewPager(context);
                // Copies the header's full width and switches the height to wrap content for the
                // pager.
                lp = new LinearLayout.LayoutParams(lp);
                lp.height = LPH.WC;
                layout.addView(vp, lp);

                createGgv(context);
                createRecent(context);

                SimplePagerAdapter adapter = new SimplePagerAdapter(vp, vph, true);
                adapter.addPage(ggv, ResourceUtils.getCachedResString(STR_TAB_EMBBEDED));
                adapter.addPage(ggvRecent, ResourceUtils.getCachedResString(STR_TAB_RECENT));
                vp.setAdapter(adapter);

                return layout;
            } else {
                if (isShowGgvTab()) {
                    createGgv(context);
                    return ggv;
                } else {
                    createRecent(context);
                    return ggvRecent;
                }
            }
        }

        /**
         * Builds the leading special entries in order: the folder entry first, tagged with the
         * DIR_CHOOSER sentinel so onItemSelected can tell it apart, then the current wallpaper. An
         * empty list is passed as null rather than as an empty array.
         */
        public void updateGgv() {
            if (ggv != null) {
                ArrayList<GalleryGridView.DrawableInfo> addList = new ArrayList<>();
                if (mAddFolderResId != 0) {
                    String title = ResourceUtils.getCachedResString(STR_SLIDE_SHOW);
                    GalleryGridView.DrawableInfo di = new GalleryGridView.DrawableInfo(
                            getAddFolderDrawable(),
                            title
                    );
                    di.data = DIR_CHOOSER;
                    addList.add(di);
                }
                if (mWallpaperImage != null) {
                    String title = ResourceUtils.getCachedResString(STR_CURRENT_WALLPAPER);
                    GalleryGridView.DrawableInfo di = new GalleryGridView.DrawableInfo(
                            mWallpaperImage,
                            title
                    );
                    addList.add(di);
                }

                GalleryGridView.DrawableInfo[] infos = addList.size() == 0 ? null :
                        addList.toArray(new GalleryGridView.DrawableInfo[addList.size()]);

                ggv.setImages(infos, mImages);
            }
        }

        public void updateRecent() {
            if (ggvRecent != null && mRecentItems != null) {
                List<String> items = mRecentItems.getItems();
                // The recent grid gets no special entries, only the stored URI strings.
                ggvRecent.setImages(null, items.toArray(new String[items.size()]));
            }
        }

        /**
         * Clears both grids once the dialog goes away; onDismiss and onCancel both call it.
         */
        public void recycle() {
            if (ggv != null) {
                ggv.clear();
            }
            if (ggvRecent != null) {
                ggvRecent.clear();
            }
        }

        /**
         * True when the grids already created match the tabs that would show now. For example, a
         * dialog built with only the embedded grid reports false once a recent item exists.
         */
        public boolean isLayoutActual() {
            boolean ggv = isShowGgvTab();
            boolean recent = isShowRecentTab();

            boolean ggvCreated = this.ggv != null;
            boolean recentCreated = ggvRecent != null;

            return ggv == ggvCreated && recent == recentCreated;
        }

        @Override
        public void onItemSelected(int idx, String uri, GalleryGridView.DrawableInfo di) {
            if (di != null) {
                // A reference comparison suffices because DIR_CHOOSER is a single private object.
                if (di.data == DIR_CHOOSER) {
                    showDirChooser(di);
                } else {
                    ExDialogs.wrapWithProgress(
                            null,
                            GalleryGridView.getFetchingImageString(),
                            true,
                            new SaveDrawableTask(di),
                            0,
                            false
                    );
                }
            } else if (!StrUtils.isNullOrEmpty(uri)) {
                // An intent with no action and the URI as data, which is the shape handleImagePick
                // reads through getData.
                handleImagePick(new Intent(null, Uri.parse(uri)));
            } else return;

            dismiss();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            super.onClick(dialog, which);
            // Only the positive button, labelled with the gallery text, launches the system picker
            // after the base handling.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                pickImageFromGallery();
            }
        }

        @Override
        public void onShow(DialogInterface dialog) {
            // Reports visibility to the helper; both dismiss and cancel report the dialog as
            // hidden and clear the grids.
            prefHelper.onDialogVisibilityChanged(ImagePreference.this, true);
            super.onShow(dialog);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            prefHelper.onDialogVisibilityChanged(ImagePreference.this, false);
            recycle();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            prefHelper.onDialogVisibilityChanged(ImagePreference.this, false);
            recycle();
        }

        /**
         * Renders the chosen drawable into a JPEG in the cache directory so it can take the same
         * URI-based pick path as gallery images.
         */
        private class SaveDrawableTask extends ExDialogs.ProgressRunnable {
            private GalleryGridView.DrawableInfo di;
            private String imagePath;

            public SaveDrawableTask(GalleryGridView.DrawableInfo di) {
                super();

                this.di = di;
            }

            @Override
            public void run(ExDialogs.IProgressWrapper w) throws Exception {
                // Fixed name, so each use overwrites the previous temporary copy.
                File tmpFile = new File(GalleryDialog.this.getContext().getCacheDir(), "iptds.jpg");
                Bitmap bmp = null;
                boolean stored = false;
                try {
                    Drawable dw = di.drawable;
                    // The size comes from the drawable's intrinsic size. A drawable reporting zero
                    // or -1 makes createBitmap throw; that is caught and logged, and imagePath
                    // stays unset.
                    Rect r = new Rect(0, 0, dw.getIntrinsicWidth(), dw.getIntrinsicHeight());
                    bmp = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
                    Canvas canv = new Canvas();
                    canv.setBitmap(bmp);
                    dw.setBounds(r);
                    dw.draw(canv);

                    FileOutputStream os = new FileOutputStream(tmpFile);
                    // JPEG at quality 95 of 100.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 95, os);
                    os.close();
                    stored = true;

                    bmp.recycle();
                    bmp = null;
                } catch (Throwable ex) {
                    L.e("Saving picked drawable failed", ex);
                }

                // A live bitmap remains here only when an exception interrupted the try block
                // before the bitmap was released.
                if (bmp != null) try {
                    bmp.recycle();
                } catch (Exception ignored) {
                }
                di = null;
                if (stored) {
                    imagePath = "file://" + tmpFile.getAbsolutePath();
                }
            }

            @Override
            public void onDone(ExDialogs.IProgressWrapper w) {
                super.onDone(w);
                // Only a stored file proceeds; otherwise nothing further happens, and
                // onItemSelected has already dismissed the dialog.
                if (!StrUtils.isNullOrEmpty(imagePath)) {
                    handleImagePick(new Intent(null, Uri.parse(imagePath)));
                }
            }
        }
    }

    /**
     * Sentinel put into DrawableInfo.data to mark the folder entry; compared by identity.
     */
    private static final Object DIR_CHOOSER = new Object();

    static {
        ResourceUtils.putDefaultStringValue(STR_OPTIMIZING_IMAGE, "Optimizing image…");
        ResourceUtils.putDefaultStringValue(STR_GALLERY, "Gallery");
        ResourceUtils.putDefaultStringValue(STR_SLIDE_SHOW, "Slideshow");
        ResourceUtils.putDefaultStringValue(STR_CURRENT_WALLPAPER, "Current");
        ResourceUtils.putDefaultStringValue(STR_TAB_EMBBEDED, "Embedded");
        ResourceUtils.putDefaultStringValue(STR_TAB_RECENT, "Recent");
    }

    /**
     * An implementation registered with ExFactory supplies the crop activity class. When one
     * exists, init stores it, and cropping then goes to that activity instead of the system crop
     * action.
     */
    public interface ICropActivityImplementation {
        public Class<?> getCropActivityClass();
    }

    /**
     * Filter applied to the preview while the preference is disabled; built in init and
     * replaceable through setDisableColorFilter.
     */
    private ColorFilter disableColorFilter;

    protected PrefManagerHelper prefHelper;

    /**
     * -1 means not yet assigned. onAttachedToHierarchy takes codes from the helper only while they
     * are still -1, so reattaching keeps the same codes.
     */
    private int mRequestCodePickImage = -1;
    private int mRequestCodeCropImage = -1;

    private String mValue;
    /**
     * True when a positive aspect pair or the crop selector is configured; handleImagePick then
     * routes the picked URI through a crop intent.
     */
    private boolean needCropping = false;
    private int mAspectX;
    private int mAspectY;
    private float mSpotlightX;
    private float mSpotlightY;
    private int mMaxWidth;
    private boolean mCropSelector;
    private String[] mImages;
    private String mCacheFileName;
    private boolean mAddWallpaperImage;
    private int mAddFolderResId;
    private Drawable mAddFolderDrawable, mWallpaperImage;

    /**
     * URI of the latest preview request. onImageLoaded drops results for any other URI, so a slow
     * earlier load cannot replace a newer one.
     */
    private String mRequestedImageUri;
    /**
     * Row view that onCreateView reuses while it has no parent.
     */
    private View cachedView;
    private ImageView wlPreview;
    private ProgressBar wlProgress;
    private TextView wlTitle;
    private TextView mRootSummary;
    /**
     * Kept so the error style survives rebinding; onBindView reapplies it.
     */
    private boolean mErrorExist;
    private Class<?> myCropActivity;
    /**
     * Recent picks stored under this preference's own key; created lazily in onClick.
     */
    private SharedPrefsArray mRecentItems;

    protected CharSequence getErrorText(CharSequence txt) {
        // Colors the whole text with a single span. setErrorMode undoes it by setting a plain
        // String copy, which carries no spans.
        SpannableString ss = new SpannableString(txt);
        ss.setSpan(
                new ForegroundColorSpan(0xffa60000), 0, ss.length(), 0
        );

        return ss;
    }

    /**
     * Only restyles the summary text currently bound; the flag itself is what later binds use.
     */
    protected void setErrorMode(boolean bError) {
        mErrorExist = bError;

        if (bError) {
            if (mRootSummary != null) {
                mRootSummary.setText(getErrorText(mRootSummary.getText()));
            }
        } else {
            if (mRootSummary != null) {
                mRootSummary.setText(mRootSummary.getText().toString());
            }
        }
    }

    public ImagePreference(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ImagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ImagePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Reads configuration from XML attributes when given and builds the disabled-state filter.
     * Instances constructed from code keep every setting at its default until the setters run.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        if (ExFactory.containsImplClass(ICropActivityImplementation.class) ||
                ExFactory.containsImplObject(ICropActivityImplementation.class)
                ) {
            // Either a registered class or a registered object leads to fetching the
            // implementation object, whose crop activity class is stored.
            myCropActivity = ExFactory.getImplObject(ICropActivityImplementation.class).getCropActivityClass();
        }

        if (attrs != null) {
            Attrs.IAttrs att = Attrs.get(context, attrs, "http://schemas.android.com/apk/lib/com.pelmetix.lib");
            mAspectX = att.getInt(ATTR_ASPECT_X, 0);
            mAspectY = att.getInt(ATTR_ASPECT_Y, 0);
            mMaxWidth = att.getInt(ATTR_MAX_WIDTH, 0);
            mCacheFileName = att.getString(ATTR_FILENAME);
            mSpotlightX = att.getFloat(ATTR_SPOTLIGHT_X, 0);
            mSpotlightY = att.getFloat(ATTR_SPOTLIGHT_Y, 0);
            mCropSelector = att.getBoolean(ATTR_CROP_SELECTOR, false);
            mAddWallpaperImage = att.getBoolean(ATTR_ADD_WALLPAPER, false);
            mAddFolderResId = att.getResource(ATTR_ADD_FOLDER, 0);

            // For example, aspect 16 and 9 enables cropping, while 16 and 0 does not unless the
            // crop selector is set.
            needCropping = (mAspectX > 0 && mAspectY > 0) || mCropSelector;
        }

        // Disabled look: saturation drops to 0.2, then the alpha matrix is concatenated after it
        // to halve opacity.
        ColorMatrix cm = new ColorMatrix(), cmAlpha = new ColorMatrix();
        ColorMatrixUtils.setAlpha(cmAlpha, 0.5f);
        cm.setSaturation(0.2f);
        cm.postConcat(cmAlpha);
        this.disableColorFilter = new ColorMatrixColorFilter(cm);
    }

    /**
     * The new aspect takes effect on the next crop intent.
     */
    public void setAspect(int aspectX, int aspectY) {
        mAspectX = aspectX;
        mAspectY = aspectY;
        // Recomputed from the aspect values and the crop selector request.
        needCropping = (mAspectX > 0 && mAspectY > 0) || mCropSelector;
    }

    public void setSpotlight(float x, float y) {
        mSpotlightX = x;
        mSpotlightY = y;
    }

    /**
     * Zero or negative disables scaling in doImageTransform and omits the maxWidth extra.
     */
    public void setMaxWidth(int width) {
        mMaxWidth = width;
    }

    /**
     * Read when the next chooser dialog is built.
     */
    public void setImages(String[] images) {
        mImages = images;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);

        // The helper supplies the host activity and routes activity results and destroy events to
        // this preference.
        prefHelper = new PrefManagerHelper(preferenceManager);
        if (mRequestCodePickImage == -1) {
            mRequestCodePickImage = prefHelper.getNextRequestCode();
        }
        if (mRequestCodeCropImage == -1) {
            mRequestCodeCropImage = prefHelper.getNextRequestCode();
        }
        prefHelper.registerOnActivityDestroyListener(this);
        prefHelper.registerOnActivityResultListener(this);
    }

    /**
     * Detaches the bitmap from the ImageView before recycling it, so the view is not left holding
     * a recycled bitmap. Clearing widgetImageUri forces the next invalidatePreviewWidget to
     * reload.
     */
    private void recycle() {
        synchronized (this) {
            if (widgetImage != null) {
                setWidgetPreviewBitmap(null, null);
                if (!widgetImage.isRecycled()) {
                    widgetImage.recycle();
                }
            }
            widgetImage = null;
            widgetImageUri = null;
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            mValue = getPersistedString((String) defaultValue);
        } else {
            mValue = (String) defaultValue;
        }
    }

    /**
     * A null or empty title hides the caption entirely.
     */
    private void setWidgetTitle(String title) {
        if (wlTitle != null) {
            if (StrUtils.isNotNullOrEmpty(title)) {
                wlTitle.setText(title);
                wlTitle.setVisibility(View.VISIBLE);
            } else {
                wlTitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The enabled or disabled tint is refreshed only when a non-null bitmap is set, so an enable
     * change shows only after another call.
     */
    private void setWidgetPreviewBitmap(Bitmap bmp, String title) {
        if (wlPreview != null) {
            wlPreview.setImageBitmap(bmp);
            if (bmp != null) {
                if (isEnabled()) {
                    wlPreview.clearColorFilter();
                } else {
                    wlPreview.setColorFilter(disableColorFilter);
                }
            }
        }
        setWidgetTitle(title);
    }

    /**
     * Resource variant used for the folder icon; a zero id clears the image.
     */
    private void setWidgetPreviewResId(int resId, String title) {
        if (wlPreview != null) {
            wlPreview.setImageResource(resId);
            if (resId != 0) {
                if (isEnabled()) {
                    wlPreview.clearColorFilter();
                } else {
                    wlPreview.setColorFilter(disableColorFilter);
                }
            }
        }
        setWidgetTitle(title);
    }

    private void setWidgetProgressVisible(boolean visible) {
        if (wlProgress != null) {
            wlProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Ignores a missing or empty persisted value. With recreateWidget false an equal value does
     * nothing. With true, the cached URI is cleared, so notifyChanged reloads the preview even for
     * the same value.
     */
    public void reloadPersistentValue(boolean recreateWidget) {
        String newValue = getPersistedString(null);
        if (!StrUtils.isNullOrEmpty(newValue) && (recreateWidget || !StrUtils.equals(newValue, mValue))) {
            if (recreateWidget) {
                widgetImageUri = null;
                setWidgetPreviewBitmap(null, null);
            }
            mValue = newValue;
            notifyChanged();
        }
    }

    protected boolean isDir(String value) {
        if (value != null) {
            if (value.startsWith("assets://")) {
                int dotIndex = value.lastIndexOf('.'),
                        slashIndex = value.lastIndexOf('/'),
                        backslashIndex = value.lastIndexOf('\\'),
                        lastIndex = Math.max(slashIndex, backslashIndex);
                return lastIndex > dotIndex;
            } else if (value.startsWith("pack://")) {
                return false;
            } else {
                String s = value;
                if (s.startsWith("file://")) {
                    s = s.substring("file://".length());
                }
                return !new File(s).isFile();
            }
        }
        return false;
    }

    public boolean isValueIsDirecorty() {
        return isDir(mValue);
    }

    /**
     * Hook for subclasses giving the image to preview for a folder value; null here, so folders
     * show only the folder icon.
     */
    protected String getValueSrcImage(String item) {
        return null;
    }

    /**
     * Hook for a caption under the preview; null here, which hides the caption.
     */
    protected String getValueTitle(String item) {
        return null;
    }

    @Override
    public void onImageLoaded(String uri, Bitmap bmp, Object riddle) {
        if (wlPreview != null && StrUtils.equals(uri, mRequestedImageUri)) {
            recycle();
            widgetImageUri = mValue;
            widgetImage = bmp;
            setWidgetPreviewBitmap(widgetImage, getValueTitle(mValue));
            setWidgetProgressVisible(false);
        }
    }

    /**
     * When the value differs from what the cached bitmap belongs to, this clears the preview,
     * shows progress and starts a load. A folder value instead shows the folder icon at once and
     * loads the subclass's source image, or marks itself current when there is none. An unchanged
     * value just redraws the cached bitmap or the folder icon.
     */
    protected void invalidatePreviewWidget() {
        if (!StrUtils.equals(mValue, widgetImageUri)) {
            setWidgetPreviewBitmap(null, null);
            setWidgetProgressVisible(true);

            // Runs after the view is cleared; it also resets widgetImageUri to null.
            recycle();

            String srcImage;
            if (mAddFolderResId != 0 && isDir(mValue)) {
                setWidgetPreviewResId(mAddFolderResId, null);
                setWidgetProgressVisible(false);

                srcImage = getValueSrcImage(mValue);
                if (srcImage != null) {
                    mRequestedImageUri = srcImage;
                    ImageAsyncLoader.get().loadImagePreview(srcImage, this, null);
                } else {
                    // Nothing to load, so the icon is final and the next call takes the unchanged
                    // branch.
                    widgetImageUri = mValue;
                }
            } else {
                mRequestedImageUri = mValue;
                ImageAsyncLoader.get().loadImagePreview(mValue, this, null);
            }
        } else {
            // A folder whose source image loaded shows that bitmap; only without one does it fall
            // back to the icon.
            if (mAddFolderResId != 0 && isDir(mValue) && widgetImage == null) {
                setWidgetPreviewResId(mAddFolderResId, null);
            } else {
                setWidgetPreviewBitmap(widgetImage, getValueTitle(mValue));
            }
            setWidgetProgressVisible(false);
        }
    }

    /**
     * Redrawing applies the new filter because both branches of invalidatePreviewWidget set the
     * image again.
     */
    public void setDisableColorFilter(ColorFilter cf) {
        this.disableColorFilter = cf;
        invalidatePreviewWidget();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Finds views by the ids that onCreateView assigned; summary is the standard preference
        // summary.
        wlPreview = (ImageView) view.findViewById(android.R.id.icon1);
        wlProgress = (ProgressBar) view.findViewById(android.R.id.progress);
        wlTitle = (TextView) view.findViewById(android.R.id.text1);
        mRootSummary = (TextView) view.findViewById(android.R.id.summary);

        setErrorMode(mErrorExist);

        invalidatePreviewWidget();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View v;
        // Reuses the row only while it is detached; otherwise a fresh row is built and becomes the
        // new cached one.
        if (cachedView != null && cachedView.getParent() == null) {
            v = cachedView;
        } else {
            v = super.onCreateView(parent);
            ViewGroup widgetFrame = (ViewGroup) v.findViewById(android.R.id.widget_frame);
            Context context = getContext();
            TextView tvSummary = (TextView) v.findViewById(android.R.id.summary);

            // The widget height follows the theme's list item height, and FP is used when that
            // attribute resolves to zero.
            int prefSize = (int) StyledUtils.getReferenceDimension(context, android.R.attr.listPreferredItemHeight, 0);
            if (prefSize == 0) prefSize = LPH.FP;
            LPH.LPHLinear lpl = LPH.linear(prefSize, LPH.FP).setGravity(Gravity.CENTER_VERTICAL);
            lpl.setMargins(0, 8, 0, 8);
            RelativeLayout rl = new RelativeLayout(context);
            widgetFrame.addView(rl, lpl.get());

            LinearLayout ivLl = new LinearLayout(context);
            ivLl.setOrientation(LinearLayout.VERTICAL);

            ImageView iv = new ImageView(context);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setId(android.R.id.icon1);
            // The image is 80dp wide and takes the remaining height above the caption.
            ivLl.addView(iv, LPH.linearMP().setWidth(StyledUtils.fromDp(80)).setWeight(1).get());

            TextView tv = new TextView(context);
            tv.setId(android.R.id.text1);
            tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            tv.setHorizontallyScrolling(true);
            // Selection is what lets a MARQUEE ellipsized TextView scroll.
            tv.setSelected(true);
            tv.setSingleLine();
            // The caption takes the summary's text appearance.
            StyledUtils.copyTextAppearance(tvSummary, tv);
            ivLl.addView(tv, LPH.linearWC().setGravity(Gravity.CENTER_HORIZONTAL).get());
            rl.addView(ivLl, LPH.frameFP().get());

            LPH.LPHRelative lpr = LPH.relative(LPH.WC, LPH.WC);
            lpr.addRule(RelativeLayout.CENTER_IN_PARENT);
            ProgressBar pb = new ProgressBar(context);
            pb.setIndeterminate(true);
            pb.setId(android.R.id.progress);
            // The indeterminate spinner is centered over the image, and setWidgetProgressVisible
            // toggles it.
            rl.addView(pb, lpr.get());

            widgetFrame.setVisibility(View.VISIBLE);

            cachedView = v;
        }

        return v;
    }

    /**
     * Loads lazily and caches the drawable; returns null when no folder resource is set.
     */
    private Drawable getAddFolderDrawable() {
        if (mAddFolderDrawable != null) {
            return mAddFolderDrawable;
        } else {
            if (mAddFolderResId != 0) {
                mAddFolderDrawable = getContext().getResources().getDrawable(mAddFolderResId);
            }
            return mAddFolderDrawable;
        }
    }

    /**
     * A different id drops the cached drawable so that getAddFolderDrawable reloads it; the same
     * id keeps the cache.
     */
    protected void setAddFolderResoureId(int resId) {
        if (mAddFolderResId != resId) {
            mAddFolderDrawable = null;
            mAddFolderResId = resId;
        }
    }

    protected int getAddFolderResourceId() {
        return mAddFolderResId;
    }

    /**
     * Null becomes the empty string. An equal value only refreshes the preview. A new value is
     * stored, persisted when allowed, and announced through notifyChanged. The change listener is
     * consulted by the callers handleNewValue and the transform callback, not here.
     */
    public void setValue(String value) {
        if (value == null) {
            value = "";
        }
        if (StrUtils.equals(value, mValue)) {
            invalidatePreviewWidget();
        } else {
            mValue = value;
            if (shouldPersist()) {
                persistString(mValue);
            }
            notifyChanged();
        }
    }

    public String getValue() {
        return mValue;
    }

    @Override
    protected void notifyChanged() {
        // Every change notification also refreshes the preview.
        super.notifyChanged();
        invalidatePreviewWidget();
    }

    @Override
    public void onActivityDestroy() {
        recycle();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = true;
        if (requestCode == mRequestCodePickImage) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                handleImagePick(data);
            }
        } else if (requestCode == mRequestCodeCropImage) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A crop result only needs an intent; handleImageCrop reads its action or data
                // string.
                handleImageCrop(data);
            }
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    protected void onClick() {
        mWallpaperImage = null;
        if (mAddWallpaperImage) {
            try {
                WallpaperManager wm = WallpaperManager.getInstance(getContext());
                Drawable dw = wm.getDrawable();
                if (dw != null && wm.getWallpaperInfo() == null) {
                    mWallpaperImage = dw;
                }
            } catch (Exception ex) {
                L.e("Error getting bg image", ex);
            }
        }

        if (mRecentItems == null && hasKey() && isPersistent()) {
            mRecentItems = new SharedPrefsArray(getSharedPreferences(), getKey());
            mRecentItems.setLimit(24);

            List<String> items = mRecentItems.getItems();
            List<String> items1 = new ArrayList<>(items);
            for (Iterator<String> it = items1.iterator(); it.hasNext(); ) {
                String v = it.next();
                if ((v.startsWith("/") && !new File(v).exists()) ||
                        (v.startsWith("file://") && !new File(v.substring("file://".length())).exists())) {
                    it.remove();
                    mRecentItems.remove(v);
                }
            }
        }

        // The dialog opens when there is anything to choose from; otherwise the system picker
        // opens directly.
        if ((mImages != null && mImages.length > 0) || (mRecentItems != null && mRecentItems.getItems().size() > 0)
                || mWallpaperImage != null || mAddFolderResId != 0) {
            showSelectImageDialog();
        } else {
            pickImageFromGallery();
        }
    }

    private void pickImageFromGallery() {
        Intent i = new Intent();
        onPreparePickIntent(i);
        // Uses the request code reserved at attachment; subclasses shape the intent through
        // onPreparePickIntent.
        prefHelper.getActivity().startActivityForResult(i, mRequestCodePickImage);
    }

    private void showSelectImageDialog() {
        GalleryDialog galleryDialog = new GalleryDialog(prefHelper.getActivity());
        galleryDialog.show();
    }

    /**
     * Takes the result from the action string when it is non-empty, otherwise from the data URI.
     * The local mValue shadows the field and holds this crop result. With a registered crop
     * activity the result is used directly; otherwise doImageTransform re-encodes it first.
     */
    private void handleImageCrop(final Intent data) {
        final String action = data.getAction();
        final String dataUri = data.getDataString();
        final String mValue =
                StrUtils.isNullOrEmpty(action) ?
                        dataUri :
                        action;

        if (myCropActivity != null) {
            handleNewValue(mValue);
        } else {
            String message = ResourceUtils.getCachedResString(STR_OPTIMIZING_IMAGE);
            ExDialogs.wrapWithProgress(
                    null,
                    message,
                    true,
                    new ExDialogs.ProgressRunnable() {
                        private String newData;

                        @Override
                        public void run(ExDialogs.IProgressWrapper w) throws Exception {
                            newData = doImageTransform(mValue);
                        }

                        @Override
                        public void onDone(ExDialogs.IProgressWrapper w) {
                            // The listener sees the transformed path. When that path differs from
                            // the crop result, the cached preview is released before setValue.
                            if (callChangeListener(newData)) {
                                if (!StrUtils.equals(mValue, newData)) {
                                    ImagePreference.this.recycle();
                                }
                                setValue(newData);
                            }

                            super.onDone(w);
                        }
                    },
                    200,
                    false
            );
        }
    }

    /**
     * Without a cache file name the input is returned unchanged. Otherwise the full image is
     * decoded, scaled down to mMaxWidth keeping its proportions, and written as an app-private
     * file. The source file is then deleted and the new absolute path returned; any failure
     * returns the input.
     */
    private String doImageTransform(String data) {
        if (StrUtils.isNullOrEmpty(mCacheFileName))
            return data;

        Bitmap src = null, dst = null;
        FileOutputStream os = null;
        boolean isException = false;
        try {
            src = ImageUtils.loadFullSize(data);
            int w = src.getWidth(), h = src.getHeight();
            if (mMaxWidth > 0 && w > mMaxWidth) {
                // Example: 3000x2000 with max width 1000 gives a scale of about 0.3333, so the int
                // multiplication truncates to w 1000 and h 666.
                float scale = (float) mMaxWidth / w;
                w *= scale;
                h *= scale;
            }

            dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dst);
            Paint p = new Paint();
            p.setFilterBitmap(true);
            p.setAntiAlias(false);
            canvas.drawBitmap(src, null, new Rect(0, 0, w, h), p);
            src.recycle();
            src = null;

            os = ExFactory.getContext().openFileOutput(mCacheFileName, Context.MODE_PRIVATE);
            Bitmap.CompressFormat cf = Bitmap.CompressFormat.JPEG;
            // Names ending in png get PNG and all others JPEG, both written at quality 90.
            if (mCacheFileName.endsWith("png")) {
                cf = Bitmap.CompressFormat.PNG;
            }
            // A false compress result counts as failure: finally closes the stream and deletes the
            // partial file, and the original value is kept.
            if (!dst.compress(cf, 90, os)) {
                L.e("Error saving texture %s", mCacheFileName);
                isException = true;
                return data;
            }
            os.close();
            os = null;

            dst.recycle();
            dst = null;

            String p0 = data;
            if (p0.startsWith("file://")) {
                p0 = p0.substring("file://".length());
            }
            new File(p0).delete();

            return ExFactory.getContext().getFileStreamPath(mCacheFileName).getAbsolutePath();
        } catch (Throwable ex) {
            L.e("Error transforming image", ex);
            isException = true;
        } finally {
            // Cleanup runs only on failure, since the success path has already recycled and closed
            // everything; the partial output file is deleted only if the stream was opened.
            if (isException) {
                if (src != null && !src.isRecycled()) {
                    src.recycle();
                }
                if (dst != null && !dst.isRecycled()) {
                    dst.recycle();
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception ignored) {
                    }
                    ExFactory.getContext().getFileStreamPath(mCacheFileName).delete();
                }
            }
        }

        return data;
    }

    /**
     * The change listener can veto; on acceptance the cached preview is released so the new value
     * reloads.
     */
    private void handleNewValue(String newValue) {
        if (callChangeListener(newValue)) {
            recycle();
            setValue(newValue);
        }
    }

    private void handleImagePick(final Intent data) {
        // Points ExDialogs at the host activity before the progress wrapper is used.
        ExDialogs.setActivity(prefHelper.getActivity());
        ExDialogs.wrapWithProgress(
                null,
                GalleryGridView.getLoadingString(),
                true,
                new ExDialogs.ProgressRunnable() {
                    private Uri uri;

                    @Override
                    public void run(ExDialogs.IProgressWrapper w) throws Exception {
                        uri = data != null ? data.getData() : null;
                        uri = ImageUtils.resolveContentUri(uri);
                    }

                    @Override
                    public void onDone(ExDialogs.IProgressWrapper w) {
                        if (uri != null && mRecentItems != null) {
                            String item = uri.toString();
                            // Embedded asset images are not recorded as recent picks.
                            if (!item.startsWith("assets://")) {
                                mRecentItems.insert(item);
                                mRecentItems.persist();
                            }
                        }
                        if (uri == null) {
                            L.w("ImagePreference picked null image");
                        } else if (needCropping) {
                            Intent i = new Intent();
                            // A false return, for example when no temp file can be made for the
                            // system crop, abandons the pick after an error log.
                            if (onPrepareCropIntent(i, uri)) {
                                prefHelper.getActivity().startActivityForResult(i, mRequestCodeCropImage);
                            }
                        } else {
                            handleNewValue(uri.toString());
                        }
                    }
                },
                500,
                false
        );
    }

    protected void onPreparePickIntent(Intent i) {
        // Asks for a pick of any image type; subclasses can override this.
        i.setAction(Intent.ACTION_PICK);
        i.setType("image/*");
    }

    /**
     * Builds the per-app path on external storage by hand from the package name: storage root,
     * then Android/data/, the package, and files.
     */
    private File getExternalFilesDir() {
        Context context = ExFactory.getContext();
        String packageName = context.getPackageName();
        File ext = Environment.getExternalStorageDirectory();
        return new File(ext, "Android/data/" + packageName + "/files");
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private File getTempImageFile() {
        File baseDir = getExternalFilesDir();
        if (baseDir.exists() || baseDir.mkdirs()) {
            try {
                File file = File.createTempFile("imgcrop", ".png", baseDir);
                file.delete();
                return file;
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * Hook for the folder entry; does nothing here and returns false.
     */
    protected boolean showDirChooser(GalleryGridView.DrawableInfo di) {
        return false;
    }

    /**
     * Fills the crop intent: the registered crop activity if there is one,
     * otherwise the <code>com.android.camera.action.CROP</code> action.
     * Override this method to use another crop program.
     *
     * @param i     Returns crop intent.
     * @param data  Uri of the image to crop.
     * @return Returns true if crop intent was created.
     */
    protected boolean onPrepareCropIntent(Intent i, Uri data) {
        if (myCropActivity != null) {
            // The crop activity class passes through ExFactory.getImplClass before it is set on
            // the intent.
            i.setClass(getContext(), ExFactory.getImplClass(myCropActivity));
            i.setData(data);
            // Aspect extras are sent only as a pair of positive values. Spotlight extras are sent
            // only when x exceeds 1e-5, with y sent alongside whatever its value.
            if (mAspectX > 0 && mAspectY > 0) {
                i.putExtra(EXTRA_ASPECT_X, mAspectX);
                i.putExtra(EXTRA_ASPECT_Y, mAspectY);
            }
            if (mSpotlightX > 1e-5) {
                i.putExtra(EXTRA_SPOTLIGHT_X, mSpotlightX);
                i.putExtra(EXTRA_SPOTLIGHT_Y, mSpotlightY);
            }
            if (mMaxWidth > 0) {
                i.putExtra(EXTRA_MAX_WIDTH, mMaxWidth);
            }
            // The crop selector flag is always sent; the file name extra is the absolute
            // app-private path of mCacheFileName.
            i.putExtra(EXTRA_CROP_SELECTOR, mCropSelector);
            if (!StrUtils.isNullOrEmpty(mCacheFileName)) {
                i.putExtra(EXTRA_FILENAME, getContext().getFileStreamPath(mCacheFileName).getAbsolutePath());
            }
        } else {
            // The system crop fallback writes to a temp file on external storage, and its aspect
            // extras are sent even when zero.
            final File tmpFile = getTempImageFile();
            if (tmpFile == null) {
                L.e("Can't create temp file for image crop");
                return false;
            }
            i.setAction("com.android.camera.action.CROP");
            i.setData(data);
            i.putExtra("crop", true);
            i.putExtra("aspectX", mAspectX);
            i.putExtra("aspectY", mAspectY);
            i.putExtra("scale", false);
    /*
     * if true, will not give a face detection on the cropping image.
     */
            i.putExtra("noFaceDetection", true);
            // With return-data false no bitmap comes back in the result; the output extra names
            // the temp file instead.
            i.putExtra("return-data", false);
            // the saving uri.
            i.putExtra("output", Uri.fromFile(tmpFile));
        }
        return true;
    }


    @Override
    public void reloadFromPrefs(SharedPreferences preferences) {
        setValue(preferences.getString(getKey(), null));
    }
}
