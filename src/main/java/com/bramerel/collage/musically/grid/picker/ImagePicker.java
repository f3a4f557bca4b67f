package com.bramerel.collage.musically.grid.picker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.faceswap.changer.faceapp.gender.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a gallery result into a file path the editor can open.
 */
public class ImagePicker {

    public interface PickListener {
        void onImagePicked();
    }

    private final Activity activity;
    private PickListener listener;
    /**
     * Read by the host in onImagePicked; it keeps the last successful pick.
     */
    public String selectedImagePath;

    public ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public void setPickListener(PickListener listener) {
        this.listener = listener;
    }

    /**
     * data is the result Intent of a gallery pick; when the pick was cancelled it holds no Uri, so
     * nothing happens and the listener is not called.
     */
    public void onGalleryResult(Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return;
        }
        if ("content".equals(uri.getScheme())) {
            // A content Uri has no readable path, so the image is copied to a file first; the
            // fixed name means each pick replaces the previous copy.
            File copy = new File(activity.getCacheDir(), "picked_image");
            // Both streams are closed when the block exits, on failure too.
            try (InputStream in = activity.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(copy)) {
                if (in == null) {
                    // The provider gave no stream, e.g. it crashed.
                    throw new FileNotFoundException(uri.toString());
                }
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, which ends the copy.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // The path keeps its previous value and the listener is not called; any partial
                // copy stays in the cache.
                Toast.makeText(activity, R.string.exception_load_bitmap, Toast.LENGTH_SHORT).show();
                return;
            }
            selectedImagePath = copy.getPath();
        } else {
            // For a file Uri the path names the file itself, so no copy is needed.
            selectedImagePath = uri.getPath();
        }
        // The listener is optional.
        if (listener != null) {
            listener.onImagePicked();
        }
    }
}
