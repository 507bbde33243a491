package com.pelmetix.lib.preference.widget;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmetix.lib.utils.Crypto;
import com.pelmetix.lib.utils.DisplayUtils;
import com.pelmetix.lib.utils.ImageAsyncLoader;
import com.pelmetix.lib.utils.StyledUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import tiny.lib.log.L;
import tiny.lib.misc.ExFactory;
import tiny.lib.misc.app.ExViewHolder;
import tiny.lib.misc.ui.LPH;
import tiny.lib.misc.utils.ExExecutor;
import tiny.lib.misc.utils.ResourceUtils;
import tiny.lib.misc.utils.StrUtils;

public class GalleryGridView extends GridView implements AdapterView.OnItemClickListener {

	/**
	 * Keys looked up through ResourceUtils; the static block below registers a default value under
	 * each key before getLoadingString or getFetchingImageString can read it.
	 */
	private static final String STR_FETCHING_IMAGE = "take_current_wallpaper_progress";
	private static final String STR_LOADING = "ggv_loading";

	private OnItemSelectedListener onItemSelectedListener;
	/**
	 * Raw pixels, not dp, since it goes straight to setPadding; with a loader preview size of 100
	 * the column width becomes 116 while each cell's minimum height stays 100.
	 */
	private static final int PREVIEW_PADDING = 8;

	static {
		ResourceUtils.putDefaultStringValue(STR_LOADING, "loading" + "\u2026");
		ResourceUtils.putDefaultStringValue(STR_FETCHING_IMAGE, "Fetching image");
	}

	public static String getLoadingString() {
		return ResourceUtils.getCachedResString(STR_LOADING);
	}

	public static String getFetchingImageString() {
		return ResourceUtils.getCachedResString(STR_FETCHING_IMAGE);
	}

	/**
	 * imageUri is null for a drawable tile and dInfo is null for an image tile.
	 */
	public static interface OnItemSelectedListener {
		void onItemSelected(int index, String imageUri, DrawableInfo dInfo);
	}

	/**
	 * A fixed tile shown before all image URIs, with text drawn as a bottom label; data is never
	 * read by this view and is left to the caller.
	 */
	public static class DrawableInfo {

		public Object data;

		public final CharSequence text;
		public final Drawable drawable;

		public DrawableInfo(final Drawable drawable) {
			this(drawable, null);
		}

		/**
		 * A resource id of 0 means the tile gets no label.
		 */
		public DrawableInfo(final Drawable drawable, final int textResId) {
			this(drawable, textResId == 0 ? null : ExFactory.getString(textResId));
		}

		public DrawableInfo(final Drawable drawable, final CharSequence text) {
			this.drawable = drawable;
			this.text = text;
		}
	}

	private MyAdapter adapter;
	/**
	 * Loader preview size plus PREVIEW_PADDING on both sides; used as the column width and, minus
	 * the padding again, as the cell height.
	 */
	int minPreviewSize;

	public GalleryGridView(Context context) {
		super(context);
		init(context, null, 0);
	}

	public GalleryGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public GalleryGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	/**
	 * cacheBaseDir holds one subdirectory per app build and cacheDir is the one for the running
	 * build.
	 */
	File cacheBaseDir;
	File cacheDir;

	private static final String cacheDirPrefix = "ggv-cache";

	/**
	 * adapter is created in init, so after construction this always reaches the adapter.
	 */
	public void clear() {
		if (adapter != null) {
			adapter.clear();
		}
	}

