/*
 * Tests for LightFilter and LightFilterHelper. In SquareArtActivity, the filter button must apply
 * each filter to the unfiltered photo and wrap around after the last one. Curve lookup tables must
 * pass through their points and hold flat past the ends. Every raw resource named "bw…" must
 * remove all colour. Zero intensity must leave pixels unchanged, and the offsets must leave the
 * area above and left of them untouched.
 */
package com.bramerel.collage.musically.grid.lightfilter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;
import com.faceswap.changer.faceapp.gender.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LightFilterTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    // Colourful, no grey pixel.
    private static Bitmap photo() {
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 40; x++) b.setPixel(x, y, Color.rgb(x * 6, y * 6, 255 - x * 3 - y * 3));
        return b;
    }

    private static int[] px(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        // Row-major, with a stride equal to the width.
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    private static Bitmap shown(Activity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.square_view)).getDrawable()).getBitmap();
    }

    @Test
    public void filterButtonCyclesFiltersOverUnfilteredPhoto() throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "f.jpg");
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        photo().compress(Bitmap.CompressFormat.JPEG, 95, jpg);
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(jpg.toByteArray());
        }
        Intent it = new Intent(ctx, SquareArtActivity.class).putExtra("selectedImagePath", f.getPath())
                .putExtra("isSession", false).putExtra("MAX_SIZE", 200);
        Activity a = Robolectric.buildActivity(SquareArtActivity.class, it).setup().get();
        Bitmap orig = shown(a).copy(Bitmap.Config.ARGB_8888, true);
        View filter = a.findViewById(R.id.button_filter);
        filter.performClick();
        int[] first = px(shown(a));
        String firstToast = ShadowToast.getTextOfLatestToast();
        // The first press must change the photo.
        assertFalse(Arrays.equals(px(orig), first));
        filter.performClick();
        LightFilterHelper helper = new LightFilterHelper(ctx);
        helper.applyFilterAt(orig, 1);
        // The second press must show filter 1 applied to the original photo, not layered on top of
        // filter 0.
        assertArrayEquals(px(orig), px(shown(a)));
        // This brings the total to filters.size()+1 presses. The shown filter is (presses-1) mod
        // size, so it wraps back to filter 0; with five filters, six presses give 5 mod 5 = 0.
        for (int i = 2; i <= helper.filters.size(); i++) filter.performClick();
        assertArrayEquals(first, px(shown(a)));
        assertEquals(firstToast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void curveLutPassesThroughPointsAndHoldsEnds() {
        int[] lut = new int[256];
        // Filled with -1, so any entry buildCurveLut leaves unwritten would fail the range check.
        Arrays.fill(lut, -1);
        LightFilterHelper.buildCurveLut(new CurvePoint[]{
                new CurvePoint(10, 30), new CurvePoint(128, 100), new CurvePoint(255, 240)}, lut);
        // Entries left of the first point take its output of 30.
        for (int x = 0; x <= 10; x++) assertEquals(30, lut[x]);
        assertEquals(100, lut[128]);
        assertEquals(240, lut[255]);
        Arrays.fill(lut, -1);
        LightFilterHelper.buildCurveLut(new CurvePoint[]{
                new CurvePoint(0, 5), new CurvePoint(100, 50), new CurvePoint(200, 220)}, lut);
        assertEquals(5, lut[0]);
        assertEquals(50, lut[100]);
        // Entries right of the last point take its output of 220.
        for (int x = 200; x < 256; x++) assertEquals(220, lut[x]);
        for (int v : lut) assertTrue(v >= 0 && v <= 255);
    }

    @Test
    public void bwFiltersLeaveNoColour() throws Exception {
        int n = 0;
        for (Field f : R.raw.class.getFields()) {
            // Any raw resource whose name starts with "bw" counts as a black-and-white filter.
            if (!f.getName().startsWith("bw")) continue;
            n++;
            Bitmap b = photo();
            LightFilterHelper.applyFilter(b, LightFilter.fromResource(ctx, f.getInt(null)));
            for (int c : px(b))
                assertTrue(f.getName(), Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
        }
        // Exactly nine resources must match, so adding or removing one fails here.
        assertEquals(9, n);
    }

    @Test
    public void intensityZeroAndBoundsKeepPixels() throws Exception {
        // retrosepia changes every pixel through curves, tint, noise and vignette
        LightFilter lf = LightFilter.fromResource(ctx, R.raw.retrosepia);
        Field in = LightFilter.class.getDeclaredField("intensity");
        in.setAccessible(true);
        // intensity is set to 0 through reflection before the filter is applied.
        in.setFloat(lf, 0f);
        Bitmap b = photo();
        LightFilterHelper.applyFilter(b, lf);
        // At intensity 0, every pixel must equal a fresh copy of the photo.
        assertArrayEquals(px(photo()), px(b));

        lf = LightFilter.fromResource(ctx, R.raw.bw);
        lf.offsetX = 10;
        lf.offsetY = 5;
        // b still matches photo(), so the bw filter runs on the unfiltered image.
        LightFilterHelper.applyFilter(b, lf);
        Bitmap o = photo();
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 40; x++)
                assertEquals(x + "," + y, x < 10 || y < 5, o.getPixel(x, y) == b.getPixel(x, y));
    }
}
