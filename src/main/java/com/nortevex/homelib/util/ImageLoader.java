package com.nortevex.homelib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nortevex.homelib.expansionfiles.FileProvider;

import java.io.IOException;
import java.io.InputStream;

public class ImageLoader {
    public static Bitmap decodeBitmapFromAssets(String path) throws IOException {
        return decodeBitmapFromStream(FileProvider.getInstance().getInputStream(path));
    }

    public static Bitmap decodeSampledBitmapFromAssets(String path, int reqWidth, int reqHeight)
            throws IOException {
        // Opens the path twice because the bounds pass consumes the first stream. The second
        // stream is decoded in full.
        return decodeSampledBitmapFromStream(FileProvider.getInstance().getInputStream(path),
                FileProvider.getInstance().getInputStream(path), reqWidth, reqHeight);
    }

    /**
     * Closes the stream even when decoding throws, so callers must not reuse it.
     */
    public static Bitmap decodeBitmapFromStream(InputStream is) throws IOException {
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            is.close();
        }
    }

    /**
     * Scaling happens after a full decode, so peak memory holds the full-size bitmap. Both streams
     * are closed on every path.
     */
    public static Bitmap decodeSampledBitmapFromStream(InputStream is, InputStream isToLoad, int reqWidth, int reqHeight)
            throws IOException {
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);

            final float inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode the full bitmap from the second stream, then scale it by the computed factor
            Bitmap bmp = BitmapFactory.decodeStream(isToLoad);
            // Example: a 2000x1000 image with 500x500 requested gives factor 0.25 and a 500x250
            // result. A side that would round down to 0 keeps 1 pixel.
            bmp = Bitmap.createScaledBitmap(bmp,
                    Math.max(1, (int) (options.outWidth * inSampleSize)),
                    Math.max(1, (int) (options.outHeight * inSampleSize)),
                    false);
            return bmp;
        } finally {
            is.close();
            isToLoad.close();
        }
    }

    /**
     * Returns a multiplier, not BitmapFactory's power-of-two divisor. It is 1 when the image
     * already fits, so it never upscales.
     */
    public static float calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        float inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final float heightRatio = (float) reqHeight / (float) height;
            final float widthRatio = (float) reqWidth / (float) width;

            // Choose the smallest ratio as scale factor, so that the scaled
            // image fits within the requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

}
