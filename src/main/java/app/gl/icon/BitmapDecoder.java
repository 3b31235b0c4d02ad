/*
 * Decodes an image file at a reduced size tied to the screen's real pixel size. loadScaledBitmap
 * picks a target box: the full screen, or a square whose side is half the screen height.
 * decodeSampledFile reads only the bounds, asks calculateSampleSize for a power-of-two step, and
 * then decodes again with it. A missing file or an out-of-memory error gives null.
 */
package app.gl.icon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;

public class BitmapDecoder {

    /**
     * Starts at 1 when full and at 2 otherwise, then doubles while both halved dimensions divided
     * by the step still exceed the target. Example: an 8000x6000 image with target 960, not full,
     * gives halves 4000x3000; step 2 gives 2000 and 1500, both above 960, so the step becomes 4;
     * then 750 is not above 960, so the result is 4. A non-full image smaller than the target
     * still gets 2.
     */
    private int calculateSampleSize (BitmapFactory.Options options, int reqWidth, int reqHeight, boolean full) {

        final int originalWidth = options.outWidth, originalHeight = options.outHeight;
        int sample = full? 1 : 2;

        if (originalHeight > reqHeight || originalWidth > reqWidth) {
            final int halfWidth = originalWidth / 2, halfHeight = originalHeight / 2;
            while (((halfHeight / sample) > reqHeight) && ((halfWidth / sample) > reqWidth)) {
                sample *= 2;
            }
        }

        return sample;
    }

    private Bitmap decodeSampledFile(String pathname, int reqWidth, int reqHeight, boolean full) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;

        try {
            BitmapFactory.decodeFile(pathname, options);
        } catch (OutOfMemoryError e) {
            return null;
        }

        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight, full);
        // Clearing this flag is what makes the second decode return a bitmap.
        options.inJustDecodeBounds = false;

        try {
            return BitmapFactory.decodeFile(pathname, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    private Point getScreenSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point screenSize = new Point();
        display.getRealSize(screenSize);
        return screenSize;
    }

    public Bitmap loadScaledBitmap(String path, Context context, boolean full) {

        Point screenSize = getScreenSize(context);

        int width = screenSize.x;
        int height = screenSize.y;

        if (!(new File(path)).exists()) return null;

        if (full) {
            return decodeSampledFile(path, width, height, full);
        } else {
            int half = height / 2;
            return decodeSampledFile(path, half, half, full);
        }
    }

}
