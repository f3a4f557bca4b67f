package com.bramerel.collage.musically.grid.tilt;

/**
 * The chosen tilt-shift mode and its focus, kept as fractions of the photo so the same state
 * draws alike on the screen preview and on the full-size photo.
 */
public class TiltState {
    /**
     * NONE draws the plain photo with no blur.
     */
    public TiltMode mode = TiltMode.NONE;
    // Focus centre, as fractions of the photo width and height.
    public float centerX = 0.5F;
    public float centerY = 0.5F;
    // Fraction of the photo's shorter side: circle radius (RADIAL) or half the band height (LINEAR).
    public float size = 0.25F;
    // Band rotation in degrees, clockwise (LINEAR only).
    public float angle = 0.0F;

    public TiltState() {
    }

    /**
     * Copies every field. A field added later must be copied here too, or edits made on a copy
     * lose it.
     */
    public TiltState(TiltState other) {
        this.mode = other.mode;
        this.centerX = other.centerX;
        this.centerY = other.centerY;
        this.size = other.size;
        this.angle = other.angle;
    }

    public enum TiltMode {
        NONE, RADIAL, LINEAR;

        // Declaration order matches the fragment's button order: none 0, radial 1, linear 2.
        int getIndex() {
            return this.ordinal();
        }
    }
}
