/*
 * Draws a bitmap scaled to fit the screen and lets the user drag a crop rectangle over it, either
 * freely or locked to one of ten aspect ratios. The constructor derives padding, touch radius,
 * handle sizes and minimum crop size from the smaller screen side, fits the bitmap, and starts the
 * crop at the full image. Touch events grab a corner, an edge handle (free mode only) or the crop
 * interior. Moves then go to moveHandle or moveCrop, which keep the rectangle inside the image and
 * end with updateHandles so the edge midpoints follow the corners. setMode changes the ratio and
 * recentres fixed-ratio crops; the get...Pos methods map the result back to source pixels.
 */
package com.bramerel.collage.musically.grid.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.faceswap.changer.faceapp.gender.R;

public class CropView extends View
{
	// display bitmap
	Bitmap bitmap;
	/**
	 * Unscaled bitmap size; stays 0 when no bitmap was available.
	 */
	int bitmapWidth;
	int bitmapHeight;
	/**
	 * Factor from bitmap pixels to view pixels; stays 1 without a bitmap.
	 */
	float scale = 1.0F;
	float scaledWidth;
	float scaledHeight;
	/**
	 * Scales first and then translates by offset, so the image's top-left sits offset pixels in
	 * from the view's corner.
	 */
	Matrix bitmapMatrix;
	Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// view size
	int viewWidth;
	int viewHeight;

	// minimum padding from view borders
	int cropPadding = 50;

	// crop bounds
	int minBound;
	/**
	 * The image's edges in view coordinates: minBound (left) and topBound both equal offset, while
	 * rightBound and bottomBound are offset plus the scaled width and height.
	 */
	int topBound;
	int rightBound;
	int bottomBound;

	// crop lines
	Paint gridPaint;

	// crop corners/handles coordinates
	int offset;
	/**
	 * The four corners always describe one axis-aligned rectangle; every change writes the shared
	 * x or y into each corner that shares it.
	 */
	PointF cropTopLeft = new PointF();
	PointF cropTopRight = new PointF();
	PointF cropBottomLeft = new PointF();
	PointF cropBottomRight = new PointF();
	PointF leftHandlePoint = new PointF();
	PointF rightHandlePoint = new PointF();
	PointF topHandlePoint = new PointF();
	PointF bottomHandlePoint = new PointF();
	RectF leftHandleRect = new RectF();
	RectF rightHandleRect = new RectF();
	RectF topHandleRect = new RectF();
	RectF bottomHandleRect = new RectF();
	/**
	 * The corner or edge point grabbed on ACTION_DOWN, compared by identity in moveHandle; null
	 * when no handle was grabbed.
	 */
	PointF activePoint;
	PointF initialTopLeft;

	// draw paint obj
	Paint borderPaint;
	Paint handlePaint;
	Paint clearPaint;

	// converting 'device' To 'real' image position
	public int sourceScale = 1;

	// set when the last touch event moved a handle
	boolean moved = false;

	// mode
	int mode = 0;
	/**
	 * True while a touch that began strictly inside the crop moves the whole rectangle.
	 */
	boolean dragging = false;
	/**
	 * Width divided by height, so 3:2 is 1.5 and 1:2 is 0.5.
	 */
	float aspectRatio = 1.0F;
	float lastTouchX;
	float lastTouchY;

	// sizes etc
	float touchRadius = 25;
	float handleHalfWidth = 15;
	float handleHalfHeight = 10;
	float handleCornerRadius = 6;
	int sourceHeight = 0;
	float minCropSize = 70;

	// crop modes
	public static final int MODE_NONE = 0;
	public static final int MODE_1_1 = 1;
	public static final int MODE_2_1 = 2;
	public static final int MODE_1_2 = 3;
	public static final int MODE_3_2 = 4;
	public static final int MODE_2_3 = 5;
	public static final int MODE_4_3 = 6;
	public static final int MODE_3_4 = 7;
	public static final int MODE_4_5 = 8;
	public static final int MODE_5_7 = 9;
	public static final int MODE_16_9 = 10;

