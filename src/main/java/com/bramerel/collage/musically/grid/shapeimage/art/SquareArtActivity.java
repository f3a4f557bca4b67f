package com.bramerel.collage.musically.grid.shapeimage.art;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.faceswap.changer.faceapp.gender.R;
import com.bramerel.collage.musically.grid.crop.CropFragment;
import com.bramerel.collage.musically.grid.crop.ImageSizeChecker;
import com.bramerel.collage.musically.grid.lightfilter.LightFilterHelper;
import com.bramerel.collage.musically.grid.stickerlibrary.Sticker;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerGalleryFragment;
import com.bramerel.collage.musically.grid.storage.StorageUtils;
import com.bramerel.collage.musically.grid.tilt.TiltFragment;
import com.bramerel.collage.musically.grid.tilt.TiltState;
import com.bramerel.collage.musically.grid.tilt.TiltView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Single-photo editor: shows the photo fitted in a square (a circle for shape views) and opens
 * crop, tilt and sticker tools as fragments over it; filters cycle in place and Save writes the
 * same square that is shown.
 */
public class SquareArtActivity extends AppCompatActivity {
    // stickers sit in a GRID x GRID raster so each new one gets its own cell
    static final int GRID = 4;

    boolean isShapeView;
    // always a mutable ARGB_8888 bitmap
    Bitmap photo;
    // photo before any filter; null until the filter button is used on the current photo
    Bitmap unfiltered;
    /**
     * Starts at -1 so the first tap shows filter 0. A tool edit does not reset it, so the next tap
     * continues the cycle.
     */
    int filterIndex = -1;
    LightFilterHelper filterHelper;
    /**
     * The last applied tilt, handed back to TiltFragment so it reopens where it was left; null
     * until the first apply.
     */
    TiltState tiltState;
    /**
     * Counts every sticker ever placed; modulo GRID * GRID it picks the next cell, so the 17th
     * sticker reuses cell 0.
     */
    int stickerCount = 0;
    // the open tool, or null
    Fragment toolFragment;
    /**
     * The last file written; null until a save succeeds.
     */
    File savedFile;
    ImageView photoView;

    View.OnClickListener clickListener = new ButtonClickListener();

    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Tools stack badly, so the bar is ignored while one is open.
            if (toolFragment != null)
                return;
            int id = v.getId();
            if (id == R.id.button_crop) {
                openCrop();
            } else if (id == R.id.button_tilt) {
                openTilt();
            } else if (id == R.id.button_stickers) {
                openStickers();
            } else if (id == R.id.button_filter) {
                nextFilter();
            } else if (id == R.id.button_save) {
                save();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("selectedImagePath");
        // GalleryFragment sends MAX_SIZE; other launchers get the same value from the default.
        int maxSize = getIntent().getIntExtra("MAX_SIZE", ImageSizeChecker.getMaxSize(this));
        isShapeView = getIntent().getBooleanExtra("isShapeView", false);

        // The sample size and source height are not needed here, so throwaway arrays receive them.
        Bitmap decoded = ImageSizeChecker.decodeScaledBitmap(path, maxSize, new int[1], new int[1]);
        if (decoded == null) {
            Toast.makeText(this, R.string.exception_load_bitmap, Toast.LENGTH_LONG).show();
            // Returning after finish keeps the layout from being inflated for a photo that failed
            // to load.
            finish();
            return;
        }
        // The copy makes photo mutable ARGB_8888 whatever config the decoder chose.
        photo = decoded.copy(Bitmap.Config.ARGB_8888, true);

        setContentView(R.layout.activity_square_art);
        photoView = (ImageView) findViewById(R.id.square_view);
        findViewById(R.id.button_crop).setOnClickListener(clickListener);
        findViewById(R.id.button_tilt).setOnClickListener(clickListener);
        findViewById(R.id.button_stickers).setOnClickListener(clickListener);
        findViewById(R.id.button_filter).setOnClickListener(clickListener);
        findViewById(R.id.button_save).setOnClickListener(clickListener);
        showPhoto();
    }

