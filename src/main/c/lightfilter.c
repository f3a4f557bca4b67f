/*
 * Native side of LightFilterHelper: the plasma overlay and the colour adjustment.
 * Pixels cross JNI through Bitmap.getPixels/setPixels (no android/bitmap.h) so the same code
 * runs in a desktop JVM under Robolectric.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>

#define TWO_PI 6.28318530718f

static float clampf(float v) { return v < 0.0f ? 0.0f : (v > 255.0f ? 255.0f : v); }

static int round255(float v) { return (int)(clampf(v) + 0.5f); }

/* Integer hash so every pattern and the grain are reproducible from the seed alone. */
static uint32_t hash3(int x, int y, int seed) {
    uint32_t h = (uint32_t)x * 374761393u + (uint32_t)y * 668265263u + (uint32_t)seed * 2246822519u;
    h = (h ^ (h >> 13)) * 1274126177u;
    return h ^ (h >> 16);
}

static float rnd(int x, int y, int seed) { return (float)(hash3(x, y, seed) & 0xffffff) / 16777215.0f; }

static float value_noise(float x, float y, int seed) {
    int ix = (int)floorf(x), iy = (int)floorf(y);
    float fx = x - (float)ix, fy = y - (float)iy;
    fx = fx * fx * (3.0f - 2.0f * fx);
    fy = fy * fy * (3.0f - 2.0f * fy);
    float a = rnd(ix, iy, seed), b = rnd(ix + 1, iy, seed);
    float c = rnd(ix, iy + 1, seed), d = rnd(ix + 1, iy + 1, seed);
    return a + (b - a) * fx + (c - a) * fy + (a - b - c + d) * fx * fy;
}

/* Reads the rectangle into a new Java int[]; the caller edits it and hands it to put_pixels. */
static jintArray get_pixels(JNIEnv *env, jobject bmp, int x, int y, int w, int h) {
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jmethodID get = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    jintArray arr = (*env)->NewIntArray(env, w * h);
    (*env)->CallVoidMethod(env, bmp, get, arr, 0, w, x, y, w, h);
    return arr;
}

static void put_pixels(JNIEnv *env, jobject bmp, jintArray arr, int x, int y, int w, int h) {
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jmethodID set = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bmp, set, arr, 0, w, x, y, w, h);
}

static void get_size(JNIEnv *env, jobject bmp, int *w, int *h) {
    jclass cls = (*env)->GetObjectClass(env, bmp);
    *w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
}

/* 0 normal, 1 screen, 2 multiply, 3 overlay, 4 add; other values act as normal. */
static float blend(int mode, float o, float c) {
    switch (mode) {
        case 1: return 255.0f - (255.0f - o) * (255.0f - c) / 255.0f;
        case 2: return o * c / 255.0f;
        case 3: return o < 128.0f ? 2.0f * o * c / 255.0f : 255.0f - 2.0f * (255.0f - o) * (255.0f - c) / 255.0f;
        case 4: return o + c;
        default: return c;
    }
}

/*
 * Type 1 is a sum of seeded sine waves, any other non-zero type is value-noise clouds. The
 * pattern value p in [0,1] times alpha is the per-pixel opacity of the colour layer.
 */
