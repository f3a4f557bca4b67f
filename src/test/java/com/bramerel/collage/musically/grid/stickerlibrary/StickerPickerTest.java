/*
 * Exercises the sticker picker inside the square editor. A drawer lists sticker groups, and a grid
 * shows the chosen group with a selection mark on each cell. A header counts picks against a limit
 * of 12, and OK draws the picked stickers onto the photo. Because the drawer animates, every
 * interaction is followed by drawing the window while the clock advances, so the layout settles
 * before the test reads any view.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;
import com.faceswap.changer.faceapp.gender.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StickerPickerTest {
    SquareArtActivity editor;

    // the editor as the home screen starts it, then its Stickers button
    private void open() throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "p.jpg");
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, o);
        }
        // These are the same extras the home screen puts on its editor intent.
        Intent it = new Intent(getApplication(), SquareArtActivity.class).putExtra("selectedImagePath", f.getPath())
                .putExtra("isSession", false).putExtra("MAX_SIZE", 400);
        editor = Robolectric.buildActivity(SquareArtActivity.class, it).setup().get();
        click(R.id.button_stickers);
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
        idle();
    }

    // drawing runs the drawer's slide animation, as a screen would
    private void idle() {
        View decor = editor.getWindow().getDecorView();
        Canvas c = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Ten 100 ms steps give the slide animation one second of drawn frames, and the final idle
        // runs whatever is still queued.
        for (int i = 0; i < 10; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            decor.draw(c);
        }
        shadowOf(getMainLooper()).idle();
    }

    private GridView grid() {
        return (GridView) editor.findViewById(R.id.gridView);
    }

    private String header() {
        return ((TextView) editor.findViewById(R.id.textView_header)).getText().toString();
    }

    private void showGroup(int group) {
        ListView nav = (ListView) editor.findViewById(R.id.sticker_nav_drawer);
        // Drawer rows are offset by one, so group g sits at position g + 1.
        nav.performItemClick(null, group + 1, 0);
        idle();
    }

    private View pick(int pos) {
        View cell = grid().getChildAt(pos);
        // The click goes through the grid's item listener with the cell itself, as a tap would,
        // and the mark returned belongs to that same cell.
        grid().performItemClick(cell, pos, pos);
        idle();
        return cell.findViewById(R.id.image_view_item_selected);
    }

    private void assertShowsGroup(int group) {
        StickerGridAdapter a = (StickerGridAdapter) grid().getAdapter();
        // The grid must list exactly the group's resource ids, in the same order.
        assertEquals(StickerIcons.groups[group].length, a.getCount());
        for (int i = 0; i < a.getCount(); i++)
            assertEquals(StickerIcons.groups[group][i], ((Sticker) a.getItem(i)).resId);
    }

    private boolean drawerOpen() {
        return ((DrawerLayout) editor.findViewById(R.id.layout_gallery_fragment_drawer)).isDrawerOpen(Gravity.LEFT);
    }

    private Bitmap photo() {
        return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.square_view)).getDrawable()).getBitmap();
    }

    @Test
    public void opensWithDrawerAndFirstGroup() throws Exception {
        open();
        // The picker starts with the drawer open and group 0 in the grid.
        assertTrue(drawerOpen());
        assertShowsGroup(0);
        assertEquals("0/12 selected", header());
    }

    @Test
    public void drawerItemShowsItsGroup() throws Exception {
        open();
        showGroup(3);
        assertShowsGroup(3);
        // Choosing a group also closes the drawer.
        assertFalse(drawerOpen());
        StickerGridAdapter a = (StickerGridAdapter) grid().getAdapter();
        // Row 1 is bound into row 0's view as the recycled view. Once row 1 is marked external,
        // the image must come out empty, so the previous sticker does not show through.
        a.getSticker(1).isExternal = true; // reused cell
        assertNull(((ImageView) a.getView(1, a.getView(0, null, grid()), grid()).findViewById(R.id.imageView)).getDrawable());
        showGroup(0);
        assertShowsGroup(0);
    }

    @Test
    public void pickMarksAndCountsAndTapAgainUnpicks() throws Exception {
        open();
        assertEquals(View.VISIBLE, pick(1).getVisibility());
        assertEquals("1/12 selected", header());
        assertEquals(View.VISIBLE, pick(2).getVisibility());
        assertEquals("2/12 selected", header());
        // Tapping a picked cell again hides its mark and lowers the count.
        assertEquals(View.INVISIBLE, pick(1).getVisibility());
        assertEquals("1/12 selected", header());
    }

    @Test
    public void thirteenthPickShowsLimitDialog() throws Exception {
        open();
        for (int i = 0; i < 4; i++) pick(i);
        click(R.id.sticker_gallery_ok);
        click(R.id.button_stickers); // the 4 placed stickers count too
        // Four more picks in each of groups 1 and 2 bring the count to 12, with no dialog yet.
        for (int g = 1; g < 3; g++) {
            showGroup(g);
            for (int i = 0; i < 4; i++) pick(i);
        }
        assertEquals("12/12 selected", header());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        showGroup(3);
        // The thirteenth pick is refused: its mark stays hidden, the limit dialog opens, and the
        // count stays at 12.
        assertEquals(View.INVISIBLE, pick(0).getVisibility());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("You can choose at most 12 stickers", shadowOf(d).getMessage().toString());
        assertEquals("12/12 selected", header());
    }

    @Test
    public void okPutsPickedStickersOnPhoto() throws Exception {
        open();
        Bitmap before = photo();
        pick(0);
        pick(2);
        click(R.id.sticker_gallery_ok);
        // OK removes the picker's grid from the editor.
        assertNull(editor.findViewById(R.id.gridView));
        Bitmap after = photo();
        int[] res = {StickerIcons.groups[0][0], StickerIcons.groups[0][2]};
        for (int s = 0; s < 2; s++) {
            Bitmap art = BitmapFactory.decodeResource(editor.getResources(), res[s]);
            // Placed stickers sit in 50 px steps along the top, pick 0 centred at (25, 25) and
            // pick 1 at (75, 25). Each shows its artwork's centre pixel over the blue.
            int x = 25 + 50 * s, y = 25;
            assertEquals(art.getPixel(art.getWidth() / 2, art.getHeight() / 2), after.getPixel(x, y));
            assertNotEquals(before.getPixel(x, y), after.getPixel(x, y));
        }
        // The next slot, at (125, 25), stays untouched because only two stickers were picked.
        assertEquals(before.getPixel(125, 25), after.getPixel(125, 25));
    }

    @Test
    public void menuWithDrawerOpenClearsPicks() throws Exception {
        open();
        pick(0);
        pick(1);
        assertTrue(drawerOpen());
        // Pressing the menu button while the drawer is open clears every pick, every mark and the
        // count.
        click(R.id.imb_fragment_sticker_menu);
        assertEquals("0/12 selected", header());
        assertEquals(View.INVISIBLE, grid().getChildAt(0).findViewById(R.id.image_view_item_selected).getVisibility());
        Bitmap before = photo();
        click(R.id.sticker_gallery_ok);
        // With nothing picked, OK leaves the photo unchanged.
        assertEquals(before.getPixel(25, 25), photo().getPixel(25, 25));
    }
}
