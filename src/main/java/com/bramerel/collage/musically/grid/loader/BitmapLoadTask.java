/*
 * Loads a bitmap from a BitmapSource for an ImageView and shows it only if the view is still
 * waiting for this task. The link runs through the view's drawable: a LoaderDrawable holds a weak
 * reference to the task, taskOf reads it back, and cancelPotentialWork uses it to cancel a task
 * that is loading a different id. doInBackground records the requested id and decodes a sampled or
 * full bitmap, turning any failure into null. onPostExecute shows an error toast for null, then
 * sets the image only when the task was not cancelled and still owns the view.
 */
package com.bramerel.collage.musically.grid.loader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.Toast;

import com.faceswap.changer.faceapp.gender.R;
import com.bramerel.collage.musically.grid.gallery.BitmapSource;

import java.lang.ref.WeakReference;

public class BitmapLoadTask extends BaseImageTask<Long, Void, Bitmap> {
    /**
     * Weak, so a pending load does not keep the view alive.
     */
    private final WeakReference<ImageView> imageViewRef;
	private BitmapSource source;
	private boolean useSampleSize;
	private int sampleSize;
	private Context context;
	/**
	 * Stays 0 until doInBackground starts, and cancelPotentialWork treats 0 as no id.
	 */
	private long loadedId = 0;

	public BitmapLoadTask(Context context, ImageView imageView,
			BitmapSource source, boolean useSampleSize, int sampleSize) {

		this.imageViewRef = new WeakReference<ImageView>(imageView);
		this.source = source;
		this.useSampleSize = useSampleSize;
		this.context = context;
		this.sampleSize = sampleSize;
	}

	// Retrieves the task associated with a specific ImageView.
	private static BitmapLoadTask taskOf(final ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof LoaderDrawable) {
				final LoaderDrawable loaderDrawable = (LoaderDrawable) drawable;
				return loaderDrawable.getTask();
			}
		}

		// No task associated with the ImageView
		return null;
	}

	public static boolean cancelPotentialWork(long id,
			final ImageView imageView) {
		// Returns true when the caller should start a new load, after cancelling any task on the
		// view for another id.
		final BitmapLoadTask loadTask = taskOf(imageView);

		if (loadTask != null) {
			final long mediaId = loadTask.loadedId;
			// A task for id 42 that has not started yet still has loadedId 0, so it is cancelled
			// and true is returned even though the ids match.
			if (mediaId != 0 && mediaId == id) {
				// This task was already created for the same id
				return false;
			} else {
				// Cancel previous task for a different id
				loadTask.cancel(true);
			}
		}

		return true;
	}

	@Override
	protected Bitmap doInBackground(Long... params) {
		// params[0] is the id; it is stored first so cancelPotentialWork can match it while the
		// decode runs.
		loadedId = params[0];
		Bitmap bitmap = null;
		try {
			// Sampling is used only when requested and the source has a path; otherwise the full
			// bitmap is loaded.
			if (useSampleSize && source.getPath() != null)
				bitmap = source.loadSampledBitmap(sampleSize);
			else
				bitmap = source.loadBitmap();
		} catch (OutOfMemoryError e) {
			bitmap = null;
		} catch (Exception e) {
			bitmap = null;
		}

		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap == null) {
			Toast.makeText(context, context.getString(R.string.exception_load_bitmap), Toast.LENGTH_SHORT).show();
		}
		bitmap = isCancelled() ? null : bitmap;
		if (imageViewRef != null && bitmap != null) {
			if (!bitmap.isRecycled()) {
				final ImageView imageView = imageViewRef.get();
				final BitmapLoadTask loadTask = taskOf(imageView);
				// Change bitmap only if this process is still associated
				// with it
				if (this == loadTask && imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}

	/**
	 * Placeholder drawable that carries a weak link back to its load task, so taskOf can find the
	 * task from the view alone.
	 */
	public static class LoaderDrawable extends BitmapDrawable {

		private final WeakReference<BitmapLoadTask> taskRef;

		public LoaderDrawable(Resources res, Bitmap bitmap, BitmapLoadTask task) {
			super(res, bitmap);
			this.taskRef = new WeakReference<BitmapLoadTask>(task);
		}

		public BitmapLoadTask getTask() {
			return taskRef.get();
		}
	}

}