JNIEXPORT void JNICALL Java_com_bramerel_collage_musically_grid_lightfilter_LightFilterHelper_renderPlasma(
        JNIEnv *env, jclass clazz, jobject bmp, jint type, jint color, jfloat scale, jfloat alpha,
        jint blendMode, jfloat turbulence, jfloat stretch, jint seed) {
    (void)clazz;
    if (type == 0 || alpha <= 0.0f) return;
    int w, h;
    get_size(env, bmp, &w, &h);
    if (w <= 0 || h <= 0) return;
    float col[3] = { (float)((color >> 16) & 0xff), (float)((color >> 8) & 0xff), (float)(color & 0xff) };
    /* Four pattern units across the longer side at scale 1; stretch widens features along x. */
    float side = (float)(w > h ? w : h);
    float ux = 4.0f / (side * scale * stretch), uy = 4.0f / (side * scale);
    float dirx[4], diry[4], freq[4], phase[4];
    for (int k = 0; k < 4; ++k) {
        float a = rnd(k, 0, seed) * TWO_PI;
        dirx[k] = cosf(a);
        diry[k] = sinf(a);
        freq[k] = 0.5f + rnd(k, 1, seed);
        phase[k] = rnd(k, 2, seed) * TWO_PI;
    }
    float cx = rnd(4, 0, seed) * 4.0f, cy = rnd(4, 1, seed) * 4.0f;
    int octaves = 1 + (int)(turbulence * 4.0f + 0.5f);
    jintArray arr = get_pixels(env, bmp, 0, 0, w, h);
    jint *px = (*env)->GetIntArrayElements(env, arr, NULL);
    for (int y = 0; y < h; ++y) {
        for (int x = 0; x < w; ++x) {
            float u = (float)x * ux, v = (float)y * uy, p;
            if (type == 1) {
                /* Turbulence bends the waves by warping the coordinates with noise. */
                if (turbulence > 0.0f) {
                    float du = value_noise(u * 2.0f, v * 2.0f, seed + 1) - 0.5f;
                    float dv = value_noise(u * 2.0f, v * 2.0f, seed + 2) - 0.5f;
                    u += turbulence * du * 2.0f;
                    v += turbulence * dv * 2.0f;
                }
                float s = 0.0f;
                for (int k = 0; k < 4; ++k) s += sinf((dirx[k] * u + diry[k] * v) * freq[k] * TWO_PI * 0.25f + phase[k]);
                s += sinf(sqrtf((u - cx) * (u - cx) + (v - cy) * (v - cy)) * TWO_PI * 0.5f + phase[0]);
                p = (s / 5.0f + 1.0f) * 0.5f;
            } else {
                /* Turbulence adds finer octaves on top of the base clouds. */
                float sum = 0.0f, amp = 1.0f, norm = 0.0f, f = 1.0f;
                for (int o = 0; o < octaves; ++o) {
                    sum += value_noise(u * f, v * f, seed + o * 101) * amp;
                    norm += amp;
                    amp *= 0.5f;
                    f *= 2.0f;
                }
                p = sum / norm;
            }
            float a = alpha * p;
            jint c = px[y * w + x];
            float o[3] = { (float)((c >> 16) & 0xff), (float)((c >> 8) & 0xff), (float)(c & 0xff) };
            int out[3];
            for (int i = 0; i < 3; ++i) out[i] = round255(o[i] + (clampf(blend(blendMode, o[i], col[i])) - o[i]) * a);
            px[y * w + x] = (jint)(((uint32_t)c & 0xff000000u) | ((uint32_t)out[0] << 16) | ((uint32_t)out[1] << 8) | (uint32_t)out[2]);
        }
    }
    (*env)->ReleaseIntArrayElements(env, arr, px, 0);
    put_pixels(env, bmp, arr, 0, 0, w, h);
}

/*
 * Per pixel: channel curves, rgb curve, exposure, brightness, contrast, saturation, hue, tint,
 * grain, vignette, then a mix with the original by intensity. Only [left,right) x [top,bottom)
 * is read and written back.
 */
