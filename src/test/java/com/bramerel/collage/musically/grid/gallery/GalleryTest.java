/*
 * Robolectric tests for the gallery that MainCollageActivity opens from its home buttons. Photos
 * are written as small solid JPEGs to public storage folders. The tests check that the grid lists
 * them in the expected order with real thumbnails and that a tap starts SquareArtActivity for
 * result with the photo's path and extras. They also cover the saved-works list, the empty-grid
 * message and how back presses close the gallery before the exit toast.
 */
package com.bramerel.collage.musically.grid.gallery;

import static android.os.Environment.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.*;
import android.os.Looper;
import android.widget.*;
import com.bramerel.collage.musically.grid.collage.*;
import com.bramerel.collage.musically.grid.loader.BitmapLoadTask;
import com.bramerel.collage.musically.grid.picartcollage.MainCollageActivity;
import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;
import com.bramerel.collage.musically.grid.storage.StorageUtils;
import com.faceswap.changer.faceapp.gender.R;
import java.io.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private MainCollageActivity home;

    @Before
    public void launch() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Grants storage permission before the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "privacyPolicy").mkdirs();
        home = Robolectric.buildActivity(MainCollageActivity.class).setup().get();
    }

    private static File photo(File dir, int color, long time) throws IOException {
        dir.mkdirs();
        File f = new File(dir, color + ".jpg");
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (OutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Modification times set the grid order. Red at 9000000 is newer than blue at 8000000, and
        // the tests expect red at position 0 and blue at position 1.
        f.setLastModified(time);
        return f;
    }

    private static File[] twoPhotos() throws IOException {
        // The photos go in two different public folders, DCIM/Camera and Pictures, so the gallery
        // must collect both.
        return new File[]{photo(new File(getExternalStoragePublicDirectory(DIRECTORY_DCIM), "Camera"), Color.RED, 9000000),
                photo(getExternalStoragePublicDirectory(DIRECTORY_PICTURES), Color.BLUE, 8000000)};
    }

    private GridView click(int id) {
        home.findViewById(id).performClick();
        // Runs the work the click posted to the main looper, such as showing the fragment, before
        // the grid is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (GridView) home.findViewById(R.id.gallery_grid);
    }

    private Intent tap(GridView grid, int position, File photo) {
        grid.performItemClick(grid.getChildAt(position), position, position);
        // getNextStartedActivityForResult only returns activities started for a result. A plain
        // startActivity would leave it null here.
        Intent it = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(SquareArtActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(photo.getPath(), it.getStringExtra("selectedImagePath"));
        // The editor's MAX_SIZE must equal ScreenUtils.getMaxImageSize(home, 1, 1500f).
        assertEquals(ScreenUtils.getMaxImageSize(home, 1, 1500f), it.getIntExtra("MAX_SIZE", 0));
        // Building the editor from the same intent checks that it accepts these extras and does
        // not finish at once.
        assertFalse(Robolectric.buildActivity(SquareArtActivity.class, it).setup().get().isFinishing());
        return it;
    }

    @Test
    public void gridCreateAndShapesShowPhotoThumbnails() throws IOException {
        twoPhotos();
        for (int id : new int[]{R.id.btn_grids, R.id.btn_create, R.id.btn_shapes}) {
            // Starts a fresh activity for each button, on top of the one from @Before, so each
            // click starts from the home screen.
            launch();
            GridView grid = click(id);
            assertTrue(CollageFactory.findGalleryFragment(home).isVisible());
            assertEquals(2, grid.getCount());
            int i = 0;
            for (int color : new int[]{Color.RED, Color.BLUE}) {
                Drawable d = ((ImageView) grid.getChildAt(i++)).getDrawable();
                assertFalse(d instanceof BitmapLoadTask.LoaderDrawable);
                int p = ((BitmapDrawable) d).getBitmap().getPixel(4, 4);
                // Checks the centre pixel channel by channel, with s = 0, 8 and 16 covering blue,
                // green and red and skipping alpha. The tolerance of 8 absorbs the shift from JPEG
                // compression.
                for (int s = 0; s < 24; s += 8) assertEquals(color >> s & 255, p >> s & 255, 8);
            }
        }
    }

    @Test
    public void tapOpensEditorOnThatPhoto() throws IOException {
        File older = twoPhotos()[1];
        for (int id : new int[]{R.id.btn_grids, R.id.btn_shapes}) {
            launch();
            // Position 1 is the older, blue photo. Only the shapes button should set isShapeView
            // to true.
            assertEquals(id == R.id.btn_shapes, tap(click(id), 1, older).getBooleanExtra("isShapeView", false));
        }
    }

    @Test
    public void myCollagesListsSavedWorksAndOpensThem() throws IOException {
        twoPhotos();
        // The saved work is written to the app's storage path with an old time of 1000. A count of
        // 1 shows that the two camera photos are not listed.
        File saved = photo(new File(StorageUtils.getStoragePath(home)), Color.GREEN, 1000);
        GridView grid = click(R.id.btn_mycollages);
        assertTrue(CollageFactory.findGalleryDialog(home).isVisible());
        assertEquals(1, grid.getCount());
        tap(grid, 0, saved);
    }

    @Test
    public void noPhotosShowsEmptyMessage() {
        // No photos are written in this test, so the grid is empty and the message is shown.
        assertEquals(0, click(R.id.btn_grids).getCount());
        assertTrue(home.findViewById(R.id.gallery_empty_text).isShown());
    }

    @Test
    public void backClosesGalleryAndSavedWorksBeforeExitPrompt() {
        for (int id : new int[]{R.id.btn_grids, R.id.btn_mycollages}) {
            assertNotNull(click(id));
            // Back with a gallery open must close it without finishing the activity and without
            // the exit toast.
            home.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(home.findViewById(R.id.gallery_grid));
            assertFalse(home.isFinishing());
            assertNull(ShadowToast.getLatestToast());
        }
        home.onBackPressed();
        // With nothing open, back shows the press-back toast instead of closing the activity.
        assertEquals(home.getString(R.string.save_image_lib_press_back), ShadowToast.getTextOfLatestToast());
    }
}