    /**
     * The photo centred at full size on a plain square whose side is its longer edge; for shape
     * views everything outside the inscribed circle stays transparent.
     */
    Bitmap renderSquare() {
        // An 800x600 photo gives an 800x800 square with the photo placed at y 100.
        int size = Math.max(photo.getWidth(), photo.getHeight());
        Bitmap square = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(square);
        if (isShapeView) {
            Path circle = new Path();
            // The clip is set before drawColor so the white fill also stays inside the circle.
            circle.addCircle(size / 2f, size / 2f, size / 2f, Path.Direction.CW);
            canvas.clipPath(circle);
        }
        canvas.drawColor(Color.WHITE);
        // Drawn at full size, so squaring never scales the photo.
        canvas.drawBitmap(photo, (size - photo.getWidth()) / 2f, (size - photo.getHeight()) / 2f, null);
        return square;
    }

    void showPhoto() {
        photoView.setImageBitmap(renderSquare());
    }

    /**
     * Replaces the photo after a tool edit; the edit becomes the new base for filters.
     */
    void setPhoto(Bitmap bitmap) {
        // Copied only when needed; a result that is already mutable ARGB_8888 is used as is.
        photo = bitmap.isMutable() && bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // Dropping the filter base makes the next filter start from this edit.
        unfiltered = null;
        showPhoto();
    }

    void openTool(Fragment fragment) {
        // Recorded at once, while the add itself lands later, so the bar is blocked from the first
        // tap on.
        toolFragment = fragment;
        getSupportFragmentManager().beginTransaction().add(R.id.tool_container, fragment).commit();
    }

    void closeTool() {
        if (toolFragment == null)
            return;
        getSupportFragmentManager().beginTransaction().remove(toolFragment).commit();
        // Cleared at once, although the removal lands later, so the bar works again right away.
        toolFragment = null;
    }

    void openCrop() {
        CropFragment crop = new CropFragment();
        crop.setBitmap(photo);
        crop.setCallback(new CropFragment.CropListener() {
            @Override
            public void onCancel() {
                closeTool();
            }

            @Override
            public void onApply(int left, int top, int right, int bottom) {
                // CropView rounds through its display scale, so the edges may overshoot by a
                // pixel; right and bottom are positions, not sizes.
                int l = Math.min(Math.max(left, 0), photo.getWidth() - 1);
                int t = Math.min(Math.max(top, 0), photo.getHeight() - 1);
                int r = Math.max(Math.min(right, photo.getWidth()), l + 1);
                int b = Math.max(Math.min(bottom, photo.getHeight()), t + 1);
                // On an 800-wide photo, left -1 and right 801 give l 0 and r 800; a right at or
                // before left still gives a width of 1, which createBitmap requires.
                setPhoto(Bitmap.createBitmap(photo, l, t, r - l, b - t));
                closeTool();
            }
        });
        openTool(crop);
    }

    void openTilt() {
        // The blur is made once per opening and shared by the preview and the apply.
        final Bitmap blurred = TiltView.createBlurred(photo);
        TiltFragment tilt = new TiltFragment();
        tilt.setBitmaps(photo, blurred);
        tilt.setTiltState(tiltState);
        tilt.setListener(new TiltFragment.TiltListener() {
            @Override
            public void onApply(TiltState state) {
                // The photo is still the one the tool opened on, since the bar is ignored while a
                // tool is open.
                setPhoto(TiltView.renderTilt(photo, blurred, state));
                tiltState = state;
                closeTool();
            }

            @Override
            public void onCancel() {
                closeTool();
            }
        });
        openTool(tilt);
    }

    void openStickers() {
        StickerGalleryFragment gallery = new StickerGalleryFragment();
        gallery.setListener(new StickerGalleryFragment.OnStickerSelectedListener() {
            @Override
            public void onClear() {
                // the picker has already cleared its own selection
            }

            @Override
            public void onSelected(Sticker[] stickers) {
                placeStickers(stickers);
                closeTool();
            }
        });
        // Tells the picker how many stickers are already on the photo.
        gallery.setSelectedCount(stickerCount);
        openTool(gallery);
    }