JNIEXPORT void JNICALL Java_com_bramerel_collage_musically_grid_lightfilter_LightFilterHelper_applyAdjustment(
        JNIEnv *env, jclass clazz, jobject bmp, jintArray rgbCurve, jintArray redCurve, jintArray greenCurve,
        jintArray blueCurve, jint tintColor, jint tintStrength, jint vignetteColor, jfloat brightness,
        jfloat contrast, jfloat saturation, jfloat hueShift, jfloat exposure, jint noiseAmount,
        jfloat vignetteSize, jfloat vignetteFeather, jfloat vignetteStrength, jint left, jint top,
        jint right, jint bottom, jfloat intensity) {
    (void)clazz;
    if (intensity <= 0.0f) return;
    int w, h;
    get_size(env, bmp, &w, &h);
    int l = left > 0 ? left : 0, t = top > 0 ? top : 0;
    int r = right < w ? right : w, b = bottom < h ? bottom : h;
    if (r <= l || b <= t) return;
    int rw = r - l, rh = b - t;

    jint *rgb = (*env)->GetIntArrayElements(env, rgbCurve, NULL);
    jint *red = (*env)->GetIntArrayElements(env, redCurve, NULL);
    jint *green = (*env)->GetIntArrayElements(env, greenCurve, NULL);
    jint *blue = (*env)->GetIntArrayElements(env, blueCurve, NULL);

    float gain = powf(2.0f, exposure);
    float bright = brightness * 255.0f;
    float cfac = 1.0f + contrast, sfac = 1.0f + saturation;
    /* Luminance-preserving hue rotation (the SVG hueRotate matrix). */
    float cs = cosf(hueShift * TWO_PI / 360.0f), sn = sinf(hueShift * TWO_PI / 360.0f);
    float m[9] = {
        0.213f + cs * 0.787f - sn * 0.213f, 0.715f - cs * 0.715f - sn * 0.715f, 0.072f - cs * 0.072f + sn * 0.928f,
        0.213f - cs * 0.213f + sn * 0.143f, 0.715f + cs * 0.285f + sn * 0.140f, 0.072f - cs * 0.072f - sn * 0.283f,
        0.213f - cs * 0.213f - sn * 0.787f, 0.715f - cs * 0.715f + sn * 0.715f, 0.072f + cs * 0.928f + sn * 0.072f };
    float tint[3] = { (float)((tintColor >> 16) & 0xff), (float)((tintColor >> 8) & 0xff), (float)(tintColor & 0xff) };
    float ts = (float)tintStrength / 100.0f;
    float vc[3] = { (float)((vignetteColor >> 16) & 0xff), (float)((vignetteColor >> 8) & 0xff), (float)(vignetteColor & 0xff) };
    /* Vignette distance is 0 at the centre of the unclamped bounds and 1 at their corners. */
    float cx = (float)(left + right) * 0.5f, cy = (float)(top + bottom) * 0.5f;
    float half = sqrtf((float)(right - left) * (float)(right - left) + (float)(bottom - top) * (float)(bottom - top)) * 0.5f;

    jintArray arr = get_pixels(env, bmp, l, t, rw, rh);
    jint *px = (*env)->GetIntArrayElements(env, arr, NULL);
    for (int y = 0; y < rh; ++y) {
        for (int x = 0; x < rw; ++x) {
            jint c = px[y * rw + x];
            int o[3] = { (c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff };
            float v[3] = { (float)rgb[red[o[0]]], (float)rgb[green[o[1]]], (float)rgb[blue[o[2]]] };
            for (int i = 0; i < 3; ++i) v[i] = clampf((v[i] * gain + bright - 127.5f) * cfac + 127.5f);
            float lum = 0.213f * v[0] + 0.715f * v[1] + 0.072f * v[2];
            for (int i = 0; i < 3; ++i) v[i] = lum + (v[i] - lum) * sfac;
            float hr = m[0] * v[0] + m[1] * v[1] + m[2] * v[2];
            float hg = m[3] * v[0] + m[4] * v[1] + m[5] * v[2];
            float hb = m[6] * v[0] + m[7] * v[1] + m[8] * v[2];
            v[0] = clampf(hr); v[1] = clampf(hg); v[2] = clampf(hb);
            /* Tint colours like an overlay of the tint on the grey level: mid grey becomes the tint. */
            if (ts != 0.0f) {
                lum = 0.213f * v[0] + 0.715f * v[1] + 0.072f * v[2];
                for (int i = 0; i < 3; ++i) {
                    float target = lum < 128.0f ? 2.0f * lum * tint[i] / 255.0f : 255.0f - 2.0f * (255.0f - lum) * (255.0f - tint[i]) / 255.0f;
                    v[i] += (target - v[i]) * ts;
                }
            }
            /* Monochrome grain keyed on the bitmap position. */
            if (noiseAmount != 0) {
                float n = (rnd(x + l, y + t, 7919) - 0.5f) * 2.0f * (float)noiseAmount;
                for (int i = 0; i < 3; ++i) v[i] += n;
            }
            if (vignetteStrength != 0.0f && half > 0.0f) {
                float dx = (float)(x + l) + 0.5f - cx, dy = (float)(y + t) + 0.5f - cy;
                float d = sqrtf(dx * dx + dy * dy) / half;
                float k = vignetteFeather > 0.0f ? (d - vignetteSize) / vignetteFeather : (d >= vignetteSize ? 1.0f : 0.0f);
                k = k < 0.0f ? 0.0f : (k > 1.0f ? 1.0f : k);
                k = k * k * (3.0f - 2.0f * k) * vignetteStrength;
                for (int i = 0; i < 3; ++i) v[i] += (vc[i] - clampf(v[i])) * k;
            }
            int out[3];
            for (int i = 0; i < 3; ++i) out[i] = round255((float)o[i] + (clampf(v[i]) - (float)o[i]) * intensity);
            px[y * rw + x] = (jint)(((uint32_t)c & 0xff000000u) | ((uint32_t)out[0] << 16) | ((uint32_t)out[1] << 8) | (uint32_t)out[2]);
        }
    }
    (*env)->ReleaseIntArrayElements(env, arr, px, 0);
    put_pixels(env, bmp, arr, l, t, rw, rh);

    (*env)->ReleaseIntArrayElements(env, rgbCurve, rgb, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, redCurve, red, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, greenCurve, green, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, blueCurve, blue, JNI_ABORT);
}
