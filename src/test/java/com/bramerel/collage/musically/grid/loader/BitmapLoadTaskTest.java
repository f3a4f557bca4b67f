/*
 * Checks how BitmapLoadTask.cancelPotentialWork treats the task that an ImageView's LoaderDrawable
 * points to. With no task bound it returns true. With a task that already ran for the requested
 * nonzero id it returns false and leaves that task running. In every other case it cancels the
 * bound task and returns true.
 */
package com.bramerel.collage.musically.grid.loader;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import com.bramerel.collage.musically.grid.gallery.BitmapSource;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BitmapLoadTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();

    // A view showing the placeholder of a task that ran doInBackground with id, or never ran when id is null.
    private BitmapLoadTask bind(ImageView view, Long id) {
        BitmapLoadTask task = new BitmapLoadTask(context, view, new BitmapSource("/none.jpg"), true, 1);
        view.setImageDrawable(new BitmapLoadTask.LoaderDrawable(context.getResources(),
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), task));
        if (id != null) {
            // An inline executor makes execute run doInBackground before it returns, so the id is
            // already in place when the test queries the view.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            task.execute(id);
        }
        return task;
    }

    @Test
    public void cancelPotentialWorkKeepsOnlyATaskForTheSameNonzeroId() {
        ImageView view = new ImageView(context);
        assertTrue(BitmapLoadTask.cancelPotentialWork(3, view));

        BitmapLoadTask task = bind(view, 3L);
        assertFalse(BitmapLoadTask.cancelPotentialWork(3, view));
        assertFalse(task.isCancelled());
        assertTrue(BitmapLoadTask.cancelPotentialWork(4, view));
        assertTrue(task.isCancelled());

        task = bind(view, null);
        // A task that never ran does not count as a match, even for id 0.
        assertTrue(BitmapLoadTask.cancelPotentialWork(0, view));
        assertTrue(task.isCancelled());
    }
}