	// factor applied to the squared touch radius when hit-testing handles
	final float cornerScale = 2.0F;

	public CropView(Context context, String sourcePath, int maxWidth, int maxHeight, Bitmap pBitmap, int imageScaled)
	{
		super(context);

		gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		gridPaint.setStrokeWidth(3);
		gridPaint.setColor(Color.WHITE);

		borderPaint = new Paint(gridPaint);
		borderPaint.setStrokeWidth(4);
		
		handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		handlePaint.setColor(Color.WHITE);

		clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		// Every size follows the smaller screen side. For 1080×1920 this gives padding 72, offset
		// and touch radius 36, minimum crop 180, handle half-sizes 36 by 27 and corner radius
		// 21.6.
		int minSize = Math.min(maxWidth, maxHeight);

		cropPadding = (int) (minSize / 15f);
		// Forced even so offset is exactly half of it; for a 800-pixel side, 800/15 gives 53,
		// trimmed to 52, offset 26.
		cropPadding = cropPadding % 2 == 1 ? cropPadding - 1 : cropPadding;
		offset = cropPadding / 2;
		minBound = offset;
		topBound = offset;
		touchRadius = offset;
		minCropSize = minSize / 6f;
		handleHalfHeight = minSize / 40f;
		handleHalfWidth = minSize / 30f;
		handleCornerRadius = minSize / 50f;

		viewWidth = maxWidth;
		viewHeight = maxHeight;

		// for big size image just compact it
		if (pBitmap == null)
		{
			// One-element arrays act as out-parameters; their first entries become sourceScale and
			// sourceHeight.
			int[] scaled = new int[1];
			int[] height = new int[1];
			bitmap = ImageSizeChecker.decodeScaledBitmap(sourcePath, ImageSizeChecker.getMaxSize(context), scaled, height);
			sourceScale = scaled[0];
			sourceHeight = height[0];
		}
		else 
		{
			bitmap = pBitmap;
			sourceScale = imageScaled;
		}
			

		// Vertical space kept free for the crop buttons (1.2 times their size) and the toolbar, so
		// the fitted image leaves room for them.
		float cropButtonHeight = 1.2F * context.getResources().getDimension(R.dimen.crop_button_size);
		float toolbarSize = context.getResources().getDimension(R.dimen.toolbar_height);
		// Without a bitmap the geometry keeps its defaults: all crop points at 0,0 and scale 1.
		if (bitmap != null)
		{
			bitmapWidth = bitmap.getWidth();
			bitmapHeight = bitmap.getHeight();
			// The tighter of the two fits wins. A 2000×1500 bitmap on a 1080-wide screen gets
			// (1080-72)/2000 = 0.504 from the width; if the height fit is looser, the image
			// becomes 1008×756.
			scale = Math.min((float) (maxWidth - cropPadding) / bitmapWidth, (maxHeight - cropPadding - cropButtonHeight - toolbarSize) / bitmapHeight);

			bitmapMatrix = new Matrix();
			bitmapMatrix.postScale(scale, scale);
			bitmapMatrix.postTranslate(offset, offset);

			scaledWidth = Math.round(scale * bitmapWidth);
			scaledHeight = Math.round(scale * bitmapHeight);

			initialTopLeft = new PointF(minBound, topBound);

			// The crop starts covering the whole scaled image.
			cropTopLeft = new PointF(minBound, topBound);
			cropBottomLeft = new PointF(minBound, topBound + scaledHeight);
			cropTopRight = new PointF(minBound + scaledWidth, topBound);
			cropBottomRight = new PointF(minBound + scaledWidth, topBound + scaledHeight);

			rightBound = (int) (scaledWidth + minBound);
			bottomBound = (int) (scaledHeight + minBound);

			leftHandlePoint = new PointF(minBound, topBound + scaledHeight / 2f);
			rightHandlePoint = new PointF(rightBound, topBound + scaledHeight / 2f);
			topHandlePoint = new PointF(minBound + scaledWidth / 2f, topBound);
			bottomHandlePoint = new PointF(minBound + scaledWidth / 2f, bottomBound);
			// Top and bottom handles are wide bars; left and right swap the half-sizes, so they
			// stand upright.
			topHandleRect = new RectF(topHandlePoint.x - handleHalfWidth, topHandlePoint.y - handleHalfHeight, topHandlePoint.x + handleHalfWidth, topHandlePoint.y + handleHalfHeight);
			bottomHandleRect = new RectF(bottomHandlePoint.x - handleHalfWidth, bottomHandlePoint.y - handleHalfHeight, bottomHandlePoint.x + handleHalfWidth, bottomHandlePoint.y + handleHalfHeight);
			leftHandleRect = new RectF(leftHandlePoint.x - handleHalfHeight, leftHandlePoint.y - handleHalfWidth, leftHandlePoint.x + handleHalfHeight, leftHandlePoint.y + handleHalfWidth);
			rightHandleRect = new RectF(rightHandlePoint.x - handleHalfHeight, rightHandlePoint.y - handleHalfWidth, rightHandlePoint.x + handleHalfHeight, rightHandlePoint.y + handleHalfWidth);
		}
	}

