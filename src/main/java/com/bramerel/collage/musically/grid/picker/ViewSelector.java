package com.bramerel.collage.musically.grid.picker;

import android.app.Activity;
import android.view.View;

import com.faceswap.changer.faceapp.gender.R;

/**
 * Shows and hides the image source chooser that overlays the home screen.
 */
public class ViewSelector {

    public static final int MODE_CONTAINER = 0;
    public static final int MODE_ITEM = 1;

    // Each call is given the chooser view, so the host activity need not be kept.
    public ViewSelector(Activity activity) {
    }

    public void show(View container) {
        container.setVisibility(View.VISIBLE);
        // Above the fragment container, which may have been raised earlier.
        container.bringToFront();
    }

    // A source was chosen, or the tap landed on the dim background around the buttons.
    public void onItemClick(View target, View source, int id) {
        // Any other id leaves the chooser open.
        if (id == R.id.select_dialog_button_gallery || id == R.id.select_dialog_button_camera
                || id == R.id.select_image_container) {
            target.setVisibility(View.GONE);
        }
    }

    /**
     * True only when a visible chooser was hidden, consuming the back press; for a null or hidden
     * chooser the caller handles back itself.
     */
    public boolean handleBack(View container) {
        if (container == null || container.getVisibility() != View.VISIBLE) {
            return false;
        }
        container.setVisibility(View.GONE);
        return true;
    }
}
