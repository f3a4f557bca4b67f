package com.bramerel.collage.musically.grid.tilt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Previews the tilt-shift effect: the blurred copy everywhere, the sharp photo inside the focus.
 * The same drawing routine renders the full-size result, so preview and output match.
 */
public class TiltView extends View {
    public TiltController controller;
    Bitmap photo;
    Bitmap blurred;
    int viewWidth;
    int viewHeight;

    public TiltView(Context context, Bitmap photo, Bitmap blurred, int maxWidth, int maxHeight, TiltState state) {
        super(context);
        this.photo = photo;
        this.blurred = blurred;
        // Only 70% of the height, leaving room for the fragment's button rows.
        float scale = Math.min(maxWidth / (float) photo.getWidth(), maxHeight * 0.7F / photo.getHeight());
        this.viewWidth = Math.round(photo.getWidth() * scale);
        this.viewHeight = Math.round(photo.getHeight() * scale);
        // Work on a copy so Cancel leaves the caller's state as it was.
        TiltState working = state == null ? new TiltState() : new TiltState(state);
        // The view is exactly the scaled photo, so the photo rect starts at the view origin.
        this.controller = new TiltController(this, working, new RectF(0, 0, this.viewWidth, this.viewHeight));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the specs and keeps the computed size, so the view and photoRect always match.
        this.setMeasuredDimension(this.viewWidth, this.viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawTilt(canvas, this.photo, this.blurred, this.controller.state, this.controller.photoRect);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.controller.onTouchEvent(event);
    }

    /**
     * Halving three times with filtering averages 8x8 blocks; stretching back up smooths them.
     */
    public static Bitmap createBlurred(Bitmap photo) {
        Bitmap small = photo;
        for (int i = 0; i < 3; ++i) {
            // Math.max keeps each side at least 1 for tiny photos, since createScaledBitmap
            // rejects a zero size. A 1000 px width goes 500, 250, 125.
            small = Bitmap.createScaledBitmap(small, Math.max(1, small.getWidth() / 2), Math.max(1, small.getHeight() / 2), true);
        }
        // Stretched back to the photo's size so both bitmaps line up pixel for pixel in the same
        // dst.
        return Bitmap.createScaledBitmap(small, photo.getWidth(), photo.getHeight(), true);
    }

    public static Bitmap renderTilt(Bitmap photo, Bitmap blurred, TiltState state) {
        Bitmap result = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        drawTilt(new Canvas(result), photo, blurred, state, new RectF(0, 0, photo.getWidth(), photo.getHeight()));
        return result;
    }

    // Draws the effect with the photo filling dst; shared by onDraw and renderTilt.
    static void drawTilt(Canvas canvas, Bitmap photo, Bitmap blurred, TiltState state, RectF dst) {
        // Filtering smooths the scaling whenever the bitmap and dst sizes differ, as in the
        // preview.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        if (state.mode == TiltState.TiltMode.NONE) {
            canvas.drawBitmap(photo, null, dst, paint);
            return;
        }
        // Blurred first, then the sharp photo clipped to the focus on top; swapping the order
        // hides the effect.
        canvas.drawBitmap(blurred, null, dst, paint);
        float cx = dst.left + state.centerX * dst.width();
        float cy = dst.top + state.centerY * dst.height();
        // For example, a 600x400 dst with size 0.25 gives 100 px, the radius or half-band height.
        float size = state.size * Math.min(dst.width(), dst.height());
        Path focus = new Path();
        if (state.mode == TiltState.TiltMode.RADIAL) {
            focus.addCircle(cx, cy, size, Path.Direction.CW);
        } else {
            // A band long enough to cross the whole photo from any centre, then turned by the angle.
            float reach = dst.width() + dst.height();
            focus.addRect(cx - reach, cy - size, cx + reach, cy + size, Path.Direction.CW);
            Matrix rotation = new Matrix();
            rotation.setRotate(state.angle, cx, cy);
            focus.transform(rotation);
        }
        // save/restore keeps the clip from affecting later drawing on the same canvas.
        canvas.save();
        canvas.clipPath(focus);
        canvas.drawBitmap(photo, null, dst, paint);
        canvas.restore();
    }
}
