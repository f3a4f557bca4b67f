/*
 * Tests the tilt tool of the square editor on a checkerboard photo, whose fine pattern any blur
 * wipes out. After a mode is applied, the shown bitmap is compared block by block with the
 * original to find which areas stayed sharp. Touch events built by hand drive the tool's
 * controller: one finger moves the focus, and two fingers scale and turn it.
 */
package com.bramerel.collage.musically.grid.tilt;

import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.*;
import android.os.*;
import android.view.*;
import android.widget.ImageView;
import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;
import com.faceswap.changer.faceapp.gender.R;
import java.io.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TiltTest {
    SquareArtActivity a;
    Bitmap before;

    // The editor as the home screen opens it, on a 400x400 checkerboard (4px cells).
    @Before
    public void editor() throws Exception {
        Bitmap b = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // The row is i / 400, so i / 1600 is row / 4 and i % 400 / 4 is column / 4. An odd sum
        // gives -1 (0xFFFFFFFF, opaque white) and an even sum gives 0. For i = 404, column 4 and
        // row 1 give 1 + 0, so the pixel is white.
        for (int i = 0; i < 160000; i++) b.setPixel(i % 400, i / 400, (i % 400 / 4 + i / 1600) % 2 * -1);
        File f = new File(Environment.getExternalStorageDirectory(), "t.jpg");
        try (OutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 100, o);
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SquareArtActivity.class);
        i.putExtra("selectedImagePath", f.getPath()).putExtra("isSession", false).putExtra("MAX_SIZE", 400);
        a = Robolectric.buildActivity(SquareArtActivity.class, i).setup().get();
        before = shown();
    }

    void click(int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    Bitmap shown() {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.square_view)).getDrawable()).getBitmap();
    }

    TiltView open(int mode) {
        click(R.id.button_tilt);
        click(mode);
        return (TiltView) ((ViewGroup) a.findViewById(R.id.tilt_view_container)).getChildAt(0);
    }

    void ok() {
        click(R.id.tilt_ok);
        assertNull(a.findViewById(R.id.tilt_ok));
    }

    // 16x16 blocks of the shown photo at (x, y): as the original (sharp) or far from it.
    void check(boolean sharp, int... xy) {
        for (int k = 0; k < xy.length; k += 2) {
            // Each block is centred on the given point, reaching 8 px either way.
            int d = 0, x = xy[k] - 8, y = xy[k + 1] - 8;
            for (int i = 0; i < 256; i++)
                d += Math.abs(Color.red(shown().getPixel(x + i % 16, y + i / 16)) - Color.red(before.getPixel(x + i % 16, y + i / 16)));
            // Sharp allows a mean red difference under 2 per pixel (512 / 256), while blurred
            // needs a mean above 60.
            assertTrue(xy[k] + "," + xy[k + 1], sharp ? d < 512 : d > 256 * 60);
        }
    }

    boolean marked(int id) {
        Drawable bg = a.findViewById(id).getBackground();
        // A chosen mode button gets the pressed footer colour as a plain ColorDrawable background.
        return bg instanceof ColorDrawable
                && ((ColorDrawable) bg).getColor() == a.getColor(R.color.lib_footer_button_color_pressed);
    }

    static void touch(TiltView v, int action, float... p) {
        PointerCoords[] c = new PointerCoords[p.length / 2];
        for (int i = 0; i < c.length; i++) {
            c[i] = new PointerCoords();
            c[i].x = p[2 * i];
            c[i].y = p[2 * i + 1];
        }
        // Pointer ids 0 and 1 cover up to two fingers, and 0x1002 is
        // InputDevice.SOURCE_TOUCHSCREEN.
        v.dispatchTouchEvent(obtain(0, 0, action, c.length, new int[] {0, 1}, c, 0, 1, 1, 0, 0, 0x1002, 0));
    }

    @Test
    public void radialKeepsCentreBlursCorners() {
        open(R.id.tilt_button_radial);
        ok();
        check(true, 200, 200);
        // Each corner block sits 8 px in from the photo edges.
        check(false, 8, 8, 391, 8, 8, 391, 391, 391);
    }

    @Test
    public void linearBlursAboveAndBelowBand() {
        open(R.id.tilt_button_linear);
        ok();
        check(true, 200, 200, 8, 200, 391, 200);
        // The band is horizontal: sharp across the whole middle row and blurred at the top and
        // bottom.
        check(false, 200, 8, 200, 391);
    }

    @Test
    public void noneChangesNothing() {
        open(R.id.tilt_button_radial);
        click(R.id.tilt_button_none);
        ok();
        assertTrue(shown().sameAs(before));
    }

    @Test
    public void cancelAndBackCloseToolLeavingPhoto() {
        open(R.id.tilt_button_radial);
        click(R.id.tilt_cancel);
        assertNull(a.findViewById(R.id.tilt_ok));
        open(R.id.tilt_button_linear);
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.findViewById(R.id.tilt_ok));
        assertFalse(a.isFinishing());
        // Neither cancel nor back replaces the shown bitmap.
        assertSame(before, shown());
    }

    @Test
    public void reopeningMarksModeLastApplied() {
        click(R.id.button_tilt);
        assertTrue(marked(R.id.tilt_button_none));
        click(R.id.tilt_cancel);
        open(R.id.tilt_button_linear);
        ok();
        // Cancelling a radial preview does not replace the linear mode already applied.
        open(R.id.tilt_button_radial);
        click(R.id.tilt_cancel);
        click(R.id.button_tilt);
        assertTrue(marked(R.id.tilt_button_linear));
        assertFalse(marked(R.id.tilt_button_none) || marked(R.id.tilt_button_radial));
    }

    @Test
    public void dragMovesCentreClampedToPhoto() {
        TiltView v = open(R.id.tilt_button_radial);
        touch(v, ACTION_DOWN, 100, 100);
        // The move goes far past the bottom-left corner. The centre stops at the photo edge, so
        // only that corner stays sharp.
        touch(v, ACTION_MOVE, -999, v.controller.photoRect.height() * 9);
        ok();
        check(true, 8, 391);
        check(false, 200, 200, 8, 8, 100, 391);
    }

    @Test
    public void pinchScalesWithinLimitsTwistTurns() {
        TiltView v = open(R.id.tilt_button_linear);
        TiltState s = v.controller.state;
        float x = v.controller.photoRect.centerX(), y = v.controller.photoRect.centerY();
        touch(v, ACTION_DOWN, x, y);
        touch(v, ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, x, y, x + 40, y);
        // The finger spacing doubles from 40 to 80 and turns from horizontal to vertical, and the
        // size becomes 0.5.
        touch(v, ACTION_MOVE, x, y, x, y + 80);
        assertEquals(0.5F, s.size, 1e-4);
        // A huge spacing is clamped to a size of 1, and a tiny spacing to 0.05.
        touch(v, ACTION_MOVE, x, y, x, y + 4000);
        assertEquals(1F, s.size, 0);
        touch(v, ACTION_MOVE, x, y, x, y + 0.5F);
        assertEquals(0.05F, s.size, 0);
        // one finger left after a pinch: no drag
        touch(v, ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT, x, y, x, y + 1);
        // This single-finger move must not drag the centre.
        touch(v, ACTION_MOVE, 0, 0);
        ok();
        check(true, 200, 8, 200, 391);
        // At size 0.05 the band, now vertical, is so narrow that 25 px right of the centre is
        // already blurred.
        check(false, 8, 200, 391, 200, 225, 200);
    }
}
