package com.bramerel.collage.musically.grid.collage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.faceswap.changer.faceapp.gender.R;

public class ScreenUtils {

    /**
     * Home screen title: bold, 30sp, in the primary colour, with a black_50 shadow of radius 3
     * offset 1 right and 2 down.
     */
    public static void styleTitle(Activity activity, TextView title) {
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        title.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        title.setShadowLayer(3, 1, 2, ContextCompat.getColor(activity, R.color.black_50));
    }

    /**
     * Images share the screen, so each gets the larger screen side divided by sqrt(imageCount),
     * capped at max: 1 image on a 1920-pixel screen with max 1500 gives 1500.
     */
    public static int getMaxImageSize(Context context, int imageCount, float max) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int larger = Math.max(dm.widthPixels, dm.heightPixels);
        // The sqrt keeps the images near one screen of area in total: 4 images on 1920 get 960
        // each. imageCount 0 divides to infinity, so the result is max.
        return (int) Math.min(larger / Math.sqrt(imageCount), max);
    }

    // The chooser would still cover the home screen when the user comes back from the editor.
    public static void prepareEditorLaunch(Activity activity) {
        // Throws NullPointerException if the activity's layout has no select_image_container.
        activity.findViewById(R.id.select_image_container).setVisibility(View.GONE);
    }
}
