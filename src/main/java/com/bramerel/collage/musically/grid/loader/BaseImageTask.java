package com.bramerel.collage.musically.grid.loader;

import android.os.AsyncTask;

/**
 * Common base of the tasks that decode images off the main thread.
 */
public abstract class BaseImageTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