	/**
	 * Replaces the current crop with the largest rectangle of aspectRatio that fits the image,
	 * centred along the spare dimension.
	 */
	private void adjustToAspect()
	{

		cropTopLeft.x = offset;
		cropTopLeft.y = offset;
		cropBottomLeft.x = offset;
		cropTopRight.y = offset;

		// When the image is wider than the ratio, the crop spans the full height. For example,
		// 600×400 at ratio 1 gives a left edge at offset+100 and a right edge at offset+500.
		if (scaledWidth / scaledHeight > aspectRatio)
		{
			cropBottomLeft.x = cropTopLeft.x = minBound + (scaledWidth - Math.round(scaledHeight * aspectRatio)) / 2f;
			cropBottomLeft.y = cropBottomRight.y = bottomBound;
			cropBottomRight.x = cropTopRight.x = scaledHeight * aspectRatio + cropTopLeft.x;
		}

		else
		{
			// Otherwise it spans the full width; 600×400 at ratio 2 is 300 high, so its top lands
			// at offset+50.
			cropTopRight.y = cropTopLeft.y = topBound + (scaledHeight - Math.round(scaledWidth / aspectRatio)) / 2f;
			cropBottomLeft.y = cropBottomRight.y = scaledWidth / aspectRatio + cropTopRight.y;
			cropBottomRight.x = cropTopRight.x = rightBound;
		}

		updateHandles();
	}

	/**
	 * Hit-tests the corners by comparing squared distance with touchRadius² times cornerScale,
	 * which is a radius of touchRadius·√2, about 51 px for 36. Corners are checked top-left,
	 * bottom-left, top-right, then bottom-right, so the first match wins when small crops make
	 * zones overlap.
	 */
	PointF findCornerAt(float x, float y)
	{
		if ((x - cropTopLeft.x) * (x - cropTopLeft.x) + (y - cropTopLeft.y) * (y - cropTopLeft.y) < touchRadius * touchRadius * cornerScale)
			return cropTopLeft;
		else if ((x - cropBottomLeft.x) * (x - cropBottomLeft.x) + (y - cropBottomLeft.y) * (y - cropBottomLeft.y) < touchRadius * touchRadius * cornerScale)
			return cropBottomLeft;
		else if ((x - cropTopRight.x) * (x - cropTopRight.x) + (y - cropTopRight.y) * (y - cropTopRight.y) < touchRadius * touchRadius * cornerScale)
			return cropTopRight;
		else if ((x - cropBottomRight.x) * (x - cropBottomRight.x) + (y - cropBottomRight.y) * (y - cropBottomRight.y) < touchRadius * touchRadius * cornerScale)
			return cropBottomRight;
		else
			return null;
	}

