package com.bramerel.collage.musically.grid.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * One image file, decoded whole or reduced by a sample size.
 */
public class BitmapSource {
    private final String path;

    public BitmapSource(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * Full resolution, so large photos cost their full memory; null when the file cannot be
     * decoded.
     */
    public Bitmap loadBitmap() {
        return BitmapFactory.decodeFile(path);
    }

    // inSampleSize 4 keeps every fourth pixel in each direction, a sixteenth of the memory.
    public Bitmap loadSampledBitmap(int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Values below 1 act as 1, and the decoder rounds other values down to a power of two.
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
