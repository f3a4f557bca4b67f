package com.bramerel.collage.musically.grid.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.bramerel.collage.musically.grid.collage.ScreenUtils;

import java.io.File;

public class ImageSizeChecker {

    /**
     * Source width and height from the header only, or null when the file is no decodable image.
     * maxSize is the editing size the caller will decode at; the size returned is not capped by it.
     */
    public static Point getImageSize(File file, int maxSize) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled; no pixels are allocated and decodeFile returns
        // null.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), opts);
        // The decoder leaves a non-positive size when the header cannot be read, as for a missing
        // file.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        return new Point(opts.outWidth, opts.outHeight);
    }

    /**
     * Decodes with the smallest power-of-two sample size whose longer side fits maxSize;
     * scaled[0] gets that sample size and height[0] the source height. Null when not decodable.
     */
    public static Bitmap decodeScaledBitmap(String path, int maxSize, int[] scaled, int[] height) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        // 4000x3000 with maxSize 1500: 4000 and 2000 are too large, 1000 fits, so the sample is 4.
        int longer = Math.max(opts.outWidth, opts.outHeight);
        int sample = 1;
        // Rounds up, as decoders do, so the decoded side never exceeds maxSize.
        while ((longer + sample - 1) / sample > maxSize) {
            sample *= 2;
        }
        // Both arrays must have at least one element.
        scaled[0] = sample;
        height[0] = opts.outHeight;
        // The same options are reused so the computed sample size applies to the real decode.
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }

    // The same size the home screen passes to the editor as MAX_SIZE.
    public static int getMaxSize(Context context) {
        return ScreenUtils.getMaxImageSize(context, 1, 1500.0F);
    }
}