	/**
	 * Rebuilds the edge midpoints and their drawn rectangles from the corners. Without it, the
	 * edge handles and their touch zones would lag behind the corners.
	 */
	void updateHandles()
	{
		rightHandlePoint.x = cropTopRight.x;
		leftHandlePoint.x = cropTopLeft.x;
		topHandlePoint.y = cropTopLeft.y;
		bottomHandlePoint.y = cropBottomLeft.y;
		rightHandlePoint.y = leftHandlePoint.y = cropTopLeft.y + (cropBottomLeft.y - cropTopLeft.y) / 2f;
		bottomHandlePoint.x = topHandlePoint.x = cropTopLeft.x + (cropTopRight.x - cropTopLeft.x) / 2f;
		topHandleRect.set(topHandlePoint.x - handleHalfWidth, topHandlePoint.y - handleHalfHeight, topHandlePoint.x + handleHalfWidth, topHandlePoint.y + handleHalfHeight);
		bottomHandleRect.set(bottomHandlePoint.x - handleHalfWidth, bottomHandlePoint.y - handleHalfHeight, bottomHandlePoint.x + handleHalfWidth, bottomHandlePoint.y + handleHalfHeight);
		leftHandleRect.set(leftHandlePoint.x - handleHalfHeight, leftHandlePoint.y - handleHalfWidth, leftHandlePoint.x + handleHalfHeight, leftHandlePoint.y + handleHalfWidth);
		rightHandleRect.set(rightHandlePoint.x - handleHalfHeight, rightHandlePoint.y - handleHalfWidth, rightHandlePoint.x + handleHalfHeight, rightHandlePoint.y + handleHalfWidth);
	}

	void moveHandle(PointF handle, float x, float y)
	{

		// The touch is first clamped to the image; the top check uses minBound, which equals
		// topBound.
		if (x < minBound)
			x = minBound;
		if (x > rightBound)
			x = rightBound;
		if (y < minBound)
			y = minBound;
		if (y > bottomBound)
			y = bottomBound;

		// Edge handles move the corner they share with that edge and pin the other coordinate. The
		// left edge moves top-left with y kept; the bottom edge moves bottom-right with x kept.
		if (handle == leftHandlePoint)
		{
			handle = cropTopLeft;
			y = cropTopLeft.y;
		}
		else if (handle == topHandlePoint)
		{
			handle = cropTopLeft;
			x = cropTopLeft.x;
		}
		else if (handle == rightHandlePoint)
		{
			handle = cropBottomRight;
			y = cropBottomRight.y;
		}
		else if (handle == bottomHandlePoint)
		{
			handle = cropBottomRight;
			x = cropBottomRight.x;
		}

		// With a null handle, no branch below matches, so only updateHandles runs.
		if (handle == cropTopLeft)
		{
			if (mode != MODE_NONE)
			{
				// In a fixed ratio the vertical move follows the horizontal one: at ratio 2,
				// dragging top-left 20 px right moves it 10 px down.
				y = cropTopLeft.y + (x - cropTopLeft.x) / aspectRatio;
				// If the derived top would leave the image, the top is pinned to topBound and x is
				// recomputed so width equals height times the ratio against the current right and
				// bottom.
				if (y < minBound)
				{
					y = topBound;
					x = cropTopRight.x - ((cropBottomLeft.y - topBound) * aspectRatio);
				}
			}

			// The whole move is dropped if it would leave less than minCropSize in either
			// direction, so the crop never shrinks past that size or turns inside out.
			if (x <= cropTopRight.x - minCropSize && y <= cropBottomLeft.y - minCropSize)
			{
				leftHandlePoint.x = cropBottomLeft.x = cropTopLeft.x = x;
				topHandlePoint.y = cropTopRight.y = cropTopLeft.y = y;
			}
		}
		else if (handle == cropBottomLeft)
		{
			if (mode != MODE_NONE)
			{
				// For bottom-left, moving left grows the height: at ratio 2, 20 px left moves it
				// 10 px down.
				y = cropBottomLeft.y + (cropBottomLeft.x - x) / aspectRatio;
				if (y > bottomBound)
				{
					y = bottomBound;
					x = cropBottomRight.x - (aspectRatio * (bottomBound - cropTopLeft.y));
				}
			}

			if (x <= cropBottomRight.x - minCropSize && y >= cropTopLeft.y + minCropSize)
			{
				leftHandlePoint.x = cropTopLeft.x = cropBottomLeft.x = x;
				bottomHandlePoint.y = cropBottomRight.y = cropBottomLeft.y = y;
			}
		}
		else if (handle == cropTopRight)
		{
			if (mode != MODE_NONE)
			{
				y = cropTopRight.y + (cropTopRight.x - x) / aspectRatio;
				if (y < topBound)
				{
					y = topBound;
					x = cropTopLeft.x + ((cropBottomRight.y - topBound) * aspectRatio);
				}
			}

			if (x >= cropTopLeft.x + minCropSize && y <= cropBottomRight.y - minCropSize)
			{
				rightHandlePoint.x = cropBottomRight.x = cropTopRight.x = x;
				topHandlePoint.y = cropTopLeft.y = cropTopRight.y = y;
			}
		}
		else if (handle == cropBottomRight)
		{
			if (mode != MODE_NONE)
			{
				y = cropBottomRight.y + (x - cropBottomRight.x) / aspectRatio;
				if (y > bottomBound)
				{
					y = bottomBound;
					x = cropBottomLeft.x + (aspectRatio * (bottomBound - cropTopRight.y));
				}
			}
			if (x >= cropBottomLeft.x + minCropSize && y >= cropTopRight.y + minCropSize)
			{
				rightHandlePoint.x = cropTopRight.x = cropBottomRight.x = x;
				bottomHandlePoint.y = cropBottomLeft.y = cropBottomRight.y = y;
			}
		}

		updateHandles();
	}

