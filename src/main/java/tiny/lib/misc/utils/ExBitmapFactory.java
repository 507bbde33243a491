package tiny.lib.misc.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Bitmap开发中的很多工具方法
 */
public class ExBitmapFactory {
    /**
     * Shared by every overload that takes no Options and by those given null Options.
     */
    private static BitmapFactory.Options defaultOptions = new BitmapFactory.Options();

    static {
        // Lets the decoder purge pixel memory and share the input data instead of copying it.
        defaultOptions.inInputShareable = true;
        defaultOptions.inPurgeable = true;
        // inMutable exists only from HONEYCOMB on, so older platforms skip it; decoded bitmaps are
        // immutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            defaultOptions.inMutable = false;
    }


    public static Bitmap decodeFile(String pathName) {
        return BitmapFactory.decodeFile(pathName, defaultOptions);
    }


    public static Bitmap decodeResource(Resources res, int resourceId) {
        return BitmapFactory.decodeResource(res, resourceId, defaultOptions);
    }


    public static Bitmap decodeStream(InputStream stream) {
        return BitmapFactory.decodeStream(stream, null, defaultOptions);
    }


    public static Bitmap decodeFile(String pathName, @Nullable BitmapFactory.Options opts) {
        return BitmapFactory.decodeFile(pathName, opts == null ? defaultOptions : opts);
    }


    public static Bitmap decodeResource(Resources res, int resourceId, @Nullable BitmapFactory.Options opts) {
        return BitmapFactory.decodeResource(res, resourceId, opts == null ? defaultOptions : opts);
    }


    public static Bitmap decodeStream(InputStream stream, @Nullable BitmapFactory.Options opts) {
        return BitmapFactory.decodeStream(stream, null, opts == null ? defaultOptions : opts);
    }


    /**
     * Helper function used for calculating the appropriate scale factor of
     * an image, based on the size of the original image decoded
     * using inJustDecodeBounds. Consider using the {@link #decodeAndResample}
     * method for a convenient way to resample an image.
     *
     * @param actualWidth   actual pixel width of the image, prior to scaling
     * @param actualHeight  actual pixel height of the image, prior to scaling
     * @param desiredHeight desired pixel size of the image
     * @return returns the sample size (for the inSampleSize field of
     * BitmapFactory.options.
     */
    private static int computeScaleFactor(int actualWidth, int actualHeight, int desiredHeight) {
        // Returns the largest power of two not above avg(width, height) / desiredHeight, and at
        // least 1. For example, 4000x3000 with a desired size of 800 gives an average of 3500,
        // then 3500 / 800 = 4 by integer division, so the result is 4. An image smaller than the
        // target gives a ratio of 0, so the result is 1. desiredHeight must be positive, or the
        // integer division throws ArithmeticException.
        int avgDimension = (actualWidth + actualHeight) / 2;
        int averagePowerOf2 = (int) (avgDimension / desiredHeight);
        int nextPowerOf2 = 0;
        while ((int) Math.pow(2, nextPowerOf2) <= averagePowerOf2) {
            nextPowerOf2++;
        }
        return (int) Math.pow(2, (nextPowerOf2 > 0 ? nextPowerOf2 - 1 : 0));
    }

    private static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * Convenience method for taking an image from the filesystem and
     * resampling it to the correct scale.
     *
     * @param filename      The filename of the image to load from.
     * @param desiredWidth  The width of the final image that we want.
     * @param desiredHeight The height of the final image that we want.
     * @return An image of the correct size
     */
    @Nullable
    public static Bitmap decodeAndResample(String filename, int desiredWidth, int desiredHeight) {
        Bitmap imageTemp = null;

        // First pass sets inJustDecodeBounds, so it only reads outWidth and outHeight and
        // allocates no pixels.
        BitmapFactory.Options bopts = new BitmapFactory.Options();
        bopts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, bopts);

        // The sizes stay non-positive when the file can't be decoded, and then null is returned.
        if (bopts.outWidth > 0 && bopts.outHeight > 0) {
            // The larger target drives the scale, so the sample size is never more than the
            // smaller target would allow.
            int scaleFactor = computeScaleFactor(bopts.outWidth, bopts.outHeight,
                    Math.max(desiredHeight, desiredWidth));
            // Fresh Options, so inJustDecodeBounds is false and this pass decodes pixels.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inInputShareable = true;
            options.inPurgeable = true;
            options.inSampleSize = scaleFactor;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                options.inMutable = false;
            imageTemp = BitmapFactory.decodeFile(filename, options);
        }

