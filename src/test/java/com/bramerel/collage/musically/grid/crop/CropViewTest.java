/*
 * Checks CropView's crop rectangle in view pixels and, through getLeftPos and the other getters,
 * in source pixels. The tests cover preset ratio modes, handle drags, whole-crop drags and views
 * built from a file path instead of a bitmap. They also check that
 * ImageSizeChecker.decodeScaledBitmap picks a sample size for a width limit and reports the file's
 * height.
 */
package com.bramerel.collage.musically.grid.crop;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CropViewTest {
    private static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE;

    // 320x470 view: offset 10, image 150x100 shown at scale 2 over x 10..310, y 10..210
    private static CropView view(int sourceScale) {
        Bitmap b = Bitmap.createBitmap(150, 100, Bitmap.Config.ARGB_8888);
        // sourceScale multiplies the bitmap-pixel positions the getters report. It does not affect
        // the on-screen geometry asserted elsewhere.
        return new CropView(RuntimeEnvironment.getApplication(), null, 320, 470, b, sourceScale);
    }

    private static void touch(CropView v, int action, float x, float y) {
        // Arguments are downTime, eventTime, action, x, y and metaState. Only one pointer is ever
        // simulated.
        v.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void assertRect(CropView v, float... ltrb) {
        // Order is left, top, right, bottom, with a one-pixel tolerance for float rounding.
        assertArrayEquals(ltrb, new float[]{v.cropTopLeft.x, v.cropTopLeft.y, v.cropBottomRight.x, v.cropBottomRight.y}, 1);
    }

    @Test
    public void modesGiveLargestCentredRectOfTheirRatio() {
        CropView v = view(1);
        v.setMode(CropView.MODE_NONE);
        assertRect(v, 10, 10, 310, 210);
        float[] ratios = {1, 2, .5f, 1.5f, 2 / 3f, 4 / 3f, .75f, .8f, 5 / 7f, 16 / 9f};
        for (int m = 1; m <= 10; m++) {
            v.setMode(m);
            // The shown image is 300x200, a ratio of 1.5. Wider ratios take the full width and
            // narrower ones the full height. For example, 16/9 gives w=300 and h=168.75, and 0.5
            // gives w=100 and h=200 with l=110.
            float r = ratios[m - 1], w = r >= 1.5f ? 300 : 200 * r, h = w / r; // 3:2 image
            float l = 10 + (300 - w) / 2, t = 10 + (200 - h) / 2;
            assertRect(v, l, t, l + w, t + h);
        }
        v.setMode(CropView.MODE_4_3);
        // Modes 11 and -1 are out of range and must be ignored. The mode stays 4:3, whose rect is
        // w=266.7 and l=10+16.7=26.7, as asserted below.
        v.setMode(11);
        v.setMode(-1);
        assertEquals(CropView.MODE_4_3, v.mode);
        assertRect(v, 26.7f, 10, 293.3f, 210);
    }

    @Test
    public void handleDragsAreClampedOrDropped() {
        CropView v = view(1);
        // A press on the top-left corner grabs that handle, so the moves resize from there while
        // the bottom-right corner stays put.
        touch(v, DOWN, 10, 10);
        touch(v, MOVE, 60, 40);
        assertRect(v, 60, 40, 310, 210);
        touch(v, MOVE, -30, -30); // past the image: clamped
        assertRect(v, 10, 10, 310, 210);
        // This would leave a width of 310-280=30 view pixels.
        touch(v, MOVE, 280, 50); // side under minCropSize: dropped
        assertRect(v, 10, 10, 310, 210);
        v.setMode(CropView.MODE_1_1); // dragging inside moves the crop, same size, kept inside
        // The square is the full height of 200 and is centred: l=10+(300-200)/2=60.
        assertRect(v, 60, 10, 260, 210);
        // Pressing the square's centre, away from any handle, starts a move of the whole crop.
        touch(v, DOWN, 160, 110);
        // The shift of +1000 is stopped at the image edge. The right edge lands on 310 and the
        // width stays at 200.
        touch(v, MOVE, 1160, 1110);
        assertRect(v, 110, 10, 310, 210);
        touch(v, MOVE, -1000, -1000);
        assertRect(v, 10, 10, 210, 210);
    }

    @Test
    public void positionsAreInSourcePixels() throws Exception {
        CropView v = view(3);
        v.setMode(CropView.MODE_1_1);
        // View x 60 is bitmap x (60-10)/2=25, and 25 times sourceScale 3 gives 75. The right edge
        // 260 maps to 125*3=375.
        assertEquals(75, v.getLeftPos());
        assertEquals(0, v.getTopPos());
        assertEquals(375, v.getRightPos());
        assertEquals(300, v.getBottomPos());

        File f = new File(Environment.getExternalStorageDirectory(), "big.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(1001, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // One-element arrays act as out-parameters for the chosen sample size and the height.
        int[] scaled = new int[1], height = new int[1];
        // Each pair is {width limit, expected sample size}. 1001 fits whole, 1000 needs 2, and 500
        // needs 4 because 1001/2=500.5 is still too wide. The decoded width must lie between
        // 1001/size and the limit.
        for (int[] c : new int[][]{{1001, 1}, {1000, 2}, {500, 4}}) {
            Bitmap b = ImageSizeChecker.decodeScaledBitmap(f.getPath(), c[0], scaled, height);
            assertEquals(c[1], scaled[0]);
            assertTrue(b.getWidth() <= c[0] && b.getWidth() >= 1001 / c[1]);
        }
        // After the last decode at size 4, the reported height is still the file's 600, not the
        // decoded 150.
        assertEquals(600, height[0]);
        // without a bitmap it decodes the file at getMaxSize and reports full-size positions
        CropView d = new CropView(RuntimeEnvironment.getApplication(), f.getPath(), 320, 470, null, 1);
        // Tolerance 3 allows for rounding when the downscaled decode is mapped back to full-size
        // pixels.
        assertEquals(1001, d.getRightPos(), 3);
        assertEquals(600, d.getBottomPos());
        // An empty path decodes to nothing. The calls below only check that mode changes, touches
        // and drawing do not throw.
        CropView n = new CropView(d.getContext(), "", 320, 470, null, 1); // undecodable
        n.setMode(0);
        touch(n, DOWN, 10, 10);
        n.draw(new android.graphics.Canvas(Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888)));
    }
}
