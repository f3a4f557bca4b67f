package com.bramerel.collage.musically.grid.tilt;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches on the view into focus changes: one finger moves the centre to the finger, a
 * second finger pinches the size and twists the angle.
 */
public class TiltController {
    /**
     * Pinch limits, as fractions of the photo's shorter side; MIN_SIZE keeps the focus from
     * shrinking to nothing.
     */
    static final float MIN_SIZE = 0.05F;
    static final float MAX_SIZE = 1.0F;

    public TiltState state;
    View view;
    // Where the photo is drawn, in view pixels.
    RectF photoRect;

    // Set by a second finger; moves are then pinch/twist until every finger is lifted.
    boolean pinching;
    float startSpan;
    float startTwist;
    float startSize;
    float startAngle;

    TiltController(View view, TiltState state, RectF photoRect) {
        this.view = view;
        this.state = state;
        this.photoRect = photoRect;
    }

    public void setMode(TiltState.TiltMode mode) {
        this.state.mode = mode;
        this.view.invalidate();
    }

    boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture always begins as a centre move, clearing a pinch left over from
                // the last gesture.
                this.pinching = false;
                this.moveCentre(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Start from the current values so the focus does not jump when the finger lands.
                this.pinching = true;
                this.startSpan = span(event);
                this.startTwist = twist(event);
                this.startSize = this.state.size;
                this.startAngle = this.state.angle;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!this.pinching) {
                    this.moveCentre(event.getX(), event.getY());
                } else if (event.getPointerCount() >= 2) {
                    // Scales from the values saved when the second finger landed. For example,
                    // startSize 0.25 with fingers going from 200 px to 300 px apart gives 0.375,
                    // then clamped to 0.05..1.
                    this.state.size = clamp(this.startSize * span(event) / this.startSpan, MIN_SIZE, MAX_SIZE);
                    // The angle is never wrapped and may pass 360 or go negative; the rotation
                    // matrix takes any value.
                    this.state.angle = this.startAngle + twist(event) - this.startTwist;
                }
                break;
        }
        this.view.invalidate();
        // Returning true for ACTION_DOWN is what keeps the later moves of the gesture coming to
        // this view.
        return true;
    }

    private void moveCentre(float x, float y) {
        // Touch position relative to the drawn photo. With a 600 px wide rect at left 0, x 150
        // gives 0.25; touches outside the photo pin to its edge.
        this.state.centerX = clamp((x - this.photoRect.left) / this.photoRect.width(), 0.0F, 1.0F);
        this.state.centerY = clamp((y - this.photoRect.top) / this.photoRect.height(), 0.0F, 1.0F);
    }

    private static float span(MotionEvent event) {
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    // Direction from the first finger to the second, in degrees clockwise (view y points down).
    private static float twist(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
