/*
 * Loads images into power-of-two sized ARGB pixel buffers for OpenGL textures. loadTexture picks a
 * loader by the path prefix; each loader opens its source twice, first for initSizes, which reads
 * only the bounds and computes the target size, then again for createFromStream, which decodes,
 * stretches to that size, flips vertically and copies into a direct ByteBuffer. The static
 * initializer sets the pixel budget and the device quality tiers from the display size when the
 * class loads. Loader failures are logged and give null.
 */
package com.pelmetix.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import tiny.lib.log.L;
import tiny.lib.misc.ExFactory;
import tiny.lib.misc.utils.StrUtils;

public class TexUtils {

	public enum DeviceRes {
		Low, Normal, High
	}

	public enum Quality {
		Q64(64), Q128(128), Q256(256), Q512(512), Q1024(1024), Q2048(2048);

		public final int maxSize;

		private Quality(int maxSize) {
			this.maxSize = maxSize;
		}
	}

	public static DeviceRes DEVICE_RESOLUTION;

	private static int maxBitmapPixels;
	static {
		// Dividing the heap limit by 4 bytes per ARGB pixel turns bytes into a pixel count; a 64
		// MiB limit gives 67108864 / 4 / 5 = 3355443 pixels.
		maxBitmapPixels = (int) (Runtime.getRuntime().maxMemory() / 4 / 5);
		/*
		 * Инициализируем maxBitmapPixels 1/5 от максимально отведенной памяти.
		 */
		L.d("maxBitmapPixels = %sM", maxBitmapPixels / (1024 * 1024.));


		// Low needs both sides below 800 and Normal both below 1024; a 720x1280 screen fails both
		// tests and is High. DEVICE_RES_QUALITY is declared further down without an initializer,
		// so the value assigned here persists.
		Point displaySize = DisplayUtils.getDisplaySize(null);
		if (displaySize.x < 800 && displaySize.y < 800) {
			DEVICE_RESOLUTION = DeviceRes.Low;
			DEVICE_RES_QUALITY = new DeviceQuality(Quality.Q512, Quality.Q512);
		} else if (displaySize.x < 1024 && displaySize.y < 1024) {
			DEVICE_RESOLUTION = DeviceRes.Normal;
			DEVICE_RES_QUALITY = new DeviceQuality(Quality.Q1024, Quality.Q1024);
		} else {
			DEVICE_RESOLUTION = DeviceRes.High;
			DEVICE_RES_QUALITY = new DeviceQuality(Quality.Q1024, Quality.Q2048);
		}
	}

	public static class DeviceQuality {
		public final Quality preview;
		public final Quality normal;

		private DeviceQuality(Quality prev, Quality norm) {
			preview = prev;
			normal = norm;
		}
	}

	public static DeviceQuality DEVICE_RES_QUALITY;


	public static Quality getDeviceTexQuality(boolean lowQuality) {

		return lowQuality ? DEVICE_RES_QUALITY.preview : DEVICE_RES_QUALITY.normal;
	}


	public static class TextureWrapper {
		public int powWidth;
		public int realWidth;
		public int powHeight;
		public int realHeight;
		public ByteBuffer pixels;
		public int pixelFormat;
		public int internalPixelFormat;

		/**
		 * Rounds up to the next power of two from 2 to 1024, then caps at the quality limit: 300
		 * becomes 512, or 256 under Q256. Any size above 512 becomes 1024, even under Q2048.
		 */
		private static int powSize(int realSize, Quality quality) {
			int ret = 0;
			if (realSize <= 2) ret = 2;
			else if (realSize <= 4) ret = 4;
			else if (realSize <= 8) ret = 8;
			else if (realSize <= 16) ret = 16;
			else if (realSize <= 32) ret = 32;
			else if (realSize <= 64) ret = 64;
			else if (realSize <= 128) ret = 128;
			else if (realSize <= 256) ret = 256;
			else if (realSize <= 512) ret = 512;
			else ret = 1024;

			if (ret > quality.maxSize) ret = quality.maxSize;

			return ret;
		}