        return imageTemp;
    }

    /**
     * Convenience method for taking an image from a stream and
     * resampling it to the correct scale.
     *
     * @param in            The stream to read the image from.
     * @param desiredWidth  The width of the final image that we want.
     * @param desiredHeight The height of the final image that we want.
     * @return An image of the correct size
     */
    @Nullable
    public static Bitmap decodeAndResample(InputStream in, int desiredWidth, int desiredHeight) {
        return decodeAndResample(in, desiredWidth, desiredHeight, null);
    }

    /**
     * Convenience method for taking an image from a stream and
     * resampling it to the correct scale.
     *
     * @param in            The stream to read the image from.
     * @param desiredWidth  The width of the final image that we want.
     * @param desiredHeight The height of the final image that we want.
     * @return An image of the correct size
     */
    @Nullable
    public static Bitmap decodeAndResample(InputStream in, int desiredWidth, int desiredHeight, @Nullable BitmapFactory.Options options) {
        Bitmap imageTemp = null;

        // The caller's Options serve only the bounds pass and are left with inJustDecodeBounds
        // set. The pixel decode below uses new Options and ignores the caller's other settings.
        if (options == null)
            options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        byte[] data;
        try {
            data = readFully(in);
        } catch (IOException e) {
            return null;
        }
        BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, options);

        if (options.outWidth > 0 && options.outHeight > 0) {
            int scaleFactor = computeScaleFactor(options.outWidth, options.outHeight,
                    Math.max(desiredHeight, desiredWidth));
            options = new BitmapFactory.Options();
            options.inInputShareable = true;
            options.inPurgeable = true;
            options.inSampleSize = scaleFactor;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                options.inMutable = false;
            // Receives the image padding, which is not used afterwards.
            Rect rect = new Rect();
            imageTemp = BitmapFactory.decodeStream(new ByteArrayInputStream(data), rect, options);
        }

        return imageTemp;
    }

    /**
     * Convenience method for taking an image from the resources and
     * resampling it to the correct scale.
     *
     * @param res           The resources to load from
     * @param id            The id of the image resource we want to load
     * @param desiredWidth  The width of the final image that we want.
     * @param desiredHeight The height of the final image that we want.
     * @return An image of the correct size
     */
    @Nullable
    public static Bitmap decodeAndResample(Resources res, int id, int desiredWidth, int desiredHeight) {
        return decodeAndResample(res, id, desiredWidth, desiredHeight, null);
    }

    /**
     * Convenience method for taking an image from the resources and
     * resampling it to the correct scale.
     *
     * @param res           The resources to load from
     * @param id            The id of the image resource we want to load
     * @param desiredWidth  The width of the final image that we want.
     * @param desiredHeight The height of the final image that we want.
     * @return An image of the correct size
     */
    @Nullable
    public static Bitmap decodeAndResample(Resources res, int id, int desiredWidth, int desiredHeight, @Nullable BitmapFactory.Options options) {
        Bitmap imageTemp = null;
        // The caller's Options serve only the bounds pass and are left with inJustDecodeBounds
        // set. The pixel decode uses new Options.
        if (options == null)
            options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, id, options);

        if (options.outWidth > 0 && options.outHeight > 0) {
            int scaleFactor = computeScaleFactor(options.outWidth, options.outHeight,
                    Math.max(desiredHeight, desiredWidth));
            options = new BitmapFactory.Options();
            options.inInputShareable = true;
            options.inPurgeable = true;
            options.inSampleSize = scaleFactor;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                options.inMutable = false;
            imageTemp = BitmapFactory.decodeResource(res, id, options);
        }

        return imageTemp;
    }


    /**
     * Calculate size (width, height) of final image before resizing
     *
     * @param destSize  Size for rescaled image bounds
     * @param imageSize Size of real image
     * @return Pixels to be rescaled
     */
    @NotNull
    private static Point calculateSize(@NotNull Point destSize, @NotNull Point imageSize) {
        // When the image already fits, it is kept at 1:1. Otherwise the side that overshoots by
        // more pixels sets the ratio. For example, a destination of 800x800 and an image of
        // 4000x3000 overshoot by 3200 and 2200, so the ratio is 0.2 and the result is 800x600. The
        // callers pass a square destination, so the longer side always lands on it.
        float imageCompressRatio;
        if (destSize.x >= imageSize.x && destSize.y >= imageSize.y) {
            imageCompressRatio = 1F;
        } else if (imageSize.x - destSize.x >= imageSize.y - destSize.y) {
            imageCompressRatio = ((float) destSize.x) / imageSize.x;
        } else {
            imageCompressRatio = ((float) destSize.y) / imageSize.y;
        }
        return new Point(Math.round(imageSize.x * imageCompressRatio), Math.round(imageSize.y * imageCompressRatio));
    }


    public static Bitmap decodeAndRescale(String pathName, int maxWidth, int maxHeight, boolean filter) {
        return ExBitmapFactory.decodeAndRescale(pathName, maxWidth, maxHeight, filter, null);
    }

    public static Bitmap decodeAndRescale(String pathName, int maxWidth, int maxHeight, boolean filter, @Nullable BitmapFactory.Options opts) {
        // A null opts falls back to defaultOptions. The result is null when decoding fails.
        Bitmap unscaledBitmap = ExBitmapFactory.decodeFile(pathName, opts);
        if (null != unscaledBitmap) {
            if (unscaledBitmap.getWidth() > maxWidth || unscaledBitmap.getHeight() > maxHeight) {
                // Both limits collapse into one square of the larger limit. Limits of 800x400 with
                // a 1600x1200 image give 800x600, so the height can end above maxHeight.
                final int diameter = Math.max(maxWidth, maxHeight);
                Point size = calculateSize(new Point(diameter, diameter),
                        new Point(unscaledBitmap.getWidth(), unscaledBitmap.getHeight()));
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(unscaledBitmap, size.x, size.y, filter);
                // createScaledBitmap can return the source itself when the size is unchanged.
                // Recycling it then would invalidate the returned bitmap.
                if (unscaledBitmap != scaledBitmap) {
                    unscaledBitmap.recycle();
                }
                return scaledBitmap;
            } else {
                return unscaledBitmap;
            }
        } else {
            return null;
        }
    }


    public static Bitmap decodeAndRescale(InputStream in, int maxWidth, int maxHeight, boolean filter) {
        return ExBitmapFactory.decodeAndRescale(in, maxWidth, maxHeight, filter, null);
    }


    public static Bitmap decodeAndRescale(InputStream in, int maxWidth, int maxHeight, boolean filter, @Nullable BitmapFactory.Options opts) {
        Bitmap unscaledBitmap = ExBitmapFactory.decodeStream(in, opts);
        if (unscaledBitmap == null)
            return null;
        if (unscaledBitmap.getWidth() > maxWidth || unscaledBitmap.getHeight() > maxHeight) {
            final int diameter = Math.max(maxWidth, maxHeight);
            Point size = calculateSize(new Point(diameter, diameter),
                    new Point(unscaledBitmap.getWidth(), unscaledBitmap.getHeight()));
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(unscaledBitmap, size.x, size.y, filter);
            if (unscaledBitmap != scaledBitmap) {
                unscaledBitmap.recycle();
            }
            return scaledBitmap;
        } else {
            return unscaledBitmap;
        }
    }


    public static Bitmap decodeAndRescale(Resources res, int id, int maxWidth, int maxHeight, boolean filter) {
        return ExBitmapFactory.decodeAndRescale(res, id, maxWidth, maxHeight, filter, null);
    }


    public static Bitmap decodeAndRescale(Resources res, int id, int maxWidth, int maxHeight, boolean filter, @Nullable BitmapFactory.Options opts) {
        Bitmap unscaledBitmap = ExBitmapFactory.decodeResource(res, id, opts);
        if (unscaledBitmap == null)
            return null;
        if (unscaledBitmap.getWidth() > maxWidth || unscaledBitmap.getHeight() > maxHeight) {
            final int diameter = Math.max(maxWidth, maxHeight);
            Point size = calculateSize(new Point(diameter, diameter),
                    new Point(unscaledBitmap.getWidth(), unscaledBitmap.getHeight()));
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(unscaledBitmap, size.x, size.y, filter);
            if (unscaledBitmap != scaledBitmap) {
                unscaledBitmap.recycle();
            }
            return scaledBitmap;
        } else {
            return unscaledBitmap;
        }
    }


    public static Bitmap decodeAndRotate(String pathName, int maxWidth, int maxHeight, int angle, boolean filter) {
        // Decodes with defaultOptions.
        Bitmap unscaledBitmap = ExBitmapFactory.decodeFile(pathName);
        if (unscaledBitmap == null)
            return null;
        if (unscaledBitmap.getWidth() > maxWidth || unscaledBitmap.getHeight() > maxHeight) {
            Matrix matrix = new Matrix();
            final int diameter = Math.max(maxWidth, maxHeight);
            Point resized = calculateSize(new Point(diameter, diameter),
                    new Point(unscaledBitmap.getWidth(), unscaledBitmap.getHeight()));
            matrix.reset();
            float scaleX = resized.x / (float) unscaledBitmap.getWidth();
            float scaleY = resized.y / (float) unscaledBitmap.getHeight();
            matrix.preScale(scaleX, scaleY);
            // preRotate makes the rotation act on points before the scale. postTranslate then
            // shifts the result by maxHeight after both.
            matrix.preRotate(angle);
            matrix.postTranslate(maxHeight, 0);
            // The source region is the whole decoded bitmap.
            Bitmap scaledBitmap = Bitmap.createBitmap(
                    unscaledBitmap,
                    0,
                    0,
                    unscaledBitmap.getWidth(),
                    unscaledBitmap.getHeight(),
                    matrix,
                    filter
            );
            unscaledBitmap.recycle();
            return scaledBitmap;
        } else {
            Matrix matrix = new Matrix();
            matrix.preRotate(angle);
            Bitmap rotatedBitmap = Bitmap.createBitmap(unscaledBitmap, 0, 0,
                    unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), matrix, filter);
            if (rotatedBitmap != unscaledBitmap) {
                unscaledBitmap.recycle();
            }
            return rotatedBitmap;
        }
    }

}
