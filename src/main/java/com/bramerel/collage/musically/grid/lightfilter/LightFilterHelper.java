/*
 * Loads a fixed list of light filters from raw resources and applies one of them to a bitmap in
 * place through two native calls. A plasma render runs first and a colour adjustment pass runs
 * second; the second is driven by curves, tint, vignette and tone values. The static initializer
 * loads the native library when the class is first used, before any native method can run.
 * buildCurveLut turns curve control points into a 256-entry table clamped to 0..255, using the
 * per-point second derivatives that computeSecondDerivatives solves for.
 */
package com.bramerel.collage.musically.grid.lightfilter;

import android.content.Context;
import android.graphics.Bitmap;

import com.faceswap.changer.faceapp.gender.R;

import java.util.ArrayList;

public class LightFilterHelper {
    static { System.loadLibrary("lightfilter"); }
    /**
     * Holds one filter per resource, in the order createFilters adds them; applyFilterAt uses that
     * position as the filter index.
     */
    public ArrayList<LightFilter> filters;

    public LightFilterHelper(Context context) {
        // Each helper instance reads and parses every filter resource again, so the list is not
        // shared between instances.
        this.filters = LightFilterHelper.createFilters(context);
    }

    /**
     * Builds 49 filters, one per raw resource, in a fixed order. Inserting, removing or moving a
     * line here shifts the index every later filter is reached by through applyFilterAt.
     */
    public static ArrayList<LightFilter> createFilters(Context context) {
        ArrayList<LightFilter> arrayList = new ArrayList<LightFilter>();
        arrayList.add(LightFilter.fromResource(context, R.raw.autumn));
        arrayList.add(LightFilter.fromResource(context, R.raw.basic));
        arrayList.add(LightFilter.fromResource(context, R.raw.cp0));
        arrayList.add(LightFilter.fromResource(context, R.raw.basicgreen));
        arrayList.add(LightFilter.fromResource(context, R.raw.basicwarm));
        arrayList.add(LightFilter.fromResource(context, R.raw.bluehdr));
        arrayList.add(LightFilter.fromResource(context, R.raw.cporiginal));
        arrayList.add(LightFilter.fromResource(context, R.raw.pink));
        arrayList.add(LightFilter.fromResource(context, R.raw.retrox));
        arrayList.add(LightFilter.fromResource(context, R.raw.cfr));
        arrayList.add(LightFilter.fromResource(context, R.raw.darkhdr));
        arrayList.add(LightFilter.fromResource(context, R.raw.deneysel));
        arrayList.add(LightFilter.fromResource(context, R.raw.depblue));
        arrayList.add(LightFilter.fromResource(context, R.raw.dx));
        arrayList.add(LightFilter.fromResource(context, R.raw.bluehdr2));
        arrayList.add(LightFilter.fromResource(context, R.raw.cmylmz));
        arrayList.add(LightFilter.fromResource(context, R.raw.pink2));
        arrayList.add(LightFilter.fromResource(context, R.raw.elegant));
        arrayList.add(LightFilter.fromResource(context, R.raw.hdrsimple));
        arrayList.add(LightFilter.fromResource(context, R.raw.retro1));
        arrayList.add(LightFilter.fromResource(context, R.raw.greenx));
        arrayList.add(LightFilter.fromResource(context, R.raw.weirdo));
        arrayList.add(LightFilter.fromResource(context, R.raw.retrosepia));
        arrayList.add(LightFilter.fromResource(context, R.raw.gangam));
        arrayList.add(LightFilter.fromResource(context, R.raw.hhdrx));
        arrayList.add(LightFilter.fromResource(context, R.raw.interest));
        arrayList.add(LightFilter.fromResource(context, R.raw.nostalgic));
        arrayList.add(LightFilter.fromResource(context, R.raw.retro4));
        arrayList.add(LightFilter.fromResource(context, R.raw.vignette));
        arrayList.add(LightFilter.fromResource(context, R.raw.old1));
        arrayList.add(LightFilter.fromResource(context, R.raw.old2));
        arrayList.add(LightFilter.fromResource(context, R.raw.old3));
        arrayList.add(LightFilter.fromResource(context, R.raw.old4));
        arrayList.add(LightFilter.fromResource(context, R.raw.old5));
        arrayList.add(LightFilter.fromResource(context, R.raw.bw));
        arrayList.add(LightFilter.fromResource(context, R.raw.bw2));
        arrayList.add(LightFilter.fromResource(context, R.raw.bw3));
        arrayList.add(LightFilter.fromResource(context, R.raw.bw4));
        arrayList.add(LightFilter.fromResource(context, R.raw.bw5));
        arrayList.add(LightFilter.fromResource(context, R.raw.bw6));
        arrayList.add(LightFilter.fromResource(context, R.raw.bw8));
        arrayList.add(LightFilter.fromResource(context, R.raw.bw9));
        arrayList.add(LightFilter.fromResource(context, R.raw.bw10));
        arrayList.add(LightFilter.fromResource(context, R.raw.us1));
        arrayList.add(LightFilter.fromResource(context, R.raw.us2));
        arrayList.add(LightFilter.fromResource(context, R.raw.painty));
        arrayList.add(LightFilter.fromResource(context, R.raw.paint));
        arrayList.add(LightFilter.fromResource(context, R.raw.cartt));
        arrayList.add(LightFilter.fromResource(context, R.raw.acaip));
        return arrayList;
    }