	/**
	 * Same circular test as findCornerAt, applied to the edge midpoints; onTouchEvent calls it
	 * only in free mode, matching onDraw, which draws these handles only then.
	 */
	PointF findEdgeAt(float x, float y)
	{
		if ((x - leftHandlePoint.x) * (x - leftHandlePoint.x) + (y - leftHandlePoint.y) * (y - leftHandlePoint.y) < touchRadius * touchRadius * cornerScale)
			return leftHandlePoint;
		else if ((x - topHandlePoint.x) * (x - topHandlePoint.x) + (y - topHandlePoint.y) * (y - topHandlePoint.y) < touchRadius * touchRadius * cornerScale)
			return topHandlePoint;
		else if ((x - rightHandlePoint.x) * (x - rightHandlePoint.x) + (y - rightHandlePoint.y) * (y - rightHandlePoint.y) < touchRadius * touchRadius * cornerScale)
			return rightHandlePoint;
		else if ((x - bottomHandlePoint.x) * (x - bottomHandlePoint.x) + (y - bottomHandlePoint.y) * (y - bottomHandlePoint.y) < touchRadius * touchRadius * cornerScale)
			return bottomHandlePoint;
		else
			return null;
	}

	boolean isInsideCrop(float x, float y)
	{
		// Strict comparisons: a touch exactly on the border counts as outside and does not start a
		// drag.
		return !(x <= cropTopLeft.x || x >= cropBottomRight.x || y <= cropTopLeft.y || y >= cropBottomRight.y);
	}

