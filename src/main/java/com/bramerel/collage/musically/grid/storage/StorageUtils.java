package com.bramerel.collage.musically.grid.storage;

import android.content.Context;
import android.os.Environment;

import com.faceswap.changer.faceapp.gender.R;

public class StorageUtils {

    // external storage root followed by the app's directory resource
    public static String getStoragePath(Context context){
        // Plain string concatenation with no separator added, so the directory resource must begin
        // with a path separator.
        return Environment.getExternalStorageDirectory().toString() + context.getString(R.string.directory);
    }

}
