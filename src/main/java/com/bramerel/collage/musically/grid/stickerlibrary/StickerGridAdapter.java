/*
 * Shows one array of Sticker objects in a grid, loading each cell's bitmap through an
 * ImageLoadTask and drawing a check mark where selectionCount is above zero. While a load is
 * pending, the cell's ImageView holds an AsyncDrawable with the placeholder bitmap and a weak
 * reference to its task. A recycled cell uses that reference to find and cancel a stale load, and
 * a finished task uses it to tell whether its cell still wants the result. setStickers only swaps
 * the array, and the gallery calls notifyDataSetChanged after it.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.faceswap.changer.faceapp.gender.R;
import com.bramerel.collage.musically.grid.loader.BaseImageTask;

import java.lang.ref.WeakReference;

public class StickerGridAdapter extends BaseAdapter {
	LayoutInflater inflater;
	ViewHolder holder;
	Sticker[] stickers;
	/**
	 * Shared by every load; inSampleSize 2 decodes at half width and half height, so a 200x200
	 * resource becomes 100x100.
	 */
	BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	GridView gridView;
	Bitmap loadingBitmap;
	Context context;
	
	public StickerGridAdapter(Context ctx, Sticker[] stickers, GridView gridView) {
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.gridView = gridView;
		loadingBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.empty_photo);
		context = ctx;
		decodeOptions.inSampleSize = 2;
		this.stickers = stickers;
	}
	
	/**
	 * taskId is the grid position; a new task starts only when cancelPreviousTask allows it.
	 */
	public void loadImage(long taskId, ImageView imageView, int data) {
		if (cancelPreviousTask(taskId, imageView)) {
			ImageLoadTask task = new ImageLoadTask(imageView,context.getResources(), data);
			AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), loadingBitmap, task);
			imageView.setImageDrawable(asyncDrawable);
			
			task.execute(taskId);
		}
	}

	/**
	 * Returns false only when the view's current task has the same non-zero taskId, so that load
	 * is kept. taskId is set when doInBackground starts, so a queued task still holds 0 and is
	 * cancelled and replaced, and a position 0 load never matches. A view with no pending task
	 * gives true.
	 */
	public static boolean cancelPreviousTask(long taskId, ImageView imageView ) {
		boolean result = true;
		ImageLoadTask task = getImageTask(imageView);
		
		if (task != null) {
			if (task.taskId != 0 && task.taskId == taskId) {
				result = false;
			} else {
				task.cancel(true);
			}
		}
		
		return result;
	}
	
	private static ImageLoadTask getImageTask(ImageView imageView) {
		if (imageView != null) {
			// Once a load finishes, the drawable is a plain bitmap, so no task is found and the
			// next getView starts a new load.
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable)
			{
				return ((AsyncDrawable) drawable).getImageTask();
			}
		}
		
		return null;
	}
	
	public Sticker getSticker(int position) {
		return stickers[position];
	}
	
	class ImageLoadTask extends BaseImageTask<Long, Void, Bitmap> {
		private long taskId = 0; 
		private final WeakReference<ImageView> imageViewRef;
		private int resId;
		private Resources resources;
		
		public ImageLoadTask(ImageView imageView, Resources rs, Integer data) {
			imageViewRef = new WeakReference<ImageView>(imageView);
			resId = data;
			resources = rs;
		}
		
		@Override
		protected Bitmap doInBackground(Long... params) {
			taskId = params[0];

			return BitmapFactory.decodeResource(resources,resId, decodeOptions);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A cancelled task drops its result.
			if (isCancelled()) {
				result = null;
			}
			
			if ( imageViewRef != null && result != null) {
				ImageView imageView = imageViewRef.get();
				ImageLoadTask task = getImageTask(imageView);
				
				// Applies the bitmap only if the cell still shows this task's drawable; a recycled
				// cell already holds a newer task.
				if (this == task && imageView != null) {
					imageView.setImageBitmap(result);
				}
			}
		}
		
	}
	
	static class ViewHolder {
		ImageView imageView;
		ImageView selectedIcon;
	}

	static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<ImageLoadTask> taskRef;
		
		public AsyncDrawable(Resources res, Bitmap bitmap, ImageLoadTask task) {
			super(res, bitmap);
			taskRef = new WeakReference<ImageLoadTask>(task);
		}

		public ImageLoadTask getImageTask() {
			return taskRef.get();
		}
		
	}
	
	public void setStickers(Sticker[] data) {
		stickers = data;
	}
	
	@Override
	public int getCount() {
		return stickers.length;
	}

	@Override
	public Object getItem(int position) {
		return getSticker(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// New cells are inflated and get a ViewHolder in their tag; recycled cells reuse the one
		// they carry.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_sticker_grid, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			holder.selectedIcon = (ImageView) convertView.findViewById(R.id.image_view_item_selected); 
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// async
		if (!stickers[position].isExternal) {
			// Internal stickers load from their resId, with the position as taskId.
			loadImage(position, holder.imageView, stickers[position].resId);
		} else {
			// No position's task is wanted here, so any pending one is cancelled with the old image.
			cancelPreviousTask(-1, holder.imageView);
			holder.imageView.setImageDrawable(null);
		}
		
		// Sets the check mark both ways, because a recycled cell may still show the previous
		// sticker's mark.
		if (stickers[position].selectionCount > 0) {
			if (holder.selectedIcon.getVisibility() == View.INVISIBLE) {
				holder.selectedIcon.setVisibility(View.VISIBLE);
			}
		} else {
			if (holder.selectedIcon.getVisibility() == View.VISIBLE) {
				holder.selectedIcon.setVisibility(View.INVISIBLE);
			}
		}
		
		return convertView;
	}

}