	void moveCrop(float x, float y)
	{
		// Each offset is shortened so the rectangle stops at the image edge instead of changing
		// size. With top-left at x=40, minBound 36 and a -10 move, x becomes -4.
		if (cropTopLeft.x + x < minBound)
			x = minBound - cropTopLeft.x;

		if (cropTopLeft.y + y < minBound)
			y = minBound - cropTopLeft.y;

		if (cropBottomRight.x + x > rightBound)
			x = rightBound - cropBottomRight.x;

		if (cropBottomRight.y + y > bottomBound)
			y = bottomBound - cropBottomRight.y;

		cropTopLeft.x += x;
		cropTopLeft.y += y;
		cropBottomLeft.x += x;
		cropBottomLeft.y += y;
		cropTopRight.x += x;
		cropTopRight.y += y;
		cropBottomRight.x += x;
		cropBottomRight.y += y;

		updateHandles();
	}

	/**
	 * Each getter subtracts the image's offset, divides by scale, rounds, then multiplies by
	 * sourceScale. With scale 0.5 and sourceScale 2, a bottom 100 px below topBound gives
	 * 100/0.5×2 = 400; negative results become 0.
	 */
	public int getBottomPos()
	{
		int bottom = sourceScale * Math.round((cropBottomRight.y - topBound) / scale);
		return bottom < 0 ? 0 : bottom;
	}

	public int getLeftPos()
	{
		int left = sourceScale * Math.round((cropTopLeft.x - minBound) / scale);
		return left < 0 ? 0 : left;
	}

	public int getRightPos()
	{
		int right = sourceScale * Math.round((cropBottomRight.x - minBound) / scale);
		return right < 0 ? 0 : right;
	}

