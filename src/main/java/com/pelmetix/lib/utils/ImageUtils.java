package com.pelmetix.lib.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore.Images.ImageColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import tiny.lib.log.L;
import tiny.lib.misc.ExFactory;
import tiny.lib.misc.utils.StrUtils;

public class ImageUtils {

	/**
	 * Decodes the stream at full size with no scaling. Any Throwable, including an
	 * OutOfMemoryError from a large image, is logged and becomes null. The stream is closed in
	 * every case, so callers hand ownership of it to this method.
	 */
	private static Bitmap loadFullBitmap(InputStream is) {
		Bitmap bmp = null;
		try {
			bmp = BitmapFactory.decodeStream(is);
		} catch (final Throwable ex) {
			L.e("TexUtils.loadFullSize failed", ex);
			bmp = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}

		}
		return bmp;
	}

	/**
	 * Scales by the mean of the two side ratios rather than the larger one, so the long side can
	 * come out above previewLongSide. Example: 1000x500 with previewLongSide 200 gives ratios 5
	 * and 2.5, mean 3.75, scale 1/3.75 ≈ 0.2667, result 266x133. A given dstSize is reset and
	 * reused; otherwise a new Point is made. Null is returned when the mean is near zero or either
	 * side truncates below 1.
	 */
	public static Point calcPreviewSize(final int srcWidth, final int srcHeight, final int previewLongSide,
			Point dstSize) {
		if (dstSize == null)
			dstSize = new Point();
		else
			dstSize.set(0, 0);

		final float xscale = (float) srcWidth / previewLongSide;
		final float yscale = (float) srcHeight / previewLongSide;
		final float max_scale = Math.max(xscale, yscale);
		final float min_scale = Math.min(xscale, yscale);

		float scale = (max_scale + min_scale) / 2;
		// A zero or negative mean, for example when both source sides are 0, would give an
		// infinite or negative factor, so no size is produced.
		if (scale < 0.00001) {
			// error, panic, do not draw!
			dstSize = null;
		} else {
			scale = 1 / scale;
			// Images already smaller than the target keep their own size: 100x80 with
			// previewLongSide 200 has mean 0.45, inverse about 2.22, clamped to 1.
			if (scale > 1) {
				scale = 1; // do not allow enlarging.
			}

			dstSize.set((int) (srcWidth * scale), (int) (srcHeight * scale));
			if (dstSize.x < 1 || dstSize.y < 1) {
				dstSize = null;
			}
		}
		return dstSize;
	}

	/**
	 * Decodes the full image, then draws it into a new ARGB_8888 bitmap of the computed size with
	 * bitmap filtering on. Both bitmaps exist in memory at the same moment. The full-size bitmap
	 * is recycled and the stream closed in finally. The result is null when decoding fails
	 * (logged) or no size can be computed.
	 */
	private static Bitmap createPreview(InputStream is, int size) {
		Bitmap bmp = null;
		Bitmap tmpBmp = null;

		try {
			tmpBmp = BitmapFactory.decodeStream(is);
			if (tmpBmp == null || tmpBmp.isRecycled()) {
				// Throwing sends a failed decode through the shared log-and-return-null path
				// below.
				throw new RuntimeException("Can't decode texture image");
			}

			final Point dstSize = calcPreviewSize(tmpBmp.getWidth(), tmpBmp.getHeight(), size, null);
			if (dstSize == null) {
				// too small bitmap, do not try to draw at all.
				return bmp;
			}

			bmp = Bitmap.createBitmap(dstSize.x, dstSize.y, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bmp);

			Paint paint = new Paint();
			paint.setAntiAlias(false);
			paint.setFilterBitmap(true);
			// A null source rect draws the entire decoded image, stretched into the destination
			// rect.
			canvas.drawBitmap(tmpBmp, null, new Rect(0, 0, dstSize.x, dstSize.y), paint);

		} catch (final Throwable ex) {
			L.e("TexUtils.createPreview failed", ex);
		} finally {
			if (tmpBmp != null) {
				tmpBmp.recycle();
				tmpBmp = null;
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}

		}
		return bmp;
	}

	/**
	 * Asks HbImage for a file name for this exact width and height and decodes it. A null name or
	 * a decode exception yields null, so the caller goes on to load pixels itself.
	 */
	private static Bitmap tryLoadCachedResize(HbImage src, int width, int height) {
		Bitmap ret = null;

		String fn = src.getResizedCache(width, height);
		if (fn != null) {
			try {
				ret = BitmapFactory.decodeFile(fn);
			}
			catch (final Exception ex) {
				L.w("loading resized cache failed: %s", ex, fn);
			}
		}

		return ret;
	}

	/**
	 * Returns null when HbImage is not linked, the file does not open, or no preview size can be
	 * computed. Otherwise it tries a cached resize first, then loads pixels at the target size and
	 * builds the bitmap from them. src is closed in finally on every path after construction,
	 * including the early returns. Exceptions are not caught here and reach the caller.
	 */
	public static Bitmap createPreviewUsingHbImage(final String filename, int size) {
		Bitmap ret = null;

		// try loading using HbImage if it is linked

		if (!HbImage.isLinked())
			return ret;

		HbImage src = null;

		try {
			src = new HbImage(filename);
			if (!src.isOpen())
				return ret;

			final Point dstSize = calcPreviewSize(src.getSrcWidth(), src.getSrcHeight(), size, null);
			if (dstSize == null)
				return null;

			// first we'll try to load already resized
			// image

			ret = tryLoadCachedResize(src, dstSize.x, dstSize.y);
			if (ret != null)
				return ret;

			if (src.loadPixels(null, dstSize.x, dstSize.y)) {
				ret = src.createBitmap();
			}
		} finally {
			if (src != null)
				src.close();
		}

		return ret;
	}

	/**
	 * Only opens the stream; createPreview then owns and closes it. A failure to open is logged
	 * and gives null.
	 */
	private static Bitmap loadPreviewFromAssets(Context context, final String assetsPath, int size) {
		Bitmap bmp = null;

		try {
			InputStream is = context.getAssets().open(assetsPath);
			bmp = createPreview(is, size);
		}
		catch (final Exception ex) {
			L.e("ImageUtils.loadPreviewFromAssets failed", ex);
			bmp = null;
		}

		return bmp;
	}

	private static Bitmap loadPreviewFromFile(final String absolutePath, int size) {
		Bitmap bmp = null;
		try {
			// A path that can't be opened makes this constructor throw, and the catch below turns
			// that into null.
			InputStream is = new FileInputStream(absolutePath);
			bmp = createPreview(is, size);
		}
		catch (final Exception ex) {
			L.e("ImageUtils.loadPreviewFromFile failed", ex);
			bmp = null;
		}

		return bmp;
	}

	private static Bitmap loadPreviewFromUri(Uri uri, int size) {
		Bitmap bmp = null;
		try {
			// Content Uris go through the shared resolver from ExFactory, so no Context is needed
			// here.
			InputStream is = ExFactory.getContentResolver().openInputStream(uri);
			bmp = createPreview(is, size);
		}
		catch (final Exception ex) {
			L.e("ImageUtils.loadFromContentUri failed", ex);
			bmp = null;
		}

		return bmp;
	}

	private static Bitmap loadFullFromAssets(Context context, final String assetsPath) {
		Bitmap bmp = null;

		try {
			InputStream is = context.getAssets().open(assetsPath);
			// The full-size counterparts hand the stream to loadFullBitmap, which closes it.
			bmp = loadFullBitmap(is);
		} catch (final Exception ex) {
			L.e("ImageUtils.loadFullFromAssets failed", ex);
			bmp = null;
		}

		return bmp;
	}

	private static Bitmap loadFullFromFile(final String absolutePath) {
		Bitmap bmp = null;
		try {
			InputStream is = new FileInputStream(absolutePath);
			bmp = loadFullBitmap(is);
		} catch (final Exception ex) {
			L.e("ImageUtils.loadFullFromFile failed", ex);
			bmp = null;
		}

		return bmp;
	}

	private static Bitmap loadFullFromUri(Uri uri) {
		Bitmap bmp = null;
		try {
			InputStream is = ExFactory.getContentResolver().openInputStream(uri);
			bmp = loadFullBitmap(is);
		} catch (final Exception ex) {
			L.e("ImageUtils.loadFullFromUri failed", ex);
			bmp = null;
		}

		return bmp;
	}

	public static Bitmap loadPreview(final String tex, int size) {
		Bitmap bmp = null;
		if (StrUtils.isNullOrEmpty(tex))
			return bmp;

		// try loading using HbImage loader

		bmp = createPreviewUsingHbImage(tex, size);
		if (bmp != null)
			return bmp;

		// and it failed, load using regular loader

		Context context = ExFactory.getContext();

		if (tex.startsWith("assets://")) {
			bmp = loadPreviewFromAssets(context, tex.substring("assets://".length()), size);
		}
		else if (tex.startsWith("file://")) {
			bmp = loadPreviewFromFile(tex.substring("file://".length()), size);
		}
		else if (tex.startsWith("/")) {
			// A bare absolute path is read as a file without needing a scheme.
			bmp = loadPreviewFromFile(tex, size);
		}
		else {
			// regular uri
			bmp = loadPreviewFromUri(Uri.parse(tex), size);
		}
		return bmp;
	}

	/**
	 * Uses the same prefix dispatch as loadPreview, but with no HbImage step and no scaling.
	 */
	public static Bitmap loadFullSize(final String tex) {
		Bitmap bmp = null;
		if (StrUtils.isNullOrEmpty(tex))
			return bmp;

		Context context = ExFactory.getContext();

		if (tex.startsWith("assets://")) {
			bmp = loadFullFromAssets(context, tex.substring("assets://".length()));
		} else if (tex.startsWith("file://")) {
			bmp = loadFullFromFile(tex.substring("file://".length()));
		} else if (tex.startsWith("/")) {
			bmp = loadFullFromFile(tex);
		} else {
			// regular uri
			bmp = loadFullFromUri(Uri.parse(tex));
		}
		return bmp;
	}

	public static Uri resolveContentUri(Uri uri) {
		if (uri != null &&  ContentResolver.SCHEME_CONTENT.equals( uri.getScheme() )) {
			String path = null;

			ContentResolver cr = ExFactory.getContentResolver();
	        try {
	            Cursor cursor = cr.query(uri, new String[] {
	                    ImageColumns.DATA
	            }, null, null, null);
	            if (cursor != null) {
	                if (cursor.moveToFirst()) {
	                    path = cursor.getString(0);
	                }
	                cursor.close();
	            }
	        }
	        catch( Exception ex ) {
	        	L.e( "Can't resolve to file uri %s", ex, uri );
	        }

	        // The path must exist as a file and must not start with "http"; otherwise the data is
	        // read through the resolver instead.
	        if (path != null && new File(path).exists() && !path.startsWith( "http" ) ) {
	            uri = Uri.parse("file://" + path);
	        }
	        else {
	        	// try to read image content to caches

	        	InputStream is = null;
	        	FileOutputStream os = null;

	        	// build output filename

	        	File ofn = null;

                boolean ok = false;

                try {

                    ofn = File.createTempFile( "resolve-content", null, ExFactory.getContext().getCacheDir() );
                    is = cr.openInputStream( uri );
                    os = new FileOutputStream( ofn );
                    byte[] block = new byte[ 4096 ];
                    while( true ) {
                        int r = is.read( block );
                        // read returns -1 at end of stream; stopping on 0 as well ends the copy.
                        if ( r <= 0 ) {
                            break;
                        }
                        os.write( block, 0, r );
                    }
                    // Closing here, before ok is set, means a failed flush or close counts as a
                    // failed copy.
                    os.close();
                    is.close();

                    ok = true;
                }
                catch( Exception ex ) {
                	L.w( "error reading content from uri %s", ex, uri );
                }
                finally {
                    if ( is != null ) {
                        try{ is.close(); } catch( Exception e ) {}
                    }
                    if ( os != null ) {
                        try{ os.close(); } catch( Exception e ) {}
                    }
                }

                // write succeeded, use that file as new image source,
                // otherwise the content can't be resolved

                if ( ok )
                	uri = Uri.parse( "file://" + ofn.getAbsolutePath() );
                else
                	uri = null;
	        }


		}

		return uri;
	}

}
