/*
 * Builds a filter by starting from neutral field values and applying each line of a raw resource
 * in order. fromResource splits each line into tokens and hands them to set. set switches on the
 * first token and parses the second into the matching field. Curve keys go through curve, which
 * turns the point list into a 256-entry lookup table via LightFilterHelper.buildCurveLut. A
 * repeated key overwrites the earlier value, and unknown keys are ignored. A malformed number or
 * colour throws an unchecked exception that fromResource does not catch.
 */
package com.bramerel.collage.musically.grid.lightfilter;

import android.content.Context;
import android.graphics.Color;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * One filter preset, read from a raw text file of "key value" lines. Keys are the field names;
 * curves are "rgb|red|green|blue x:y x:y ...". Missing keys keep the neutral defaults below,
 * so an empty file leaves the picture unchanged.
 */
public class LightFilter {
    public int plasmaType = 0;
    public int plasmaColor = Color.WHITE;
    public float plasmaScale = 1f;
    public float plasmaAlpha = 0f;
    public int plasmaBlendMode = 0;
    public float plasmaTurbulence = 0f;
    public float plasmaStretch = 1f;
    public int plasmaSeed = 0;
    /**
     * identityCurve returns a new array per call, so the four curves never share one.
     */
    public int[] rgbCurve = identityCurve();
    public int[] redCurve = identityCurve();
    public int[] greenCurve = identityCurve();
    public int[] blueCurve = identityCurve();
    public int tintColor = Color.WHITE;
    public int tintStrength = 0;
    public int vignetteColor = Color.BLACK;
    public float brightness = 0f;
    public float contrast = 0f;
    public float saturation = 0f;
    public float hueShift = 0f;
    public float exposure = 0f;
    public int noiseAmount = 0;
    public float vignetteSize = 0.5f;
    public float vignetteFeather = 0.5f;
    public float vignetteStrength = 0f;
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Private unlike the rest, so only a file line can change it after construction.
     */
    private float intensity = 1f;

    public float getIntensity() {
        return intensity;
    }

    public static LightFilter fromResource(Context context, int rawId) {
        LightFilter filter = new LightFilter();
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(rawId)));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimming first keeps a leading space from producing an empty first token; a
                // blank line splits to one empty token and is skipped below.
                String[] parts = line.trim().split("\\s+");
                // Also skips a curve name with no points, so a curve line needs at least one x:y
                // token.
                if (parts.length < 2) continue;
                filter.set(parts);
            }
            reader.close();
        } catch (IOException e) {
            // Wrapped unchecked so callers need no try block; a read failure ends the whole load.
            throw new RuntimeException(e);
        }
        return filter;
    }

    private void set(String[] parts) {
        // For curve keys this is the first point and goes unused; for every other key, tokens past
        // the second are ignored.
        String v = parts[1];
        switch (parts[0]) {
            case "plasmaType": plasmaType = Integer.parseInt(v); break;
            case "plasmaColor": plasmaColor = Color.parseColor(v); break;
            case "plasmaScale": plasmaScale = Float.parseFloat(v); break;
            case "plasmaAlpha": plasmaAlpha = Float.parseFloat(v); break;
            case "plasmaBlendMode": plasmaBlendMode = Integer.parseInt(v); break;
            case "plasmaTurbulence": plasmaTurbulence = Float.parseFloat(v); break;
            case "plasmaStretch": plasmaStretch = Float.parseFloat(v); break;
            case "plasmaSeed": plasmaSeed = Integer.parseInt(v); break;
            case "rgb": rgbCurve = curve(parts); break;
            case "red": redCurve = curve(parts); break;
            case "green": greenCurve = curve(parts); break;
            case "blue": blueCurve = curve(parts); break;
            case "tintColor": tintColor = Color.parseColor(v); break;
            case "tintStrength": tintStrength = Integer.parseInt(v); break;
            case "vignetteColor": vignetteColor = Color.parseColor(v); break;
            case "brightness": brightness = Float.parseFloat(v); break;
            case "contrast": contrast = Float.parseFloat(v); break;
            case "saturation": saturation = Float.parseFloat(v); break;
            case "hueShift": hueShift = Float.parseFloat(v); break;
            case "exposure": exposure = Float.parseFloat(v); break;
            case "noiseAmount": noiseAmount = Integer.parseInt(v); break;
            case "vignetteSize": vignetteSize = Float.parseFloat(v); break;
            case "vignetteFeather": vignetteFeather = Float.parseFloat(v); break;
            case "vignetteStrength": vignetteStrength = Float.parseFloat(v); break;
            case "offsetX": offsetX = Integer.parseInt(v); break;
            case "offsetY": offsetY = Integer.parseInt(v); break;
            case "intensity": intensity = Float.parseFloat(v); break;
        }
    }

    // Points come as "x:y" tokens after the curve name, in increasing x.
    private static int[] curve(String[] parts) {
        // For "rgb 0:0 128:140.5 255:255" this gives points (0, 0), (128, 140.5) and (255, 255); x
        // must be an integer, and a token without a colon throws ArrayIndexOutOfBoundsException.
        ArrayList<CurvePoint> points = new ArrayList<CurvePoint>();
        for (int i = 1; i < parts.length; ++i) {
            String[] xy = parts[i].split(":");
            points.add(new CurvePoint(Integer.parseInt(xy[0]), Float.parseFloat(xy[1])));
        }
        int[] lut = new int[256];
        LightFilterHelper.buildCurveLut(points.toArray(new CurvePoint[points.size()]), lut);
        return lut;
    }

    private static int[] identityCurve() {
        // Entry i holds i, so 128 maps to 128 and a curve that is never set leaves each channel
        // unchanged.
        int[] lut = new int[256];
        for (int i = 0; i < 256; ++i) {
            lut[i] = i;
        }
        return lut;
    }
}