		private int getPowPixels() {
			return powWidth * powHeight;
		}

		private int getRealPixels() {
			return realWidth * realHeight;
		}

		/**
		 * Returns a power of two. With 1048576 pixels and a budget of 200000, scale is (1048576 +
		 * 200000) / 200000 = 6, i climbs to 8 and is halved to 4; within budget the result is 1.
		 */
		private int getScale(int pixels, int maxPixels) {
			int ret = 1;

			int scale = 1;
			if (pixels > maxPixels) {
				scale = (pixels + maxPixels) / maxPixels;
			}
			int i = 1;
			while (i < scale) {
				i *= 2;
			}
			ret = i;
			if (ret > 2) {
				ret /= 2;
			}

			return ret;
		}

		private void normalizeSizesAndScale(int srcWidth, int srcHeight, Quality quality) {
			powWidth = powSize(srcWidth, quality);
			powHeight = powSize(srcHeight, quality);
			realWidth = srcWidth;
			realHeight = srcHeight;

			int[] orig = new int[] { powWidth, powHeight, realWidth, realHeight }; // DEBUGGING

			// The factor divides each side, so the pixel count falls by its square.
			int scale = getScale(getPowPixels(), maxBitmapPixels);
			if (scale > 1) {
				powWidth /= scale;
				powHeight /= scale;
			}
			L.d("image scale: %sx%s (%sx%s) => %sx%s (%sx%s)",
					orig[0], orig[1], orig[2], orig[3],
					powWidth, powHeight, realWidth, realHeight);
		}


		/**
		 * inJustDecodeBounds reads only the image header without allocating pixels. The stream is
		 * closed in every case, which is why each loader reopens its source. Unreadable bounds
		 * give false, and other exceptions are rethrown unchecked.
		 */
		public boolean initSizes(InputStream input, Quality quality) {
			boolean ret = false;

			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(input, null, opts);
				if (opts.outWidth < 1 || opts.outHeight < 1) return false;

				normalizeSizesAndScale(opts.outWidth, opts.outHeight, quality);
				ret = true;
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				if (input != null)
					try {
						input.close();
					} catch (IOException e) {
					}
			}

			return ret;
		}

		public boolean isLoaded() {
			return powHeight > 0 && powHeight > 0 && realWidth > 0 && realHeight > 0 && pixels != null;
		}