    /**
     * Changes the bitmap in place. Because plasma is rendered first, the adjustment pass acts on
     * the plasma-blended pixels rather than on the untouched image.
     */
    public static void applyFilter(Bitmap bitmap, LightFilter lightFilter) {
        LightFilterHelper.renderPlasma(bitmap, lightFilter.plasmaType, lightFilter.plasmaColor, lightFilter.plasmaScale, lightFilter.plasmaAlpha, lightFilter.plasmaBlendMode, lightFilter.plasmaTurbulence, lightFilter.plasmaStretch, lightFilter.plasmaSeed);
        // The rectangle passed as left, top, right and bottom is bitmap-sized and shifted by the
        // filter offset. For example, an 800x600 bitmap with offset (10, -5) gives left 10, top
        // -5, right 810 and bottom 595.
        LightFilterHelper.applyAdjustment(bitmap, lightFilter.rgbCurve, lightFilter.redCurve, lightFilter.greenCurve, lightFilter.blueCurve, lightFilter.tintColor, lightFilter.tintStrength, lightFilter.vignetteColor, lightFilter.brightness, lightFilter.contrast, lightFilter.saturation, lightFilter.hueShift, lightFilter.exposure, lightFilter.noiseAmount, lightFilter.vignetteSize, lightFilter.vignetteFeather, lightFilter.vignetteStrength, lightFilter.offsetX, lightFilter.offsetY, bitmap.getWidth() + lightFilter.offsetX, bitmap.getHeight() + lightFilter.offsetY, lightFilter.getIntensity());
    }

    /**
     * The parameter order and types of this native method must stay in step with the call in
     * applyFilter and with the library loaded in the static block.
     */
    static native void applyAdjustment(Bitmap bitmap, int[] rgbCurve, int[] redCurve, int[] greenCurve, int[] blueCurve, int tintColor, int tintStrength, int vignetteColor, float brightness, float contrast, float saturation, float hueShift, float exposure, int noiseAmount, float vignetteSize, float vignetteFeather, float vignetteStrength, int left, int top, int right, int bottom, float intensity);

    // Fills a 256-entry lookup table by cubic spline interpolation through the points,
    // holding the end values flat outside the first and last point.
    public static void buildCurveLut(CurvePoint[] points, int[] lut) {
        // Returns one value per point. With exactly one point the segment loop below never runs
        // and the table is left untouched; an empty array fails inside computeSecondDerivatives on
        // its first row.
        double[] secondDerivatives = LightFilterHelper.computeSecondDerivatives(points);
        for (int i = 0; i < points.length - 1; ++i) {
            CurvePoint start = points[i];
            CurvePoint end = points[i + 1];
            // The flat head before the first point is written only while handling the first
            // segment, so it happens once per call.
            if (i == 0 && start.x > 0) {
                for (int x = 0; x < start.x; ++x) {
                    // Skips indexes past the table when the first point's x is above 255.
                    if (x >= 256) continue;
                    lut[x] = Math.round(start.y);
                    if (lut[x] < 0) {
                        lut[x] = 0;
                    }
                    if (lut[x] <= 255) continue;
                    lut[x] = 255;
                }
            }
            // Each segment covers x from its start up to, but not including, its end; a segment
            // whose end x is not above its start x writes nothing.
            for (int x = start.x; x < end.x; ++x) {
                double t = (double)(x - start.x) / (double)(end.x - start.x);
                double oneMinusT = 1.0 - t;
                double span = end.x - start.x;
                // This is the cubic spline formula with t running from 0 toward 1. With just (0,0)
                // and (255,255), both second derivatives are 0, so at x=128 the value is
                // (128/255)*255 = 128, a straight line.
                double value = oneMinusT * start.y + t * end.y + (span * span / 6.0) * ((t * t * t - t) * secondDerivatives[i + 1] + (oneMinusT * oneMinusT * oneMinusT - oneMinusT) * secondDerivatives[i]);
                if (x >= 256) continue;
                // Math.round on a double yields a long, so the cast is needed; the result is then
                // clamped to 0..255.
                lut[x] = (int)Math.round(value);
                if (lut[x] < 0) {
                    lut[x] = 0;
                }
                if (lut[x] <= 255) continue;
                lut[x] = 255;
            }
            // Only after the last segment, and only when it ends at 255 or below: the rest of the table
            // takes the last point's y. Entry 255 is still written when end.x is exactly 255, but
            // an end.x of 256 or more leaves no tail.
            if (i != points.length - 2 || end.x > 255) continue;
            for (int x = end.x; x < 256; ++x) {
                if (x >= 256) continue;
                lut[x] = Math.round(end.y);
                if (lut[x] < 0) {
                    lut[x] = 0;
                }
                if (lut[x] <= 255) continue;
                lut[x] = 255;
            }
        }
    }

