/*
 * Runs the square editor on a photo picked through the home screen, so the editor receives the
 * same intent MainCollageActivity builds. The tests check that the photo is padded to a square,
 * that a square crop replaces it, and that cancel and back leave it as it was. They also check
 * that a saved image shows up in My Collages and that an unreadable file closes the editor with an
 * error toast. Colours are compared coarsely because every photo passes through JPEG.
 */
package com.bramerel.collage.musically.grid.shapeimage.art;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.bramerel.collage.musically.grid.crop.CropView;
import com.bramerel.collage.musically.grid.picartcollage.MainCollageActivity;
import com.bramerel.collage.musically.grid.storage.StorageUtils;
import com.faceswap.changer.faceapp.gender.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SquareArtActivityTest {

    private static MainCollageActivity home() {
        var app = RuntimeEnvironment.getApplication();
        // Granting storage and creating privacyPolicy let the home screen open the chooser without
        // a permission prompt or the policy dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new File(app.getFilesDir(), "privacyPolicy").mkdirs();
        return Robolectric.buildActivity(MainCollageActivity.class).setup().get();
    }

    // 200x100 JPEG, left half red, right half blue
    private static File photo() throws Exception {
        int[] px = new int[20000];
        for (int i = 0; i < px.length; i++)
            px[i] = i % 200 < 100 ? Color.RED : Color.BLUE;
        File f = new File(Environment.getExternalStorageDirectory(), "p.jpg");
        try (var out = new FileOutputStream(f)) {
            Bitmap.createBitmap(px, 200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return f;
    }

    private static SquareArtActivity pick(File f) {
        MainCollageActivity main = home();
        click(main, R.id.btn_templates);
        click(main, R.id.select_dialog_button_gallery);
        var gallery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(102, gallery.requestCode);
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // The home screen builds the editor intent, which is then handed to a fresh
        // SquareArtActivity.
        Intent editor = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SquareArtActivity.class.getName(), editor.getComponent().getClassName());
        return Robolectric.buildActivity(SquareArtActivity.class, editor).setup().get();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertColor(int expected, int actual) {
        // The mask keeps the top two bits of each colour channel, which tolerates JPEG drift. For
        // example, a decoded 0xFA0405 and pure red 0xFF0000 both give 0xC00000.
        assertEquals(expected & 0xC0C0C0, actual & 0xC0C0C0);
    }

    private static int toolViews(Activity a) {
        // An open crop tool leaves one child here, and zero means the tool is closed.
        return ((ViewGroup) a.findViewById(R.id.tool_container)).getChildCount();
    }

    @Test
    public void showsPickedPhoto() throws Exception {
        SquareArtActivity a = pick(photo());
        Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.square_view)).getDrawable()).getBitmap();
        // The 200x100 photo is shown on a 200x200 bitmap: white above it at row 20, and red and
        // blue on either side of column 100 at mid-height.
        assertEquals(200, shown.getWidth());
        assertEquals(200, shown.getHeight());
        assertColor(Color.WHITE, shown.getPixel(100, 20));
        assertColor(Color.RED, shown.getPixel(40, 100));
        assertColor(Color.BLUE, shown.getPixel(160, 100));
    }

    @Test
    public void cropSquareAndApply() throws Exception {
        SquareArtActivity a = pick(photo());
        click(a, R.id.button_crop);
        click(a, R.id.button2);
        var v = (CropView) ((ViewGroup) a.findViewById(R.id.crop_view_container)).getChildAt(0);
        // After button2 the crop frame is a 100x100 square, as tall as the photo.
        int w = v.getRightPos() - v.getLeftPos(), h = v.getBottomPos() - v.getTopPos();
        assertEquals(100, w);
        assertEquals(100, h);
        click(a, R.id.button_apply_action);
        assertEquals(w, a.photo.getWidth());
        assertEquals(h, a.photo.getHeight());
        // Both colours survive in the 100x100 result, so the square spans the red and blue
        // boundary at column 100.
        assertColor(Color.RED, a.photo.getPixel(20, 50));
        assertColor(Color.BLUE, a.photo.getPixel(80, 50));
        assertEquals(0, toolViews(a));
    }

    @Test
    public void cancelAndBackKeepPhoto() throws Exception {
        SquareArtActivity a = pick(photo());
        // Kept to prove that cancel and back leave the very same bitmap object in place.
        Bitmap before = a.photo;
        click(a, R.id.button_crop);
        click(a, R.id.button2);
        click(a, R.id.button_cancel_action);
        assertEquals(0, toolViews(a));
        click(a, R.id.button_crop);
        assertEquals(1, toolViews(a));
        // Back closes the open tool instead of leaving the editor.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, toolViews(a));
        assertFalse(a.isFinishing());
        assertSame(before, a.photo);
    }

    @Test
    public void saveIsListedInMyCollages() throws Exception {
        SquareArtActivity a = pick(photo());
        click(a, R.id.button_save);
        // The storage directory holds only the one saved file, and the toast names its absolute
        // path.
        File[] saved = new File(StorageUtils.getStoragePath(a)).listFiles();
        assertEquals(1, saved.length);
        assertEquals(a.getString(R.string.editor_saved, saved[0].getAbsolutePath()), ShadowToast.getTextOfLatestToast());
        MainCollageActivity main = home();
        click(main, R.id.btn_mycollages);
        var grid = ((GridView) main.findViewById(R.id.gallery_grid)).getAdapter();
        assertEquals(1, grid.getCount());
        // A new home screen's My Collages grid lists that file as its only item.
        assertEquals(saved[0], grid.getItem(0));
    }

    @Test
    public void undecodableFileClosesEditor() throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "note.txt");
        Files.write(f.toPath(), "text".getBytes());
        // Plain text cannot be decoded as a bitmap, so the editor finishes and shows the load
        // error toast.
        SquareArtActivity a = pick(f);
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.exception_load_bitmap), ShadowToast.getTextOfLatestToast());
    }
}