		/**
		 * Dropping the buffer and zeroing the sizes makes isLoaded report false.
		 */
		public void recycle() {
			if (pixels != null) pixels = null;
			realHeight = realWidth = powHeight = powWidth = 0;
		}
	}

	private static boolean createFromStream(TextureWrapper ret, InputStream input, boolean doFlip) {
		boolean ok = false;

		Bitmap src = null;
		Bitmap dst = null;
		try {

			src = BitmapFactory.decodeStream(input);
			if (src == null || src.isRecycled())
				throw new RuntimeException("Can't decode texture image");

			// The bitmap is fixed at ARGB_8888, whose 4 bytes per pixel match the buffer size
			// allocated below.
			dst = Bitmap.createBitmap(ret.powWidth, ret.powHeight, Bitmap.Config.ARGB_8888);
			ret.internalPixelFormat = GLUtils.getInternalFormat(dst);
			ret.pixelFormat = GLUtils.getInternalFormat(dst);

			Canvas canvas = new Canvas(dst);
			if (doFlip) {
				Matrix m = new Matrix();
				// Scaling y by -1 and then shifting down by the height mirrors rows, so the buffer
				// starts with the image's bottom row, matching OpenGL's bottom-up texture rows.
				m.setScale(1, -1);
				m.postTranslate(0, ret.powHeight);
				canvas.setMatrix(m);
			}

			Paint paint = new Paint();
			paint.setAntiAlias(false);
			paint.setFilterBitmap(true);

			// A null source rect stretches the whole image into the power-of-two size, so the
			// aspect ratio is not kept; realWidth and realHeight keep the original size.
			canvas.drawBitmap(src, null, new Rect(0, 0, ret.powWidth, ret.powHeight), paint);
			// Freeing the decoded source before allocating the buffer lowers peak memory.
			src.recycle();
			src = null;


			ByteBuffer pixels = ByteBuffer.allocateDirect(ret.powWidth * ret.powHeight * 4);
			dst.copyPixelsToBuffer(pixels);
			dst.recycle();
			dst = null;
			// copyPixelsToBuffer advances the position, so it is rewound for readers to start at
			// the first pixel.
			pixels.position(0);
			ret.pixels = pixels;

			ok = true;
		} catch (Throwable ex) {
			L.e("TexUtils.createFromBitmap failed", ex);
			ok = false;
		} finally {
			if (src != null) {
				src.recycle();
				src = null;
			}
			if (dst != null) {
				dst.recycle();
				dst = null;
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}

		return ok;
	}

	private static TextureWrapper loadFromAssets(Context context, String assetsPath, Quality quality) {
		TextureWrapper ret = null;

		try {
			InputStream input = context.getAssets().open(assetsPath);
			ret = new TextureWrapper();
			boolean isOk = ret.initSizes(input, quality);
			if (!isOk)
				throw new RuntimeException("Can't decode texture " + "assets://" + assetsPath);
			else {
				input = context.getAssets().open(assetsPath);
				// If decoding fails here the wrapper is still returned with pixels left null, so
				// isLoaded reports false.
				createFromStream(ret, input, true);
			}
		} catch (Exception ex) {
			L.e("TexUtils.loadPreviewFromAssets failed", ex);
			ret = null;
		}

		return ret;
	}

	private static TextureWrapper loadFromFile(String absolutePath, Quality quality) {
		TextureWrapper ret = null;
		try {
			FileInputStream input = new FileInputStream(absolutePath);
			ret = new TextureWrapper();
			boolean isOk = ret.initSizes(input, quality);
			if (!isOk) {
				throw new RuntimeException("Can't decode texture " + absolutePath);
			} else {
				input = new FileInputStream(absolutePath);
				createFromStream(ret, input, true);
			}
		} catch (Exception ex) {
			L.e("TexUtils.loadPreviewFromFile failed", ex);
			ret = null;
		}

		return ret;
	}

	private static TextureWrapper loadContentUri(Uri uri, Quality quality) {
		TextureWrapper ret = null;

		try {
			InputStream input = ExFactory.getContentResolver().openInputStream(uri);
			ret = new TextureWrapper();
			boolean isOk = ret.initSizes(input, quality);
			if (!isOk) {
				throw new RuntimeException("Can't decode texture " + uri);
			} else {
				input = ExFactory.getContentResolver().openInputStream(uri);
				createFromStream(ret, input, true);
			}
		} catch (Exception ex) {
			L.e("TexUtils.loadFromContentUri failed", ex);
			ret = null;
		}

		return ret;
	}

	public static TextureWrapper loadTexture(String tex, Quality quality) {
		TextureWrapper ret = null;

		if (!StrUtils.isNullOrEmpty(tex)) {
			Context ctx = ExFactory.getContext();
			if (tex.startsWith("assets://")) {
				String fname = tex.substring("assets://".length());
				ret = loadFromAssets(ctx, fname, quality);
			} else if (tex.startsWith("file://")) {
				String fname = tex.substring("file://".length());
				ret = loadFromFile(fname, quality);
			} else if (tex.startsWith("/")) {
				String fname = tex;
				ret = loadFromFile(fname, quality);
			} else {
				Uri uri = Uri.parse(tex);
				ret = loadContentUri(uri, quality);
			}
		}

		return ret;
	}
}
