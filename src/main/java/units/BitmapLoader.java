/*
 * Decodes bitmaps from streams or drawable resources, falling back to smaller, lower-color decodes
 * when memory runs out. Every overload leads into one of two six-argument methods, where -1 for
 * mode or scale means the static default is used. Both build their BitmapFactory options through
 * getOptions, which may first measure the image with optimizeMemory. For streams, that measuring
 * pass reads the data and then rewinds it, so the stream must support mark and reset. The static
 * fields act as process-wide settings: setMode or a direct write changes every later call that
 * relies on defaults.
 */
package units;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Needed because getOptions sets inPurgeable and inInputShareable, which the platform marks
 * deprecated.
 */
@SuppressWarnings("deprecation")
public class BitmapLoader {
    /**
     * When true, getOptions compares the image size with the free heap and may halve the decode
     * resolution.
     */
    public static boolean optimizeMode = false;
    /**
     * With 1 the image keeps its own size with no density scaling; with 2 it is sampled down by
     * the scale factor; any other value sets neither.
     */
    public static int mode = 1;
    /**
     * optimizeMemory reads this field directly to pick bytes per pixel, whatever config a single
     * call passes in.
     */
    public static Bitmap.Config inPreferredConfig = Bitmap.Config.RGB_565;
    /**
     * The sample factor used when a call passes -1 for scale but the mode still asks for sampling.
     */
    public static int scale = 2;
    public static int Mb = 1048576;
    public static int Kb = 1024;

    public static Bitmap getBitmapFromInputStream(Context context, InputStream is) {
        // The -1 selects the int-mode overload, which means the static mode is used.
        return getBitmapFromInputStream(context, is, -1);
    }

    public static Bitmap getBitmapFromInputStream(Context context, InputStream is, Bitmap.Config inPreferredConfig) {
        return getBitmapFromInputStream(context, is, mode, optimizeMode, inPreferredConfig);
    }

    public static Bitmap getBitmapFromInputStream(Context context, InputStream is, int mode) {
        return getBitmapFromInputStream(context, is, mode, optimizeMode);
    }

    /**
     * The short type is what selects this overload over the int-mode one. The value is taken as an
     * explicit sample factor; for example, 2 decodes at half width and half height.
     */
    public static Bitmap getBitmapFromInputStream(Context context, InputStream is, short scale) {
        return getBitmapFromInputStream(context, is, mode, optimizeMode, inPreferredConfig, scale);
    }

    public static Bitmap getBitmapFromInputStream(Context context, InputStream is, int mode, boolean optimizeMode) {
        return getBitmapFromInputStream(context, is, mode, optimizeMode, inPreferredConfig);
    }

    public static Bitmap getBitmapFromInputStream(Context context, InputStream is, int mode, boolean optimizeMode, Bitmap.Config inPreferredConfig) {
        return getBitmapFromInputStream(context, is, mode, optimizeMode, inPreferredConfig, -1);
    }