    /**
     * Draws each sticker into the next free cell of a GRID x GRID raster over the photo, scaled to
     * fit the cell, so earlier stickers are not covered.
     */
    void placeStickers(Sticker[] stickers) {
        // An empty selection leaves photo and stickerCount unchanged; the tool still closes.
        if (stickers.length == 0)
            return;
        // Drawn on a copy that setPhoto then makes the new base, so later filters keep the
        // stickers.
        Bitmap out = photo.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(out);
        float cellW = out.getWidth() / (float) GRID;
        float cellH = out.getHeight() / (float) GRID;
        for (Sticker sticker : stickers) {
            Bitmap art = BitmapFactory.decodeResource(getResources(), sticker.resId);
            // With GRID 4 there are 16 cells; stickerCount 5 gives slot 5, which is column 1, row
            // 1.
            int slot = stickerCount % (GRID * GRID);
            // The factor 0.9 leaves a margin in the tighter direction. For a 200x150 cell and a
            // 100x100 sticker, fit is 0.9 * min(2, 1.5) = 1.35, so the sticker is 135x135 and sits
            // 32.5 px in from the cell's left edge.
            float fit = 0.9f * Math.min(cellW / art.getWidth(), cellH / art.getHeight());
            float w = art.getWidth() * fit;
            float h = art.getHeight() * fit;
            float x = (slot % GRID) * cellW + (cellW - w) / 2f;
            float y = (slot / GRID) * cellH + (cellH - h) / 2f;
            canvas.drawBitmap(art, null, new RectF(x, y, x + w, y + h), null);
            stickerCount++;
        }
        setPhoto(out);
    }

    /**
     * Each tap shows the next filter applied to the unfiltered photo, so filters replace each
     * other instead of stacking.
     */
    void nextFilter() {
        if (filterHelper == null)
            filterHelper = new LightFilterHelper(this);
        // Captured on the first tap only, so repeated taps all start from the same base.
        if (unfiltered == null)
            unfiltered = photo;
        int count = filterHelper.filters.size();
        // Wraps to 0 after the last filter. The helper must hold at least one filter, or the
        // modulo throws ArithmeticException.
        filterIndex = (filterIndex + 1) % count;
        // The filter runs on a copy so unfiltered stays intact for the next tap.
        Bitmap filtered = unfiltered.copy(Bitmap.Config.ARGB_8888, true);
        filterHelper.applyFilterAt(filtered, filterIndex);
        photo = filtered;
        showPhoto();
        Toast.makeText(this, getString(R.string.editor_filter_number, filterIndex + 1, count), Toast.LENGTH_SHORT).show();
    }

    /**
     * PNG for shape views keeps the transparent corners; JPEG otherwise.
     */
    void save() {
        File dir = new File(StorageUtils.getStoragePath(this));
        if (!dir.exists())
            dir.mkdirs();
        boolean png = isShapeView;
        String name = "square_" + System.currentTimeMillis();
        String ext = png ? ".png" : ".jpg";
        File file = new File(dir, name + ext);
        // two saves within one millisecond must not overwrite each other
        for (int n = 1; file.exists(); n++)
            file = new File(dir, name + "_" + n + ext);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Quality 95 applies to JPEG; PNG is lossless and ignores it.
                if (!renderSquare().compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out))
                    throw new IOException("compress failed");
            } finally {
                // Closed even when compress fails. A failed write leaves its file in place, and
                // savedFile is not updated.
                out.close();
            }
            savedFile = file;
            Toast.makeText(this, getString(R.string.editor_saved, file.getAbsolutePath()), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(this, R.string.editor_save_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Crop and tilt close themselves through their onCancel callbacks.
        if (toolFragment instanceof CropFragment) {
            ((CropFragment) toolFragment).cancel();
        } else if (toolFragment instanceof TiltFragment) {
            ((TiltFragment) toolFragment).cancel();
        } else if (toolFragment != null) {
            // Other tools, such as the sticker picker, are simply removed.
            closeTool();
        } else {
            super.onBackPressed();
        }
    }
}
