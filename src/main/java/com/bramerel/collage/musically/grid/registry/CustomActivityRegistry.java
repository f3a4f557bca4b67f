package com.bramerel.collage.musically.grid.registry;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.faceswap.changer.faceapp.gender.R;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerNavItem;

/**
 * The extension points of the home screen and the sticker library, in one place.
 */
public class CustomActivityRegistry {

    /**
     * Null when the current layout has no btn_frames view.
     */
    public static View getFrameButton(Activity activity) {
        return activity.findViewById(R.id.btn_frames);
    }

    // No frame editor is registered, so the home screen opens SquareArtActivity instead.
    public static Class getFrameActivityClass() {
        return null;
    }

    // No extra sticker groups are registered; the library shows only its built-in ones.
    public static int[][] getStickerGroups() {
        // Null rather than an empty array, so callers must check for null.
        return null;
    }

    // Null for the same reason: no extra groups, so no nav items for them.
    public static StickerNavItem[] getNavItems(Context context) {
        return null;
    }
}