    /**
     * Each OutOfMemoryError triggers a smaller retry, which reads the stream again from where it
     * was marked here. Returns null if every attempt fails.
     */
    public static Bitmap getBitmapFromInputStream(Context context, InputStream is, int mode, boolean optimizeMode, Bitmap.Config inPreferredConfig, int scale) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Bitmap bitmap = null;
        // Marking with the largest read limit lets rewind come back here after a failed decode has
        // consumed bytes. If the mark does not hold, reset fails and rewind only prints the error.
        if (is != null) is.mark(Integer.MAX_VALUE);
        try {
            bitmap = BitmapFactory.decodeStream(is, null, getOptions(dm, context, 0, is, mode, optimizeMode, inPreferredConfig, scale));
        } catch (OutOfMemoryError ex) {
        Log.e("TAG", "outOfMemory!");
            // Second attempt, always in RGB_565. If RGB_565 was already asked for, the sample
            // factor becomes 2; otherwise the caller's scale is kept and only the color depth
            // drops.
            rewind(is);
            try {
                if (inPreferredConfig == Bitmap.Config.RGB_565)
                    bitmap = BitmapFactory.decodeStream(is, null, getOptions(dm, context, 0, is, mode, optimizeMode, Bitmap.Config.RGB_565, 2));
                else
                    bitmap = BitmapFactory.decodeStream(is, null, getOptions(dm, context, 0, is, mode, optimizeMode, Bitmap.Config.RGB_565, scale));
            } catch (OutOfMemoryError ex2) {
                rewind(is);
                try {
                    // Third attempt: RGB_565 at factor 4 when RGB_565 was asked for at first,
                    // otherwise factor 2.
                    if (inPreferredConfig == Bitmap.Config.RGB_565)
                        bitmap = BitmapFactory.decodeStream(is, null, getOptions(dm, context, 0, is, mode, optimizeMode, Bitmap.Config.RGB_565, 4));
                    else
                        bitmap = BitmapFactory.decodeStream(is, null, getOptions(dm, context, 0, is, mode, optimizeMode, Bitmap.Config.RGB_565, 2));
                } catch (OutOfMemoryError ex3) {
                    rewind(is);
                    try {
                        // A fourth attempt happens only when the first did not use RGB_565, so
                        // both paths end at a quarter-size RGB_565 decode before giving up.
                        if (inPreferredConfig != Bitmap.Config.RGB_565)
                            bitmap = BitmapFactory.decodeStream(is, null, getOptions(dm, context, 0, is, mode, optimizeMode, Bitmap.Config.RGB_565, 4));
                    } catch (OutOfMemoryError ex4) {
                    }
                }
            }
        }
        // Null if every attempt ran out of memory or BitmapFactory could not decode the data.
        return bitmap;
    }

    /**
     * Puts the stream back where getBitmapFromInputStream marked it, so the next decode reads the
     * whole image.
     */
    private static void rewind(InputStream is) {
        try {
            if (is != null) is.reset();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Bitmap getBitmapFromDrawable(Context context, int id) {
        // The -1 selects the int-mode overload, which means the static mode is used.
        return getBitmapFromDrawable(context, id, -1);
    }

    public static Bitmap getBitmapFromDrawable(Context context, int id, Bitmap.Config inPreferredConfig) {
        // Unlike the matching stream overload, this one passes mode 1 rather than the static mode.
        return getBitmapFromDrawable(context, id, 1, optimizeMode, inPreferredConfig);
    }

    public static Bitmap getBitmapFromDrawable(Context context, int id, int mode) {
        return getBitmapFromDrawable(context, id, mode, optimizeMode);
    }

    public static Bitmap getBitmapFromDrawable(Context context, int id, int mode, boolean optimizeMode) {
        return getBitmapFromDrawable(context, id, mode, optimizeMode, inPreferredConfig);
    }

    public static Bitmap getBitmapFromDrawable(Context context, int id, int mode, boolean optimizeMode, Bitmap.Config inPreferredConfig) {
        return getBitmapFromDrawable(context, id, mode, optimizeMode, inPreferredConfig, -1);
    }

    public static Bitmap getBitmapFromDrawable(Context context, int id, int mode, boolean optimizeMode, Bitmap.Config inPreferredConfig, int scale) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Bitmap bitmap = null;
        try {
            // Resource decoding needs no mark or rewind, because decodeResource opens the resource
            // again on each attempt.
            bitmap = BitmapFactory.decodeResource(context.getResources(), id, getOptions(dm, context, id, null, mode, optimizeMode, inPreferredConfig, scale));
        } catch (OutOfMemoryError ex) {
            Log.e("TAG", "outOfMemory!");
            try {
                // Same fallback order as for streams: RGB_565 first, then factors 2 and 4.
                if (inPreferredConfig == Bitmap.Config.RGB_565)
                    bitmap = BitmapFactory.decodeResource(context.getResources(), id, getOptions(dm, context, id, null, mode, optimizeMode, Bitmap.Config.RGB_565, 2));
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), id, getOptions(dm, context, id, null, mode, optimizeMode, Bitmap.Config.RGB_565, scale));
            } catch (OutOfMemoryError ex2) {
                try {
                    if (inPreferredConfig == Bitmap.Config.RGB_565)
                        bitmap = BitmapFactory.decodeResource(context.getResources(), id, getOptions(dm, context, id, null, mode, optimizeMode, Bitmap.Config.RGB_565, 4));
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), id, getOptions(dm, context, id, null, mode, optimizeMode, Bitmap.Config.RGB_565, 2));
                } catch (OutOfMemoryError ex3) {
                    try {
                        if (inPreferredConfig != Bitmap.Config.RGB_565)
                            bitmap = BitmapFactory.decodeResource(context.getResources(), id, getOptions(dm, context, id, null, mode, optimizeMode, Bitmap.Config.RGB_565, 4));
                    } catch (OutOfMemoryError ex4) {
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Changes the default for every later call that passes -1 or uses an overload that reads the
     * static mode.
     */
    public static void setMode(int mode) {
        BitmapLoader.mode = mode;
    }

    /**
     * Builds the decode options. It picks sampling or plain native-size decoding from mode and
     * scale, then lets optimizeMode impose a factor of 2 when the caller gave no explicit scale.
     */
    private static BitmapFactory.Options getOptions(DisplayMetrics dm, Context context, int id, InputStream is, int mode, boolean optimizeMode, Bitmap.Config inPreferredConfig, int scale) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = inPreferredConfig;
        options.inPurgeable = true;
        options.inInputShareable = true;
        boolean scaleImage = false;
        int newscale;
        if (mode == -1) mode = BitmapLoader.mode;
        // scaleImage records whether the caller chose the factor, before the next line replaces -1
        // with the default.
        if (scale != -1) scaleImage = true;
        if (scale == -1) scale = BitmapLoader.scale;
        // Setting inDensity and inTargetDensity equal to the factor cancels out density scaling,
        // so only inSampleSize shrinks the image. For scale 2, an 800x600 image decodes to
        // 400x300.
        if (mode == 2 || scaleImage) {
            options.inSampleSize = scale;
            options.inDensity = scale;
            options.inTargetDensity = scale;
            options.inScaled = true;
        } else if (mode == 1) {
            // With inScaled false, the decoder does not resize the image for screen density.
            options.inScaled = false;
            options.inScreenDensity = dm.densityDpi;
            options.inTargetDensity = dm.densityDpi;
        }
        if (optimizeMode) {
            // getOptions runs as an argument to decodeStream. So for a stream, optimizeMemory
            // reads the header and rewinds before the main decode starts.
            if (is != null)
                newscale = optimizeMemory(context, 0, is);
            else
                newscale = optimizeMemory(context, id, null);
            // optimizeMemory returns only 0 or 2, so this applies at most a factor of 2, and an
            // explicit scale always takes precedence.
            if (newscale > 1 && !scaleImage) {
                options.inSampleSize = newscale;
                options.inDensity = newscale;
                options.inTargetDensity = newscale;
                options.inScaled = true;
            }
        }
        return options;
    }

    public static int getMaxHeapSize() {
        // The heap limit, in KB.
        return (int) Runtime.getRuntime().maxMemory() / Kb;
    }

    public static int getAllocatedMemory() {
        Runtime rt = Runtime.getRuntime();
        // The heap in use, in KB: the memory the runtime has claimed minus its free part.
        return (int) (rt.totalMemory() - rt.freeMemory()) / Kb;
    }

    /**
     * Decodes only the image bounds and estimates the decoded size in KB with a fourfold margin.
     * It returns 2 when that estimate exceeds the remaining heap, and 0 otherwise.
     */
    private static int optimizeMemory(Context context, int id, InputStream is) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (is != null) {
            BitmapFactory.decodeStream(is, null, options);
            // This rewind relies on the mark set in getBitmapFromInputStream, so the real decode
            // sees the whole image.
            rewind(is);
        } else
            BitmapFactory.decodeResource(context.getResources(), id, options);
        int height = options.outHeight;
        int width = options.outWidth;
        int bytesPerPixel;
        if (inPreferredConfig == Bitmap.Config.RGB_565) {
            bytesPerPixel = 2;
        } else {
            bytesPerPixel = 4;
        }
        int res = (height * width) * bytesPerPixel;
        int space = getMaxHeapSize() - getAllocatedMemory();  //максимум - занято = осталось
        // Example: 1000x1000 pixels at 2 bytes per pixel is 2,000,000 bytes; times 4 and divided
        // by 1024 gives 7812 KB, which is compared with the free heap in the same unit.
        res = res * 4 / Kb;
        if (res <= space)
            return 0;
        else
            return 2;

    }
}