	/**
	 * cacheDir must be set before cacheCleaner is submitted at the end, because the cleaner keeps
	 * only the directory whose name equals cacheDir's. If the package lookup throws, curBuild
	 * stays 0 and thumbnails go into a directory named "0".
	 */
	private void init(final Context context, final AttributeSet attrs, final int defStyle) {
		cacheBaseDir = new File(ExFactory.getContext().getCacheDir(), cacheDirPrefix);
		int curBuild = 0;
		try {
			final PackageInfo pi = ExFactory.getPackageManager().getPackageInfo(
					ExFactory.getPackageName(), 0);
			curBuild = pi.versionCode;
		} catch (Exception e) {
		}

		// thumbnails are cached per app build
		cacheDir = new File(cacheBaseDir, Integer.toString(curBuild));

		cacheDir.mkdirs();

		final Resources res = context.getResources();
		minPreviewSize = ImageAsyncLoader.get().getPreviewSize();
		minPreviewSize += PREVIEW_PADDING * 2;
		final int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
				res.getDisplayMetrics());
		setVerticalSpacing(spacing);
		setHorizontalSpacing(spacing);
		setColumnWidth(minPreviewSize);
		DisplayUtils.getDisplaySizeDp(null);
		// The column count is fixed when the view is built: 4 in landscape, 3 in portrait.
		setNumColumns(DisplayUtils.isLandscape() ? 4 : 3);
		adapter = new MyAdapter(context);
		setAdapter(adapter);
		setOnItemClickListener(this);
		setDrawingCacheEnabled(true);
		// Runs on a background executor so deleting old thumbnail files does not block view
		// creation.
		ExExecutor.submitCached(cacheCleaner);
	}

	// removes cache directories left by other builds
	private Runnable cacheCleaner = new Runnable() {

		@Override
		public void run() {
			if (cacheBaseDir.exists()) {
				final File[] files = cacheBaseDir.listFiles();
				if (files != null) {
					final String curBuildString = cacheDir.getName();
					for (final File f : files) {
						if (!f.isDirectory()) {
							break;
						}
						final String name = f.getName();
						if (!StrUtils.isNullOrEmpty(name) && !".".equals(name) && !"..".equals(name)
								&& !curBuildString.equals(name)) {
							deleteDir(f);
						}
					}
				}
			}
		}

		// Depth first: children are deleted before dir itself, since a directory must be empty to
		// delete. If listFiles returns null, nothing is deleted, not even dir.
		private void deleteDir(File dir) {
			final File[] files = dir.listFiles();
			if (files != null) {
				for (final File f : files) {
					final String name = f.getName();
					if (StrUtils.isNullOrEmpty(name) || ".".equals(name) || "..".equals(name)) {
						continue;
					}
					if (f.isDirectory()) {
						deleteDir(f);
					} else {
						f.delete();
					}
				}
				dir.delete();
			}
		}
	};

	/**
	 * Recycles the memory-cached bitmaps and empties the cache, so a later getView loads them
	 * again.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		adapter.recycle();
	}

	/**
	 * Positions 0 to drawablesCount-1 map to drawables and the rest to images; with 2 drawables
	 * and 3 URIs, position 3 maps to images[1].
	 */
	private class MyAdapter extends BaseAdapter implements ImageAsyncLoader.LoadListener {

		private Context context;

		private ArrayList<String> images;
		private ArrayList<DrawableInfo> drawables;

		/**
		 * Kept equal to the list sizes by setImages and clear; getCount returns totalCount.
		 */
		private int totalCount;
		private int imagesCount;
		private int drawablesCount;

		/**
		 * imagesCache maps URI to bitmap; loadingQueue holds URIs with a load in flight so each
		 * URI is requested once at a time; imagesMap maps each holder to the URI it is waiting
		 * for.
		 */
		private HashMap<String, SoftReference<Bitmap>> imagesCache;
		private HashSet<String> loadingQueue;
		private HashMap<Holder, String> imagesMap;

		private float dp;
		private float shadowSize;

		public MyAdapter(Context context) {
			this.context = context;
			images = new ArrayList<String>(20);
			drawables = new ArrayList<DrawableInfo>(10);
			totalCount = 0;
			imagesCount = 0;
			drawablesCount = 0;

			imagesCache = new HashMap<String, SoftReference<Bitmap>>();
			loadingQueue = new HashSet<String>();
			imagesMap = new HashMap<Holder, String>();

			dp = StyledUtils.fromDp(1);
			shadowSize = 2 * dp;
		}

		/**
		 * Empties both lists and the bitmap cache, then refreshes the grid so it shows no tiles.
		 */
		public void clear() {
			images.clear();
			drawables.clear();
			totalCount = 0;
			imagesCount = 0;
			drawablesCount = 0;
			loadingQueue.clear();
			recycle();
			notifyDataSetChanged();
		}

		/**
		 * A translucent black rounded rectangle with 5dp corners, drawn behind the title label.
		 */
		private Drawable getLabelBg() {
			final float r = dp * 5;
			final Shape shape = new RoundRectShape(new float[] { r, r, r, r, r, r, r, r }, null,
					null);
			final ShapeDrawable dw = new ShapeDrawable(shape);
			dw.getPaint().setColor(0x70000000);
			dw.getPaint().setAntiAlias(true);
			return dw;
		}

		private class Holder extends ExViewHolder {
			ImageView iv;
			TextView tv;
			TextView tvTitle;

			public Holder(View root) {
				super(root);
			}

			/**
			 * Shows only the centered text view, hiding the image and the title.
			 */
			public void setText(String s) {
				iv.setVisibility(GONE);
				tvTitle.setVisibility(GONE);
				setText(tv, s);
			}

			/**
			 * A null bitmap means the image is not loaded yet, so the loading text is shown
			 * instead.
			 */
			public void setImage(Bitmap bmp) {
				if (bmp == null) {
					setText(getLoadingString());
				} else {
					setText(tvTitle, null);
					iv.setVisibility(VISIBLE);
					iv.setImageBitmap(bmp);
					tv.setVisibility(GONE);
				}
			}

			public void setDrawableInfo(final DrawableInfo drawable) {
				if (drawable == null || drawable.drawable == null) {
					setText(getLoadingString());
				} else {
					setText(tvTitle, drawable.text);
					iv.setVisibility(VISIBLE);
					iv.setImageDrawable(drawable.drawable);
					tv.setVisibility(GONE);
				}
			}
		}

		/**
		 * Image and centered text both fill the padded cell; the title wraps its content and sits
		 * at the bottom with 2dp margins.
		 */
		public Holder createHolder(ViewGroup parent) {
			final FrameLayout root = new FrameLayout(context);
			root.setMinimumHeight(minPreviewSize - 2 * PREVIEW_PADDING);
			root.setPadding(PREVIEW_PADDING, PREVIEW_PADDING, PREVIEW_PADDING, PREVIEW_PADDING);
			final LPH.LPHFrame fp = LPH.frame(LPH.FP, minPreviewSize - 2 * PREVIEW_PADDING);
			fp.setGravity(Gravity.CENTER | Gravity.FILL);
			final ImageView iv = new SelectableImageView(context);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			root.addView(iv, fp.get());
			final TextView tv = new TextView(context);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tv.setGravity(Gravity.CENTER);
			tv.setShadowLayer(2.0f, 0.0f, 0.0f, 0xff000000);
			tv.setSingleLine();
			tv.setHorizontallyScrolling(false);
			root.addView(tv, fp.get());

			final TextView tvTitle = new TextView(context);
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
			tvTitle.setPadding(2, 0, 0, 2);
			tvTitle.setTextColor(0xffffffff);
			tvTitle.setShadowLayer(shadowSize, 0.0f, 0.0f, 0xff000000);
			tvTitle.setBackgroundDrawable(getLabelBg());
			tvTitle.setSingleLine();
			tvTitle.setHorizontallyScrolling(false);
			final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(fp.get());
			lp.height = LPH.WC;
			final int baseMargin = (int) (2 * dp);
			lp.setMargins(baseMargin, baseMargin, baseMargin, baseMargin);
			lp.gravity = Gravity.BOTTOM | Gravity.CENTER;
			root.addView(tvTitle, lp);

			final Holder ret = new Holder(root);
			ret.iv = iv;
			ret.tv = tv;
			ret.tvTitle = tvTitle;

			return ret;
		}

		@Override
		public int getCount() {
			return totalCount;
		}

		@Override
		public Object getItem(int i) {
			// Indexes past totalCount throw from the backing ArrayList.
			return i < drawablesCount ? drawables.get(i) : images.get(i - drawablesCount);
		}

		public String getImageItem(final int position) {
			return position < drawablesCount ? null : images.get(position - drawablesCount);
		}

		public DrawableInfo getDrawableItem(final int position) {
			return position < drawablesCount ? drawables.get(position) : null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * Reuses the holder stored with a recycled view, or builds one. The holder is removed from
		 * imagesMap first so that a load finishing for its previous URI can no longer overwrite
		 * this position.
		 */
		@Override
		public View getView(int i, View view, ViewGroup vgroup) {
			Holder vh;
			if (view == null) {
				vh = createHolder(vgroup);
			} else {
				vh = (Holder) Holder.obtain(view);
			}
			imagesMap.remove(vh);
			final DrawableInfo img = getDrawableItem(i);
			if (img != null) {
				vh.setDrawableInfo(img);
			} else {
				final String item = getImageItem(i);
				// A null or empty URI gives a blank tile and starts no load.
				if (StrUtils.isNullOrEmpty(item)) {
					vh.setText("");
				} else {
					Bitmap bmp = null;
					final SoftReference<Bitmap> bmpRef = imagesCache.get(item);
					if (bmpRef != null) {
						bmp = bmpRef.get();
					}
					// Not in memory: assets URIs with a saved file decode that file; other URIs,
					// or assets without a file yet, are built from the source, with thumb null for
					// non-assets so nothing gets saved.
					if (bmp == null) {
						final File thumb = getItemThumbnail(item);
						if (thumb != null && thumb.exists()) {
							loadThumb(item, thumb, vh);
						} else {
							buildThumb(item, thumb, vh);
						}
					}
					// bmp is still null whenever a load was started, so the holder shows loading
					// text until onImageLoaded replaces it.
					vh.setImage(bmp);
				}
			}
			return vh.root;
		}

		/**
		 * Passed as the loader's userData; fromCache true means the bitmap came from the thumbnail
		 * file and must not be written back to it.
		 */
		private class LoadArgs {
			final String item;
			final File thumb;
			final boolean fromCache;

			LoadArgs(final String item, final File thumb, final boolean fromCache) {
				this.item = item;
				this.thumb = thumb;
				this.fromCache = fromCache;
			}
		}

		/**
		 * The holder is registered even if a load is already queued, so two cells with the same
		 * URI both get the bitmap from a single request.
		 */
		private void buildThumb(final String item, final File thumb, final Holder holder) {
			imagesMap.put(holder, item);
			if (!loadingQueue.contains(item)) {
				loadingQueue.add(item);
				ImageAsyncLoader.get().loadImagePreview(item, this, new LoadArgs(item, thumb, false));
			}
		}

		private void loadThumb(final String item, final File thumb, final Holder holder) {
			imagesMap.put(holder, item);
			if (!loadingQueue.contains(item)) {
				loadingQueue.add(item);
				ImageAsyncLoader.get().loadFullImage(thumb.getAbsolutePath(), this,
						new LoadArgs(item, thumb, true));
			}
		}

		/**
		 * Only assets URIs get a disk thumbnail, named by the MD5 digest of the whole URI inside
		 * the build's cache directory.
		 */
		private File getItemThumbnail(final String item) {
			if (item.startsWith("assets://")) {
				return new File(cacheDir, Crypto.md5(item));
			}
			return null;
		}

		/**
		 * Replaces both lists; null or empty arrays leave that list empty. The bitmap cache is
		 * kept, so URIs that appear again show immediately.
		 */
		public void setImages(final DrawableInfo[] drawables, final String[] images) {
			this.drawables.clear();
			this.images.clear();
			if (drawables != null && drawables.length > 0) {
				Collections.addAll(this.drawables, drawables);
			}
			if (images != null && images.length > 0) {
				Collections.addAll(this.images, images);
			}
			drawablesCount = this.drawables.size();
			imagesCount = this.images.size();
			totalCount = drawablesCount + imagesCount;
			notifyDataSetChanged();
		}

		/**
		 * A non-null preview is first saved to its thumbnail file as JPEG at quality 80, then
		 * cached in memory and pushed to every holder waiting for that URI, each of which is then
		 * dropped from imagesMap. On a null bitmap only the in-flight mark is cleared: holders
		 * keep the loading text, and a later getView retries.
		 */
		@Override
		public void onImageLoaded(String uri, Bitmap bmp, Object userData) {
			final LoadArgs args = (LoadArgs) userData;
			if (bmp != null) {
				if (!args.fromCache && args.thumb != null) {
					final Bitmap.CompressFormat cf = Bitmap.CompressFormat.JPEG;
					FileOutputStream os = null;
					try {
						os = new FileOutputStream(args.thumb);
						if (!bmp.compress(cf, 80, os)) {
							throw new RuntimeException("Can't compress thumb");
						}
						os.close();
					} catch (Exception e) {
						L.e("Error saving thumb to cache", e);
						if (os != null) {
							try {
								os.close();
							} catch (Exception e1) {
							}
							// Only a file that was actually opened is deleted, so a failed write
							// leaves no half-written thumbnail for the next exists() check.
							args.thumb.delete();
						}
					}
				}
				imagesCache.put(args.item, new SoftReference<Bitmap>(bmp));
				final Iterator<Map.Entry<Holder, String>> it = imagesMap.entrySet().iterator();
				while (it.hasNext()) {
					final Map.Entry<Holder, String> e = it.next();
					if (e.getValue().equals(args.item)) {
						e.getKey().setImage(bmp);
						it.remove();
					}
				}
			}
			loadingQueue.remove(args.item);
		}

		/**
		 * Copies the references before clearing the map, then recycles each bitmap that is still
		 * reachable and not already recycled.
		 */
		public void recycle() {
			final Collection<SoftReference<Bitmap>> items = new ArrayList<SoftReference<Bitmap>>(
					imagesCache.values());
			imagesCache.clear();
			for (final SoftReference<Bitmap> ref : items) {
				if (ref != null) {
					final Bitmap bmp = ref.get();
					if (bmp != null && !bmp.isRecycled()) {
						bmp.recycle();
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Reads the field once so the null check and the call use the same listener.
		final OnItemSelectedListener listener = onItemSelectedListener;
		if (listener != null) {
			listener.onItemSelected(position, adapter.getImageItem(position),
					adapter.getDrawableItem(position));
		}
	}

	public void setImages(final DrawableInfo[] drawables, final String[] images) {
		adapter.setImages(drawables, images);
	}

	public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
		this.onItemSelectedListener = onItemSelectedListener;
	}
}
