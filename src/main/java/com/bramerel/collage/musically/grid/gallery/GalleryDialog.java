package com.bramerel.collage.musically.grid.gallery;

import com.bramerel.collage.musically.grid.storage.StorageUtils;

import java.io.File;

/**
 * My collages: the same grid over the pictures the editor saved.
 */
public class GalleryDialog extends GalleryFragment {
    @Override
    protected File[] getFolders() {
        // The folder SquareArtActivity.save writes to, so saved squares show up here.
        return new File[]{new File(StorageUtils.getStoragePath(getActivity()))};
    }
}