	public int getTopPos()
	{
		int top = sourceScale * Math.round((cropTopLeft.y - topBound) / scale);
		return top < 0 ? 0 : top;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		if (bitmap != null && !bitmap.isRecycled())
			canvas.drawBitmap(bitmap, bitmapMatrix, bitmapPaint);

		// The dimming is drawn in a layer clipped to the image, so it never spills over the
		// padding around it.
		int layer = canvas.saveLayer(minBound, topBound, rightBound, bottomBound, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

		canvas.drawColor(0x95000000);
		// DST_OUT punches the crop rectangle out of the dimmed layer, so after restoreToCount only
		// the area outside the crop stays darkened.
		canvas.drawRect(cropTopLeft.x, cropTopLeft.y, cropBottomRight.x, cropBottomRight.y, clearPaint);
		canvas.restoreToCount(layer);

		float x = cropTopLeft.x;
		float y = cropTopLeft.y;
		float dx = (cropTopRight.x - cropTopLeft.x) / 3f;
		float dy = (cropBottomLeft.y - cropTopLeft.y) / 3f;
		// Draws four vertical and four horizontal lines a third apart: passes 0 and 3 are the
		// thicker border, and passes 1 and 2 form the thirds grid.
		for (int i = 0; i < 4; ++i)
		{
			if (i == 0 || i == 3)
			{
				canvas.drawLine(x, cropTopLeft.y, x, cropBottomLeft.y, borderPaint);
				canvas.drawLine(cropTopLeft.x, y, cropTopRight.x, y, borderPaint);
			}
			else
			{
				canvas.drawLine(x, cropTopLeft.y, x, cropBottomLeft.y, gridPaint);
				canvas.drawLine(cropTopLeft.x, y, cropTopRight.x, y, gridPaint);
			}

			x += dx;
			y += dy;
		}

		canvas.drawCircle(cropTopLeft.x, cropTopLeft.y, touchRadius, handlePaint);
		canvas.drawCircle(cropBottomLeft.x, cropBottomLeft.y, touchRadius, handlePaint);
		canvas.drawCircle(cropTopRight.x, cropTopRight.y, touchRadius, handlePaint);
		canvas.drawCircle(cropBottomRight.x, cropBottomRight.y, touchRadius, handlePaint);
		// Edge handles are drawn only in free mode, which is also the only mode where they can be
		// grabbed.
		if (mode == MODE_NONE)
		{
			canvas.drawRoundRect(leftHandleRect, handleCornerRadius, handleCornerRadius, handlePaint);
			canvas.drawRoundRect(topHandleRect, handleCornerRadius, handleCornerRadius, handlePaint);
			canvas.drawRoundRect(rightHandleRect, handleCornerRadius, handleCornerRadius, handlePaint);
			canvas.drawRoundRect(bottomHandleRect, handleCornerRadius, handleCornerRadius, handlePaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Replaces whatever the parent measured with the scaled image plus the padding, which
		// leaves offset pixels on each side; with padding 72 and a 1008-wide image, the view is
		// 1080 wide.
		setMeasuredDimension(cropPadding + Math.round(scale * bitmapWidth), cropPadding + Math.round(scale * bitmapHeight));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		final float touchX = event.getX();
		final float touchY = event.getY();
		moved = false;

		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			// Corners take priority over edge handles, and handles take priority over dragging the
			// whole crop.
			activePoint = findCornerAt(touchX, touchY);

			if (activePoint == null)
			{
				if (mode == MODE_NONE)
					activePoint = findEdgeAt(touchX, touchY);

				if (activePoint == null)
				{
					// Dragging starts only inside the crop; the last touch position is stored so
					// later moves apply relative offsets.
					dragging = isInsideCrop(touchX, touchY);
					lastTouchX = touchX;
					lastTouchY = touchY;
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// Also taken when nothing was grabbed and no drag began; moveHandle then only
			// refreshes the handles.
			if (activePoint != null || !dragging)
			{
				moved = true;
				moveHandle(activePoint, touchX, touchY);
			}
			else
			{
				// The offset since the previous event is applied, then the reference point
				// advances, so the crop follows the finger without jumps.
				moveCrop(touchX - lastTouchX, touchY - lastTouchY);
				lastTouchX = touchX;
				lastTouchY = touchY;
			}

			break;

		case MotionEvent.ACTION_UP:
			// activePoint is left as is here; the next ACTION_DOWN replaces it.
			if (activePoint != null)
				dragging = false;
			else
				dragging = false;

			break;
		}

		postInvalidate();
		// Returning true for every event keeps the rest of the gesture coming to this view after
		// ACTION_DOWN.
		return true;
	}

	// all button mode click handler
	public void setMode(int pMode)
	{
		// Out-of-range values keep the previous mode, but the ratio choice and adjustment below
		// still run for it.
		if (pMode >= 0 && pMode < 11)
			mode = pMode;

		if (mode == MODE_NONE) // free
		{
			// Free mode leaves the crop as it is, since adjustToAspect is skipped below and
			// moveHandle ignores the ratio in this mode.
			aspectRatio = 1.0F;
		}

		if (mode == MODE_1_1) // 1:1 ratio
		{
			aspectRatio = 1.0F;
		}
		else if (mode == MODE_2_1) // 2:1 ratio
		{
			aspectRatio = 2.0F;
		}
		else if (mode == MODE_1_2) // 1:2 ratio
		{
			aspectRatio = 0.5F;
		}
		else if (mode == MODE_3_2) // 3:2 ratio
		{
			aspectRatio = 1.5F;
		}
		else if (mode == MODE_2_3) // 2:3 ratio
		{
			aspectRatio = 0.66666667F;
		}
		else if (mode == MODE_4_3) // 4:3 ratio
		{
			aspectRatio = 1.33333334F;
		}
		else if (mode == MODE_3_4) // 3:4 ratio
		{
			aspectRatio = 0.75F;
		}
		else if (mode == MODE_4_5) // 4:5 ratio
		{
			aspectRatio = 4f / 5f;
		}
		else if (mode == MODE_5_7) // 5:7 ratio
		{
			aspectRatio = 5f / 7f;
		}
		else if (mode == MODE_16_9) // 16:9 ratio
		{
			aspectRatio = 1.77777778F;
		}

		// Any fixed ratio resets the crop to the centred maximum, discarding earlier adjustments.
		if (mode != MODE_NONE)
			adjustToAspect();

		postInvalidate();
	}
}
