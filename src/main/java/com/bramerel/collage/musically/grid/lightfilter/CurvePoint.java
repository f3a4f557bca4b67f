package com.bramerel.collage.musically.grid.lightfilter;

/**
 * One control point of a tone curve: input level x (0..255) mapped to output level y.
 */
public class CurvePoint {
    /**
     * LightFilter.curve reads these from "x:y" tokens, parsing x as an integer and y as a float.
     */
    public int x;
    public float y;

    public CurvePoint(int x, float y) {
        this.x = x;
        this.y = y;
    }
}
