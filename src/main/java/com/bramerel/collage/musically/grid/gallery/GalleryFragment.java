/*
 * Lists image files from a set of folders in a grid and opens the editor for the tapped one.
 * onCreateView rebuilds files on each view creation by walking getFolders() recursively and
 * sorting by modification time, then sets cellSize and the placeholder before binding
 * GalleryAdapter. The adapter and onItemClick both index files by grid position, so the list order
 * is the grid order. Subclasses change only the folders searched.
 */
package com.bramerel.collage.musically.grid.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.faceswap.changer.faceapp.gender.R;
import com.google.android.gms.ads.InterstitialAd;
import com.bramerel.collage.musically.grid.collage.ScreenUtils;
import com.bramerel.collage.musically.grid.loader.BitmapLoadTask;
import com.bramerel.collage.musically.grid.picker.EventTracker;
import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Grid of the photos in the device's camera and pictures folders, newest first; a tapped photo
 * opens the editor. The setters may run before the view exists, so they only store flags.
 */
public class GalleryFragment extends Fragment implements AdapterView.OnItemClickListener {
    public static final int DEFAULT_MODE = 0;

    int mode = DEFAULT_MODE;
    boolean openFromHistory;
    boolean squareImages;
    boolean shapeView;
    /**
     * Read only when showAd is true; with showAd at its false default, a missing ad is never
     * touched.
     */
    InterstitialAd interstitialAd;
    // False after the fragment is recreated by the system, since the ad is not restored.
    boolean showAd;
    /**
     * Grid order; a position from the adapter or from a click indexes straight into it.
     */
    List<File> files = new ArrayList<File>();
    Bitmap placeholder;
    int cellSize;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setOpenFromHistory(boolean openFromHistory) {
        this.openFromHistory = openFromHistory;
    }

    public void setSquareImages(boolean squareImages) {
        this.squareImages = squareImages;
    }

    public void setShapeView(boolean shapeView) {
        this.shapeView = shapeView;
    }

    // Set by CollageFactory; showAd decides whether a selection may show the interstitial.
    public void setInterstitial(InterstitialAd interstitialAd, boolean showAd) {
        this.interstitialAd = interstitialAd;
        this.showAd = showAd;
    }

    // Folders searched (recursively) for photos; GalleryDialog lists the saved works instead.
    protected File[] getFolders() {
        return new File[]{
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)};
    }

    public void handleBack() {
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        // Cleared because onCreateView runs again whenever the view is recreated; without this,
        // each recreation would append the folders' files a second time.
        files.clear();
        for (File folder : getFolders()) {
            collectImages(folder);
        }
        // Compares b to a, so larger timestamps come first: files modified at 100 and 200 give
        // Long.compare(200, 100) = 1, which places the 100 file after. Equal times keep folder
        // order because the sort is stable.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });

        cellSize = getResources().getDimensionPixelSize(R.dimen.gallery_cell_size);
        // A 1x1 light grey bitmap that fills each cell when its load starts.
        placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        placeholder.eraseColor(Color.LTGRAY);

        GridView grid = (GridView) view.findViewById(R.id.gallery_grid);
        grid.setEmptyView(view.findViewById(R.id.gallery_empty_text));
        grid.setAdapter(new GalleryAdapter());
        grid.setOnItemClickListener(this);
        return view;
    }

    private void collectImages(File folder) {
        // null when the folder does not exist or cannot be read
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectImages(child);
            } else if (child.getName().toLowerCase(Locale.US).matches(".*\\.(jpe?g|png|webp)")) {
                files.add(child);
            }
        }
    }

    // Largest power of two that keeps the shorter side at least a cell wide; reads only the header.
    private int sampleSizeFor(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // With a 4000x3000 photo and cellSize 300, 1500, 750 and 375 each reach 300, so sampleSize
        // doubles to 8; 187 does not, so 8 is returned. An unreadable header leaves the sizes
        // negative, so with a positive cellSize the result is 1.
        while (Math.min(options.outWidth, options.outHeight) / (sampleSize * 2) >= cellSize) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FragmentActivity activity = getActivity();
        // Tracking also shows a loaded interstitial, so it is skipped when showAd is false; the
        // event name uses the runtime class, so GalleryDialog reports GalleryDialog_PhotoSelected.
        if (showAd) {
            EventTracker.track(interstitialAd, activity, getClass().getSimpleName() + "_PhotoSelected");
        }
        Intent intent = new Intent(activity, SquareArtActivity.class);
        intent.putExtra("selectedImagePath", files.get(position).getPath());
        intent.putExtra("isSession", false);
        intent.putExtra("MAX_SIZE", ScreenUtils.getMaxImageSize(activity, 1, 1500.0F));
        intent.putExtra("isShapeView", shapeView);
        // Started from the activity, so the result goes to the activity's onActivityResult rather
        // than to this fragment's.
        activity.startActivityForResult(intent, 45);
    }

    class GalleryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is a recycled cell, possibly still tied to a load for another position,
            // so the id check below runs on every bind.
            ImageView imageView = (ImageView) (convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false));
            // Ids start at 1: BitmapLoadTask never matches id 0, so position 0 would reload on every bind.
            long taskId = position + 1;
            // A new load is set up only when this returns true; otherwise the view is left as it
            // is.
            if (BitmapLoadTask.cancelPotentialWork(taskId, imageView)) {
                String path = files.get(position).getPath();
                BitmapLoadTask task = new BitmapLoadTask(getActivity(), imageView,
                        new BitmapSource(path), true, sampleSizeFor(path));
                imageView.setImageDrawable(new BitmapLoadTask.LoaderDrawable(getResources(), placeholder, task));
                task.execute(taskId);
            }
            return imageView;
        }
    }
}