    // Solves the tridiagonal system for the second derivatives of a natural cubic spline.
    public static double[] computeSecondDerivatives(CurvePoint ... points) {
        // Rows 0 and count-1 carry diagonal 1 and right-hand side 0, which pins the second
        // derivative at both end points to zero.
        int count = points.length;
        double[][] matrix = new double[count][3];
        double[] rhs = new double[count];
        matrix[0][1] = 1.0;
        // Each interior row i holds the spline continuity equation: sub-diagonal h(i-1)/6,
        // diagonal (h(i-1)+h(i))/3 and super-diagonal h(i)/6, where h is the x gap. The right-hand
        // side is the slope after point i minus the slope before it.
        for (int i = 1; i < count - 1; ++i) {
            matrix[i][0] = (double)(points[i].x - points[i - 1].x) / 6.0;
            matrix[i][1] = (double)(points[i + 1].x - points[i - 1].x) / 3.0;
            matrix[i][2] = (double)(points[i + 1].x - points[i].x) / 6.0;
            rhs[i] = (points[i + 1].y - points[i].y) / (points[i + 1].x - points[i].x) - (points[i].y - points[i - 1].y) / (points[i].x - points[i - 1].x);
        }
        matrix[count - 1][1] = 1.0;
        // The forward pass clears the sub-diagonal row by row, folding each previous row into the
        // current diagonal and right-hand side.
        for (int i = 1; i < count; ++i) {
            double factor = matrix[i][0] / matrix[i - 1][1];
            matrix[i][1] = matrix[i][1] - factor * matrix[i - 1][2];
            matrix[i][0] = 0.0;
            rhs[i] = rhs[i] - factor * rhs[i - 1];
        }
        // The backward pass clears the super-diagonal. The sub-diagonal is already zero at this
        // point, so each diagonal is left unchanged and only the right-hand side is updated.
        for (int i = count - 2; i >= 0; --i) {
            double factor = matrix[i][2] / matrix[i + 1][1];
            matrix[i][1] = matrix[i][1] - factor * matrix[i + 1][0];
            matrix[i][2] = 0.0;
            rhs[i] = rhs[i] - factor * rhs[i + 1];
        }
        double[] result = new double[count];
        // Only the diagonal is left, so each unknown is its right-hand side divided by it. For
        // (0,0),(128,200),(255,255) the middle row gives 85*M1 = 55/127 - 200/128 ≈ -1.1294, so M1
        // ≈ -0.0133, a curve that bends downward.
        for (int i = 0; i < count; ++i) {
            result[i] = rhs[i] / matrix[i][1];
        }
        return result;
    }

    /**
     * The index is a position in filters; a value outside 0..size-1 makes ArrayList.get throw
     * IndexOutOfBoundsException.
     */
    public void applyFilterAt(Bitmap bitmap, int index) {
        LightFilterHelper.applyFilter(bitmap, this.filters.get(index));
    }

    static native void renderPlasma(Bitmap bitmap, int plasmaType, int plasmaColor, float plasmaScale, float plasmaAlpha, int blendMode, float turbulence, float stretch, int seed);
}
