/*
 * libImageOp: the image store behind TimImageProxy and the colour-matrix filters of SCImageFilter.
 * Images are kept as 32-bit ARGB words; a one-channel image (format 1, masks) keeps its value in
 * the alpha byte. Handles are indexes into a locked table, 0 meaning none.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { int w, h, fmt; jint *px; } Image;

#define MAX_IMAGES 65536
static Image *images[MAX_IMAGES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static Image *get(jint id) {
    Image *im = NULL;
    pthread_mutex_lock(&lock);
    if (id > 0 && id < MAX_IMAGES) im = images[id];
    pthread_mutex_unlock(&lock);
    return im;
}

static int allocate(Image *im, int w, int h, int fmt) {
    if (w <= 0 || h <= 0) return 0;
    jint *px = calloc((size_t) w * h, sizeof(jint));
    if (!px) return 0;
    free(im->px);
    im->px = px; im->w = w; im->h = h; im->fmt = fmt ? fmt : 4;
    return 1;
}

static int clamp(float v) { return v < 0 ? 0 : (v > 255 ? 255 : (int) (v + 0.5f)); }
static int alphaOf(Image *im, Image *alpha, int i) {
    if (alpha) return ((unsigned) alpha->px[i]) >> 24;
    return im->fmt == 3 ? 255 : ((unsigned) im->px[i]) >> 24;
}

/* Bitmap access through Java, as libjnigraphics is not there. */
static int bitmapSize(JNIEnv *env, jobject bmp, int *w, int *h) {
    jclass bc = (*env)->GetObjectClass(env, bmp);
    *w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    return *w > 0 && *h > 0;
}
static jintArray bitmapPixels(JNIEnv *env, jobject bmp, int w, int h) {
    jclass bc = (*env)->GetObjectClass(env, bmp);
    jintArray a = (*env)->NewIntArray(env, w * h);
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V"), a, 0, w, 0, 0, w, h);
    return a;
}
static void setBitmapPixels(JNIEnv *env, jobject bmp, jintArray a, int w, int h) {
    jclass bc = (*env)->GetObjectClass(env, bmp);
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V"), a, 0, w, 0, 0, w, h);
}

static unsigned colorAt(Image *im, Image *alpha, int i);
static unsigned lerp(unsigned a, unsigned b, unsigned cover);
static int same(Image *a, Image *b);

#define TIM(name) Java_com_ixrerel_Shared_TimImageProxy_##name

JNIEXPORT jint JNICALL TIM(nativeConstructor)(JNIEnv *env, jclass cls) {
    jint id = 0;
    pthread_mutex_lock(&lock);
    for (int i = 1; i < MAX_IMAGES; i++)
        if (!images[i]) { images[i] = calloc(1, sizeof(Image)); id = images[i] ? i : 0; break; }
    pthread_mutex_unlock(&lock);
    return id;
}

JNIEXPORT void JNICALL TIM(nativeDestructor)(JNIEnv *env, jclass cls, jint id) {
    Image *im = NULL;
    pthread_mutex_lock(&lock);
    if (id > 0 && id < MAX_IMAGES) { im = images[id]; images[id] = NULL; }
    pthread_mutex_unlock(&lock);
    if (im) { free(im->px); free(im); }
}

JNIEXPORT jboolean JNICALL TIM(setDefaultTimForSize)(JNIEnv *env, jclass cls, jint id, jint w, jint h, jint flags, jint pages, jint max) {
    Image *im = get(id);
    return im && allocate(im, w, h, flags & 0xF);
}

/* The bitmap becomes the image; with a second handle (an RGB image), its alpha goes there. */
JNIEXPORT jboolean JNICALL TIM(copyFromBitmap)(JNIEnv *env, jclass cls, jint id, jint alphaId, jobject bmp, jint flags) {
    Image *im = get(id), *alpha = get(alphaId);
    int w, h;
    if (!im || !bmp || !bitmapSize(env, bmp, &w, &h)) return JNI_FALSE;
    if (!im->px || im->w != w || im->h != h)
        if (!allocate(im, w, h, im->fmt ? im->fmt : (flags & 0xF))) return JNI_FALSE;
    if (alpha && (!alpha->px || alpha->w != w || alpha->h != h) && !allocate(alpha, w, h, 1)) alpha = NULL;
    jintArray a = bitmapPixels(env, bmp, w, h);
    jint *p = (*env)->GetIntArrayElements(env, a, NULL);
    for (int i = 0; i < w * h; i++) {
        unsigned c = (unsigned) p[i];
        if (im->fmt == 1) im->px[i] = (jint) (c & 0xff000000u);
        else if (im->fmt == 3) im->px[i] = (jint) (c | 0xff000000u);
        else im->px[i] = (jint) c;
        if (alpha) alpha->px[i] = (jint) (c & 0xff000000u);
    }
    (*env)->ReleaseIntArrayElements(env, a, p, JNI_ABORT);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL TIM(copyToBitmap)(JNIEnv *env, jclass cls, jint id, jint alphaId, jobject bmp, jint mode) {
    Image *im = get(id), *alpha = get(alphaId);
    int w, h;
    if (!im || !im->px || !bmp || !bitmapSize(env, bmp, &w, &h)) return JNI_FALSE;
    if (alpha && (alpha->w != im->w || alpha->h != im->h || !alpha->px)) alpha = NULL;
    jintArray a = bitmapPixels(env, bmp, w, h);
    jint *p = (*env)->GetIntArrayElements(env, a, NULL);
    for (int y = 0; y < h && y < im->h; y++)
        for (int x = 0; x < w && x < im->w; x++) {
            int i = y * im->w + x;
            unsigned c = (unsigned) im->px[i];
            if (im->fmt == 1) { unsigned v = c >> 24; c = 0xff000000u | v << 16 | v << 8 | v; }
            else c = (c & 0x00ffffffu) | (unsigned) alphaOf(im, alpha, i) << 24;
            p[y * w + x] = (jint) c;
        }
    (*env)->ReleaseIntArrayElements(env, a, p, 0);
    setBitmapPixels(env, bmp, a, w, h);
    return JNI_TRUE;
}

/* Nearest-neighbour resampling of the source rect, scaled, at (dx, dy) of the target. */
static void resample(Image *src, Image *srcAlpha, float x, float y, float sw, float sh, float scale,
                     jint *dst, int dw, int dh, int dx, int dy) {
    int ow = (int) (sw * scale + 0.5f), oh = (int) (sh * scale + 0.5f);
    if (scale <= 0) return;
    for (int j = 0; j < oh; j++) {
        int ty = dy + j, sy = (int) (y + j / scale);
        if (ty < 0 || ty >= dh || sy < 0 || sy >= src->h) continue;
        for (int i = 0; i < ow; i++) {
            int tx = dx + i, sx = (int) (x + i / scale);
            if (tx < 0 || tx >= dw || sx < 0 || sx >= src->w) continue;
            int k = sy * src->w + sx;
            unsigned c = (unsigned) src->px[k];
            if (src->fmt != 1) c = (c & 0x00ffffffu) | (unsigned) alphaOf(src, srcAlpha, k) << 24;
            dst[ty * dw + tx] = (jint) c;
        }
    }
}

JNIEXPORT jboolean JNICALL TIM(sampleToBitmap)(JNIEnv *env, jclass cls, jint id, jint alphaId, jfloat x, jfloat y, jfloat sw, jfloat sh,
        jfloat scale, jobject bmp, jfloat dstX, jfloat dstY, jint mode) {
    Image *src = get(id), *alpha = get(alphaId);
    int w, h;
    if (!src || !src->px || !bmp || !bitmapSize(env, bmp, &w, &h)) return JNI_FALSE;
    if (alpha && (alpha->w != src->w || alpha->h != src->h || !alpha->px)) alpha = NULL;
    jintArray a = bitmapPixels(env, bmp, w, h);
    jint *p = (*env)->GetIntArrayElements(env, a, NULL);
    resample(src, alpha, x, y, sw, sh, scale, p, w, h, (int) dstX, (int) dstY);
    (*env)->ReleaseIntArrayElements(env, a, p, 0);
    setBitmapPixels(env, bmp, a, w, h);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL TIM(sample)(JNIEnv *env, jclass cls, jint id, jint dstId, jfloat scale, jfloat x, jfloat y, jfloat sw, jfloat sh,
        jfloat dstX, jfloat dstY) {
    Image *src = get(id), *dst = get(dstId);
    if (!src || !src->px || !dst || !dst->px) return JNI_FALSE;
    resample(src, NULL, x, y, sw, sh, scale, dst->px, dst->w, dst->h, (int) dstX, (int) dstY);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL TIM(premultiplyWithAlpha)(JNIEnv *env, jclass cls, jint id, jint mode, jint alphaId) {
    Image *im = get(id), *alpha = get(alphaId);
    if (!im || !im->px || !alpha || !alpha->px || alpha->w != im->w || alpha->h != im->h) return;
    for (int i = 0; i < im->w * im->h; i++) {
        unsigned c = (unsigned) im->px[i], a = ((unsigned) alpha->px[i]) >> 24;
        unsigned r = ((c >> 16) & 255) * a / 255, g = ((c >> 8) & 255) * a / 255, b = (c & 255) * a / 255;
        im->px[i] = (jint) ((c & 0xff000000u) | r << 16 | g << 8 | b);
    }
}

JNIEXPORT void JNICALL TIM(fillWithColor)(JNIEnv *env, jclass cls, jint id, jint color, jint x, jint y, jint w, jint h) {
    Image *im = get(id);
    if (!im || !im->px) return;
    unsigned c = (unsigned) color;
    if (im->fmt == 1) c &= 0xff000000u; else if (im->fmt == 3) c |= 0xff000000u;
    for (int j = y < 0 ? 0 : y; j < y + h && j < im->h; j++)
        for (int i = x < 0 ? 0 : x; i < x + w && i < im->w; i++) im->px[j * im->w + i] = (jint) c;
}

JNIEXPORT void JNICALL TIM(invert)(JNIEnv *env, jclass cls, jint id) {
    Image *im = get(id);
    if (!im || !im->px) return;
    for (int i = 0; i < im->w * im->h; i++) {
        unsigned c = (unsigned) im->px[i];
        im->px[i] = (jint) (im->fmt == 1 ? (~c & 0xff000000u) : ((c & 0xff000000u) | (~c & 0x00ffffffu)));
    }
}

/* Each channel of the target, alpha too, moves to the colour's as far as the one-channel stroke
 * image covers it: a colour with alpha 0 erases. */
JNIEXPORT void JNICALL TIM(blend_1withColor_1maskImageProxy)(JNIEnv *env, jclass cls, jint id, jint unused, jint color, jint maskId) {
    Image *im = get(id), *mask = get(maskId);
    if (!im || !im->px || !mask || !mask->px || mask->w != im->w || mask->h != im->h) return;
    unsigned col = (unsigned) color;
    for (int i = 0; i < im->w * im->h; i++) {
        unsigned cover = ((unsigned) mask->px[i]) >> 24;
        if (!cover) continue;
        unsigned c = (unsigned) im->px[i], out = 0;
        for (int s = 0; s < 32; s += 8) {
            unsigned a = (c >> s) & 255, b = (col >> s) & 255;
            out |= ((a * (255 - cover) + b * cover) / 255) << s;
        }
        im->px[i] = (jint) out;
    }
}

JNIEXPORT void JNICALL TIM(blendBitmap_1withBackgroundColor_1rect)(JNIEnv *env, jclass cls, jobject bmp, jint color, jint x, jint y, jint w, jint h) {
    int bw, bh;
    if (!bmp || !bitmapSize(env, bmp, &bw, &bh)) return;
    jintArray a = bitmapPixels(env, bmp, bw, bh);
    jint *p = (*env)->GetIntArrayElements(env, a, NULL);
    unsigned bg = (unsigned) color;
    for (int j = y < 0 ? 0 : y; j < y + h && j < bh; j++)
        for (int i = x < 0 ? 0 : x; i < x + w && i < bw; i++) {
            unsigned c = (unsigned) p[j * bw + i], al = c >> 24, out = 0xff000000u;
            for (int s = 0; s < 24; s += 8)
                out |= ((((c >> s) & 255) * al + ((bg >> s) & 255) * (255 - al)) / 255) << s;
            p[j * bw + i] = (jint) out;
        }
    (*env)->ReleaseIntArrayElements(env, a, p, 0);
    setBitmapPixels(env, bmp, a, bw, bh);
}

/* File layout: "TIMG", width, height, format, then the ARGB words, all big-endian. */
static void put32(FILE *f, unsigned v) { fputc(v >> 24, f); fputc(v >> 16, f); fputc(v >> 8, f); fputc(v, f); }
static int get32(FILE *f, unsigned *v) {
    int b[4];
    for (int i = 0; i < 4; i++) if ((b[i] = fgetc(f)) == EOF) return 0;
    *v = (unsigned) b[0] << 24 | (unsigned) b[1] << 16 | (unsigned) b[2] << 8 | (unsigned) b[3];
    return 1;
}

JNIEXPORT jboolean JNICALL TIM(nativeSaveToFile)(JNIEnv *env, jclass cls, jint id, jstring name, jint flags) {
    Image *im = get(id);
    if (!im || !im->px || !name) return JNI_FALSE;
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    FILE *f = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, name, path);
    if (!f) return JNI_FALSE;
    fwrite("TIMG", 1, 4, f);
    put32(f, im->w); put32(f, im->h); put32(f, im->fmt);
    for (int i = 0; i < im->w * im->h; i++) put32(f, (unsigned) im->px[i]);
    int ok = !ferror(f);
    return fclose(f) == 0 && ok;
}

JNIEXPORT jboolean JNICALL TIM(nativeLoadFromFile)(JNIEnv *env, jclass cls, jint id, jstring name, jint flags) {
    Image *im = get(id);
    if (!im || !name) return JNI_FALSE;
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    FILE *f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, name, path);
    if (!f) return JNI_FALSE;
    char magic[4];
    unsigned w, h, fmt, v;
    int ok = fread(magic, 1, 4, f) == 4 && !memcmp(magic, "TIMG", 4)
        && get32(f, &w) && get32(f, &h) && get32(f, &fmt) && allocate(im, (int) w, (int) h, (int) fmt);
    for (unsigned i = 0; ok && i < w * h; i++) { ok = get32(f, &v); im->px[i] = (jint) v; }
    fclose(f);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Each block of the picture takes the average of its pixels. */
static int pixelize(Image *src, Image *srcAlpha, Image *dst, Image *dstAlpha, float size) {
    int n = (int) (size + 0.5f);
    if (n < 1) n = 1;
    if (dst != src && (!dst->px || dst->w != src->w || dst->h != src->h) && !allocate(dst, src->w, src->h, src->fmt)) return 0;
    if (srcAlpha && (!srcAlpha->px || srcAlpha->w != src->w || srcAlpha->h != src->h)) srcAlpha = NULL;
    if (dstAlpha && (!dstAlpha->px || dstAlpha->w != src->w || dstAlpha->h != src->h) && !allocate(dstAlpha, src->w, src->h, 1)) dstAlpha = NULL;
    for (int by = 0; by < src->h; by += n)
        for (int bx = 0; bx < src->w; bx += n) {
            unsigned long sum[4] = {0, 0, 0, 0}, count = 0;
            for (int y = by; y < by + n && y < src->h; y++)
                for (int x = bx; x < bx + n && x < src->w; x++) {
                    int i = y * src->w + x;
                    unsigned c = colorAt(src, srcAlpha, i);
                    for (int s = 0; s < 4; s++) sum[s] += (c >> (8 * s)) & 255;
                    count++;
                }
            unsigned c = 0;
            for (int s = 0; s < 4; s++) c |= (unsigned) (sum[s] / count) << (8 * s);
            if (dst->fmt == 3) c |= 0xff000000u;
            for (int y = by; y < by + n && y < src->h; y++)
                for (int x = bx; x < bx + n && x < src->w; x++) {
                    dst->px[y * src->w + x] = (jint) c;
                    if (dstAlpha) dstAlpha->px[y * src->w + x] = (jint) (c & 0xff000000u);
                }
        }
    return 1;
}

/* The picture with a half-opacity copy of itself offset by d pixels on both axes. */
static int doubleImage(Image *src, Image *srcAlpha, Image *dst, Image *dstAlpha, int d) {
    if (!dst->px || dst->w != src->w || dst->h != src->h) {
        if (dst == src || !allocate(dst, src->w, src->h, src->fmt)) return 0;
    }
    if (srcAlpha && (!srcAlpha->px || srcAlpha->w != src->w || srcAlpha->h != src->h)) srcAlpha = NULL;
    jint *copy = malloc(sizeof(jint) * src->w * src->h);
    if (!copy) return 0;
    for (int i = 0; i < src->w * src->h; i++) copy[i] = (jint) colorAt(src, srcAlpha, i);
    for (int y = 0; y < src->h; y++)
        for (int x = 0; x < src->w; x++) {
            int i = y * src->w + x, sx = x - d, sy = y - d;
            unsigned c = (unsigned) copy[i];
            if (sx >= 0 && sy >= 0 && sx < src->w && sy < src->h) c = lerp(c, (unsigned) copy[sy * src->w + sx], 128);
            dst->px[i] = (jint) (dst->fmt == 3 ? (c | 0xff000000u) : c);
            if (dstAlpha && dstAlpha->px && dstAlpha->w == src->w && dstAlpha->h == src->h) dstAlpha->px[i] = (jint) (c & 0xff000000u);
        }
    free(copy);
    return 1;
}

/* ---- Distort: the forward warps of DistortFilter's preview mesh, inverted per pixel ---- */

static float param(JNIEnv *env, jobject filter, jmethodID m, int idx) {
    jobject o = (*env)->CallObjectMethod(env, filter, m, idx, 0.0f);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 0; }
    if (!o) return 0;
    jclass nc = (*env)->FindClass(env, "java/lang/Number");
    if (!(*env)->IsInstanceOf(env, o, nc)) return 0;
    return (*env)->CallFloatMethod(env, o, (*env)->GetMethodID(env, nc, "floatValue", "()F"));
}

/* Where the warp moves the point (x, y); the same formulas as the preview's mesh. */
static void warp(int type, float cx, float cy, float rad, float angle, float amt, float *x, float *y) {
    float dx = *x - cx, dy = *y - cy, d2 = dx * dx + dy * dy, rsq = rad * rad;
    if (type == 0x73747263) { /* 'strc' */
        float ra = rad, a = amt * 0.99f, ang = angle * 3.14159265f / 180;
        float si = -ra * (float) __builtin_sinf(ang), co = ra * (float) __builtin_cosf(ang);
        float dsq = (dx * si + dy * co) / rsq;
        if (dsq >= 1 || dsq <= -1) return;
        float perx = dx - dsq * si, pery = dy - dsq * co, pd = perx * perx + pery * pery;
        float rd = rsq - (dsq * ra) * (dsq * ra);
        if (pd >= rd || pd <= 0.000001f) return;
        rd = __builtin_sqrtf(rd);
        float pt = __builtin_sqrtf(pd), t, f;
        if (a < 0) { t = rd * (1 - __builtin_sqrtf(1 - pt / rd)); f = (t - pt) / pt * -a; }
        else { t = rd * __builtin_sqrtf(pt / rd); f = (t - pt) / pt * a; }
        *x += perx * f; *y += pery * f;
        return;
    }
    if (d2 >= rsq || d2 <= 0.000001f) return;
    float d = __builtin_sqrtf(d2), k;
    if (type == 0x7477726C) { /* 'twrl': amount in hundredths of degrees turned at the centre */
        float a = (1 - d / rad) * amt * 100 * 3.14159265f / 180, c = __builtin_cosf(a), sn = __builtin_sinf(a);
        *x = cx + dx * c - dy * sn; *y = cy + dx * sn + dy * c;
        return;
    }
    if (type == 0x73706872) /* 'sphr' */
        k = ((1 + amt) * d - amt / rad * d2) / d;
    else { /* 'bulg' */
        float a = (amt >= 0 ? amt : -amt) * 0.99f, per = __builtin_sqrtf(rad) * a, coef = 1 - a;
        if (amt >= 0) k = (coef * d + per * __builtin_sqrtf(d)) / d;
        else { float p2 = rad - d; p2 = coef * p2 + per * __builtin_sqrtf(p2); k = (rad - p2) / d; }
    }
    *x = cx + dx * k; *y = cy + dy * k;
}

static int distort(JNIEnv *env, jobject filter, int type, float amount, float scale, Image *src, Image *srcAlpha, Image *dst, Image *dstAlpha) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, filter), "_nativeObject", "(IF)Ljava/lang/Object;");
    if (!m) { (*env)->ExceptionClear(env); return 0; }
    if (scale <= 0) scale = 1;
    float cx = param(env, filter, m, 0) * scale, cy = param(env, filter, m, 1) * scale;
    float rad = param(env, filter, m, 2) * scale, angle = param(env, filter, m, 3);
    if (rad <= 0) return 0;
    if (dst == src || ((!dst->px || dst->w != src->w || dst->h != src->h) && !allocate(dst, src->w, src->h, src->fmt))) return 0;
    if (srcAlpha && !same(src, srcAlpha)) srcAlpha = NULL;
    for (int y = 0; y < src->h; y++)
        for (int x = 0; x < src->w; x++) {
            /* the source point that the warp brings here, found by fixed-point iteration */
            float tx = x + 0.5f, ty = y + 0.5f, sx = tx, sy = ty;
            for (int it = 0; it < 12; it++) {
                float wx = sx, wy = sy;
                warp(type, cx, cy, rad, angle, amount, &wx, &wy);
                sx += tx - wx; sy += ty - wy;
            }
            int ix = (int) sx, iy = (int) sy, i = y * src->w + x;
            if (ix < 0) ix = 0; if (iy < 0) iy = 0;
            if (ix >= src->w) ix = src->w - 1; if (iy >= src->h) iy = src->h - 1;
            unsigned c = colorAt(src, srcAlpha, iy * src->w + ix);
            dst->px[i] = (jint) (dst->fmt == 3 ? (c | 0xff000000u) : c);
            if (dstAlpha && same(src, dstAlpha)) dstAlpha->px[i] = (jint) (c & 0xff000000u);
        }
    return 1;
}

/*
 * Filters whose _nativeObject gives a 4x5 colour matrix (brightness, saturation, sepia, hue,
 * colorize, gray, exposure, invert), overlay filters (spotlight), the four distortions, colour
 * lists (rainbow), temperature and tint, pixelize and out of focus are applied here.
 */
static jboolean filterImage(JNIEnv *env, jobject task,
        jobject filter, jint type, jfloat amount, jfloat scale, jint srcId, jint srcAlphaId, jint dstId, jint dstAlphaId) {
    Image *src = get(srcId), *srcAlpha = get(srcAlphaId), *dst = get(dstId), *dstAlpha = get(dstAlphaId);
    if (!filter || !src || !src->px || !dst) return JNI_FALSE;
    if (type == 0x7069786C) /* 'pixl': amount is the block size in image units */
        return pixelize(src, srcAlpha, dst, dstAlpha, amount * (scale > 0 ? scale : 1)) ? JNI_TRUE : JNI_FALSE;
    jclass filterClass = (*env)->GetObjectClass(env, filter);
    jmethodID isOverlay = (*env)->GetMethodID(env, filterClass, "isOverlay", "()Z");
    if (isOverlay && (*env)->CallBooleanMethod(env, filter, isOverlay)) {
        /* overlay filters (spotlight): the Java side draws the overlay, laid over the picture here */
        jmethodID create = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, task), "createBitmap", "(IIIZ)Landroid/graphics/Bitmap;");
        jobject overlay = create ? (*env)->CallObjectMethod(env, task, create, src->w, src->h, 4, JNI_TRUE) : NULL;
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); overlay = NULL; }
        int ow, oh;
        if (!overlay || !bitmapSize(env, overlay, &ow, &oh)) return JNI_FALSE;
        if (dst != src && (!dst->px || dst->w != src->w || dst->h != src->h) && !allocate(dst, src->w, src->h, src->fmt)) return JNI_FALSE;
        if (srcAlpha && !same(src, srcAlpha)) srcAlpha = NULL;
        jintArray a = bitmapPixels(env, overlay, ow, oh);
        jint *o = (*env)->GetIntArrayElements(env, a, NULL);
        for (int y = 0; y < src->h; y++)
            for (int x = 0; x < src->w; x++) {
                int i = y * src->w + x;
                unsigned c = colorAt(src, srcAlpha, i);
                if (x < ow && y < oh) { unsigned v = (unsigned) o[y * ow + x]; c = lerp(c, (v & 0x00ffffffu) | (c & 0xff000000u), v >> 24); }
                dst->px[i] = (jint) (dst->fmt == 3 ? (c | 0xff000000u) : c);
                if (dstAlpha && same(src, dstAlpha)) dstAlpha->px[i] = (jint) (c & 0xff000000u);
            }
        (*env)->ReleaseIntArrayElements(env, a, o, JNI_ABORT);
        return JNI_TRUE;
    }
    if (type == 0x62756C67 || type == 0x73706872 || type == 0x73747263 || type == 0x7477726C)
        return distort(env, filter, type, amount, scale, src, srcAlpha, dst, dstAlpha) ? JNI_TRUE : JNI_FALSE;
    if (type == 0x6F666F63) /* 'ofoc': as the tool's preview, a half-opacity copy offset by amount */
        return doubleImage(src, srcAlpha, dst, dstAlpha, (int) (amount * (scale > 0 ? scale : 1))) ? JNI_TRUE : JNI_FALSE;
    jclass fc = (*env)->GetObjectClass(env, filter);
    jmethodID m = (*env)->GetMethodID(env, fc, "_nativeObject", "(IF)Ljava/lang/Object;");
    if (!m) { (*env)->ExceptionClear(env); return JNI_FALSE; }
    jobject o = (*env)->CallObjectMethod(env, filter, m, 0, amount);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return JNI_FALSE; }
    jclass ia = (*env)->FindClass(env, "[I");
    if (o && (*env)->IsInstanceOf(env, o, ia) && (*env)->GetArrayLength(env, (jarray) o) >= 2) {
        /* a colour list (rainbow): its colours run across the picture, laid over it at half opacity */
        jsize n = (*env)->GetArrayLength(env, (jarray) o);
        jint *cols = (*env)->GetIntArrayElements(env, (jintArray) o, NULL);
        if (dst != src && (!dst->px || dst->w != src->w || dst->h != src->h) && !allocate(dst, src->w, src->h, src->fmt)) {
            (*env)->ReleaseIntArrayElements(env, (jintArray) o, cols, JNI_ABORT);
            return JNI_FALSE;
        }
        if (srcAlpha && !same(src, srcAlpha)) srcAlpha = NULL;
        for (int y = 0; y < src->h; y++)
            for (int x = 0; x < src->w; x++) {
                float pos = (float) x * (n - 1) / (src->w > 1 ? src->w - 1 : 1);
                int k = (int) pos;
                if (k >= n - 1) k = n - 2;
                unsigned band = lerp((unsigned) cols[k], (unsigned) cols[k + 1], (unsigned) clamp((pos - k) * 255));
                int i = y * src->w + x;
                unsigned c = colorAt(src, srcAlpha, i);
                c = lerp(c, (band & 0x00ffffffu) | (c & 0xff000000u), 128);
                dst->px[i] = (jint) (dst->fmt == 3 ? (c | 0xff000000u) : c);
                if (dstAlpha && same(src, dstAlpha)) dstAlpha->px[i] = (jint) (c & 0xff000000u);
            }
        (*env)->ReleaseIntArrayElements(env, (jintArray) o, cols, JNI_ABORT);
        return JNI_TRUE;
    }
    jclass fa = (*env)->FindClass(env, "[F"), fl = (*env)->FindClass(env, "java/lang/Float");
    float mx[20] = {1,0,0,0,0, 0,1,0,0,0, 0,0,1,0,0, 0,0,0,1,0};
    if (type == 0x74656D70 && o && (*env)->IsInstanceOf(env, o, fl)) {
        /* 'temp': warmer raises red and lowers blue, the tint raises green; both run -1..1 */
        float tint = (*env)->CallFloatMethod(env, o, (*env)->GetMethodID(env, fl, "floatValue", "()F"));
        mx[0] = 1 + 0.2f * amount; mx[12] = 1 - 0.2f * amount; mx[6] = 1 + 0.2f * tint;
    } else if (!o || !(*env)->IsInstanceOf(env, o, fa) || (*env)->GetArrayLength(env, (jarray) o) < 20) return JNI_FALSE;
    else (*env)->GetFloatArrayRegion(env, (jfloatArray) o, 0, 20, mx);
    if (dst != src && (!dst->px || dst->w != src->w || dst->h != src->h) && !allocate(dst, src->w, src->h, src->fmt)) return JNI_FALSE;
    if (dstAlpha && (!dstAlpha->px || dstAlpha->w != src->w || dstAlpha->h != src->h) && !allocate(dstAlpha, src->w, src->h, 1)) dstAlpha = NULL;
    if (srcAlpha && (!srcAlpha->px || srcAlpha->w != src->w || srcAlpha->h != src->h)) srcAlpha = NULL;
    for (int i = 0; i < src->w * src->h; i++) {
        unsigned c = (unsigned) src->px[i];
        float r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255, a = (float) alphaOf(src, srcAlpha, i);
        int nr = clamp(mx[0] * r + mx[1] * g + mx[2] * b + mx[3] * a + mx[4]);
        int ng = clamp(mx[5] * r + mx[6] * g + mx[7] * b + mx[8] * a + mx[9]);
        int nb = clamp(mx[10] * r + mx[11] * g + mx[12] * b + mx[13] * a + mx[14]);
        int na = clamp(mx[15] * r + mx[16] * g + mx[17] * b + mx[18] * a + mx[19]);
        dst->px[i] = (jint) ((unsigned) (dst->fmt == 3 ? 255 : na) << 24 | (unsigned) nr << 16 | (unsigned) ng << 8 | (unsigned) nb);
        if (dstAlpha) dstAlpha->px[i] = (jint) ((unsigned) na << 24);
    }
    return JNI_TRUE;
}

/* Flag bit 2: the task's slot 8 holds a one-channel stroke image, and the effect only shows as far
 * as that image covers the picture; elsewhere the picture stays as it was. */
JNIEXPORT jboolean JNICALL Java_com_ixrerel_PicSay_Tasks_SCImageFilter_nativeFilterImageProxy(JNIEnv *env, jobject task,
        jobject filter, jint type, jfloat amount, jfloat scale, jint srcId, jint srcAlphaId, jint dstId, jint dstAlphaId, jint flagBits) {
    Image *src = get(srcId), *mask = NULL;
    if ((flagBits & 2) && src && src->px) {
        jmethodID slot = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, task), "getSlotValue", "(I)Ljava/lang/Object;");
        jobject m = slot ? (*env)->CallObjectMethod(env, task, slot, 8) : NULL;
        jfieldID handle = m ? (*env)->GetFieldID(env, (*env)->GetObjectClass(env, m), "nativeHandle", "I") : NULL;
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); handle = NULL; }
        if (handle) mask = get((*env)->GetIntField(env, m, handle));
        if (mask && (!mask->px || !same(src, mask))) mask = NULL;
    }
    jint *before = NULL;
    if (mask && (before = malloc(sizeof(jint) * src->w * src->h)))
        memcpy(before, src->px, sizeof(jint) * src->w * src->h);
    jboolean done = filterImage(env, task, filter, type, amount, scale, srcId, srcAlphaId, dstId, dstAlphaId);
    Image *dst = get(dstId);
    if (done && before && dst && dst->px && same(src, dst))
        for (int i = 0; i < src->w * src->h; i++)
            dst->px[i] = (jint) lerp((unsigned) before[i], (unsigned) dst->px[i], ((unsigned) mask->px[i]) >> 24);
    free(before);
    return done;
}

JNIEXPORT void JNICALL Java_com_ixrerel_Shared_Tasks_SCImageTask_nativeCancel(JNIEnv *env, jobject task, jint decoder) {
    /* Work here runs to completion synchronously, so there is nothing to stop. */
}

/* ---- SCImageConverter: orientation, scale, clip and transform ---- */

static int invert3(const float *m, float *r) {
    float det = m[0] * (m[4] * m[8] - m[5] * m[7]) - m[1] * (m[3] * m[8] - m[5] * m[6]) + m[2] * (m[3] * m[7] - m[4] * m[6]);
    if (det == 0) return 0;
    float d = 1 / det;
    r[0] = (m[4] * m[8] - m[5] * m[7]) * d; r[1] = (m[2] * m[7] - m[1] * m[8]) * d; r[2] = (m[1] * m[5] - m[2] * m[4]) * d;
    r[3] = (m[5] * m[6] - m[3] * m[8]) * d; r[4] = (m[0] * m[8] - m[2] * m[6]) * d; r[5] = (m[2] * m[3] - m[0] * m[5]) * d;
    r[6] = (m[3] * m[7] - m[4] * m[6]) * d; r[7] = (m[1] * m[6] - m[0] * m[7]) * d; r[8] = (m[0] * m[4] - m[1] * m[3]) * d;
    return 1;
}

/* The orientation matrix comes from the Java side, ImageTransforms.Orientations.applyOrientation. */
static int orientation(JNIEnv *env, int code, float w, float h, float *m) {
    jclass oc = (*env)->FindClass(env, "com/ixrerel/Shared/ImageTransforms$Orientations");
    if (!oc) { (*env)->ExceptionClear(env); return 0; }
    jmethodID ap = (*env)->GetStaticMethodID(env, oc, "applyOrientation", "(ILandroid/graphics/Matrix;FF)Landroid/graphics/Matrix;");
    if (!ap) { (*env)->ExceptionClear(env); return 0; }
    jobject mx = (*env)->CallStaticObjectMethod(env, oc, ap, code, NULL, w, h);
    if (!mx || (*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 0; }
    jfloatArray a = (*env)->NewFloatArray(env, 9);
    (*env)->CallVoidMethod(env, mx, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, mx), "getValues", "([F)V"), a);
    (*env)->GetFloatArrayRegion(env, a, 0, 9, m);
    return 1;
}

static int taskFloats(JNIEnv *env, jobject task, const char *name, float *out, int n) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, task), name, "[F");
    if (!f) { (*env)->ExceptionClear(env); return 0; }
    jfloatArray a = (jfloatArray) (*env)->GetObjectField(env, task, f);
    if (!a || (*env)->GetArrayLength(env, a) < n) return 0;
    (*env)->GetFloatArrayRegion(env, a, 0, n, out);
    return 1;
}

/*
 * Each destination pixel is read from the source through the inverse of: orientation, then the
 * clip offset, then the scale; or through _transformValues, the destination-to-source matrix,
 * when the task has one.
 */
static int convert(JNIEnv *env, jobject task, Image *src, Image *srcAlpha, int code, float sx, float sy, Image *dst, Image *dstAlpha) {
    if (!src->px || !dst->px || sx <= 0 || sy <= 0) return 0;
    float inv[9];
    if (!taskFloats(env, task, "_transformValues", inv, 9)) {
        float o[9], clip[4] = {0, 0, 0, 0};
        if (!orientation(env, code, (float) src->w, (float) src->h, o)) return 0;
        taskFloats(env, task, "_sourceClipRect", clip, 4);
        int offset = clip[2] > clip[0] && clip[3] > clip[1];
        float tx = offset ? -clip[0] : 0, ty = offset ? -clip[1] : 0;
        float f[9] = { sx * o[0], sx * o[1], sx * (o[2] + tx),
                       sy * o[3], sy * o[4], sy * (o[5] + ty),
                       o[6], o[7], o[8] };
        if (!invert3(f, inv)) return 0;
    }
    if (srcAlpha && (!srcAlpha->px || srcAlpha->w != src->w || srcAlpha->h != src->h)) srcAlpha = NULL;
    if (dstAlpha && (!dstAlpha->px || dstAlpha->w != dst->w || dstAlpha->h != dst->h)) dstAlpha = NULL;
    for (int y = 0; y < dst->h; y++)
        for (int x = 0; x < dst->w; x++) {
            float px = x + 0.5f, py = y + 0.5f;
            float w = inv[6] * px + inv[7] * py + inv[8];
            if (w == 0) w = 1;
            int ix = (int) ((inv[0] * px + inv[1] * py + inv[2]) / w), iy = (int) ((inv[3] * px + inv[4] * py + inv[5]) / w);
            unsigned c = 0;
            int a = 0;
            if (ix >= 0 && iy >= 0 && ix < src->w && iy < src->h) {
                int k = iy * src->w + ix;
                c = (unsigned) src->px[k];
                a = src->fmt == 1 ? (int) (c >> 24) : alphaOf(src, srcAlpha, k);
            }
            if (dst->fmt == 1) dst->px[y * dst->w + x] = (jint) ((unsigned) a << 24);
            else dst->px[y * dst->w + x] = (jint) ((c & 0x00ffffffu) | (unsigned) (dst->fmt == 3 ? 255 : a) << 24);
            if (dstAlpha) dstAlpha->px[y * dst->w + x] = (jint) ((unsigned) a << 24);
        }
    return 1;
}

JNIEXPORT jboolean JNICALL Java_com_ixrerel_PicSay_Tasks_SCImageConverter_convertImageProxy(JNIEnv *env, jobject task,
        jint srcId, jint srcAlphaId, jint code, jfloat sx, jfloat sy, jint dstId, jint dstAlphaId) {
    Image *src = get(srcId), *dst = get(dstId);
    if (!src || !dst) return JNI_FALSE;
    return convert(env, task, src, get(srcAlphaId), code, sx, sy, dst, get(dstAlphaId)) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixrerel_PicSay_Tasks_SCImageConverter_convertBitmap(JNIEnv *env, jobject task,
        jobject bmp, jint code, jfloat scale, jint dstId, jint dstAlphaId) {
    Image *dst = get(dstId);
    int w, h;
    if (!dst || !bmp || !bitmapSize(env, bmp, &w, &h)) return JNI_FALSE;
    Image src = {0, 0, 4, NULL};
    if (!allocate(&src, w, h, 4)) return JNI_FALSE;
    jintArray a = bitmapPixels(env, bmp, w, h);
    (*env)->GetIntArrayRegion(env, a, 0, w * h, src.px);
    int ok = convert(env, task, &src, NULL, code, scale, scale, dst, get(dstAlphaId));
    free(src.px);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---- Layer blending: a top layer over a base, weighted by opacity and mask coverage ---- */

static unsigned lerp(unsigned a, unsigned b, unsigned cover) {
    unsigned out = 0;
    for (int s = 0; s < 32; s += 8)
        out |= ((((a >> s) & 255) * (255 - cover) + ((b >> s) & 255) * cover) / 255) << s;
    return out;
}
static int same(Image *a, Image *b) { return a && b && a->px && b->px && a->w == b->w && a->h == b->h; }
static unsigned colorAt(Image *im, Image *alpha, int i) {
    return ((unsigned) im->px[i] & 0x00ffffffu) | (unsigned) alphaOf(im, alpha, i) << 24;
}

/*
 * Into the bitmap's rectangle (x0, y0, w, h): the base image, then the top image laid over it by
 * opacity, the layer mask and, without a top mask, the top's own alpha. A one-channel stroke image
 * passed as dx lays the colour dy over that.
 */
JNIEXPORT jboolean JNICALL Java_com_ixrerel_PicSay_Tasks_SCImageFilter_blend_1layer_1toBitmap(JNIEnv *env, jclass cls,
        jint mode, jfloat opacity, jint baseId, jint baseAlphaId, jint maskMode, jint maskFlags, jint topId, jint topAlphaId,
        jint layerId, jint dx, jint dy, jint x0, jint y0, jint w, jint h, jobject bmp) {
    Image *base = get(baseId), *baseAlpha = get(baseAlphaId), *top = get(topId), *topAlpha = get(topAlphaId);
    Image *layer = get(layerId), *stroke = get(dx);
    int bw, bh;
    if (!base || !base->px || !bmp || !bitmapSize(env, bmp, &bw, &bh)) return JNI_FALSE;
    if (!same(base, baseAlpha)) baseAlpha = NULL;
    if (!same(base, top)) top = NULL;
    if (!same(base, topAlpha)) topAlpha = NULL;
    if (!same(base, layer)) layer = NULL;
    if (!same(base, stroke) || stroke->fmt != 1) stroke = NULL;
    unsigned op = (unsigned) clamp(opacity * 255);
    jintArray a = bitmapPixels(env, bmp, bw, bh);
    jint *p = (*env)->GetIntArrayElements(env, a, NULL);
    for (int y = y0 < 0 ? 0 : y0; y < y0 + h && y < bh && y < base->h; y++)
        for (int x = x0 < 0 ? 0 : x0; x < x0 + w && x < bw && x < base->w; x++) {
            int i = y * base->w + x;
            unsigned c = colorAt(base, baseAlpha, i);
            if (top) {
                unsigned cover = op;
                if (layer) cover = cover * (((unsigned) layer->px[i]) >> 24) / 255;
                unsigned t = colorAt(top, topAlpha, i);
                /* A four-channel top without its own mask covers by its alpha, as blend_layer does. */
                if (!topAlpha && top->fmt == 4) { cover = cover * (t >> 24) / 255; t |= 0xff000000u; }
                c = lerp(c, t, cover);
            }
            if (stroke) {
                unsigned col = (unsigned) dy, cover = (((unsigned) stroke->px[i]) >> 24) * (col >> 24) / 255;
                c = lerp(c, col | 0xff000000u, cover);
            }
            p[y * bw + x] = (jint) c;
        }
    (*env)->ReleaseIntArrayElements(env, a, p, 0);
    setBitmapPixels(env, bmp, a, bw, bh);
    return JNI_TRUE;
}

/*
 * The output is the background with the paint layer laid over it at (offsetX, offsetY), by alpha
 * and the paint's own alpha; the output mask joins the selection and the painted coverage.
 */
JNIEXPORT jboolean JNICALL Java_com_ixrerel_PicSay_Tasks_SCImageFilter_blend_1layer(JNIEnv *env, jobject task,
        jint mode, jfloat alpha, jint backgroundId, jint selectionId, jint outputId, jint outputMaskId,
        jint offsetX, jint offsetY, jint paintId, jint paintMaskId, jint pflags) {
    Image *bg = get(backgroundId), *sel = get(selectionId), *out = get(outputId), *outMask = get(outputMaskId);
    Image *paint = get(paintId), *paintMask = get(paintMaskId), *limit = get(pflags);
    if (!bg || !bg->px || !out) return JNI_FALSE;
    if (!same(bg, out) && !allocate(out, bg->w, bg->h, bg->fmt)) return JNI_FALSE;
    if (outMask && !same(bg, outMask) && !allocate(outMask, bg->w, bg->h, 1)) outMask = NULL;
    if (!same(bg, sel)) sel = NULL;
    if (paint && !paint->px) paint = NULL;
    if (paint && !same(paint, paintMask)) paintMask = NULL;
    if (!same(bg, limit) || limit->fmt != 1) limit = NULL;
    unsigned op = (unsigned) clamp(alpha * 255);
    for (int y = 0; y < bg->h; y++)
        for (int x = 0; x < bg->w; x++) {
            int i = y * bg->w + x;
            unsigned c = colorAt(bg, sel, i), cover = 0;
            int px = x - offsetX, py = y - offsetY;
            if (paint && px >= 0 && py >= 0 && px < paint->w && py < paint->h) {
                int k = py * paint->w + px;
                cover = (unsigned) alphaOf(paint, paintMask, k) * op / 255;
                if (limit) cover = cover * (((unsigned) limit->px[i]) >> 24) / 255;
                c = lerp(c, colorAt(paint, paintMask, k) | 0xff000000u, cover);
            }
            out->px[i] = (jint) (out->fmt == 3 ? (c | 0xff000000u) : c);
            if (outMask) {
                unsigned s = c >> 24;
                outMask->px[i] = (jint) ((s > cover ? s : cover) << 24);
            }
        }
    return JNI_TRUE;
}

/* ---- PEStroke: brush strokes as point lists, rasterised as round dabs into one-channel images ---- */

typedef struct { int count, perPoint, capacity; float scale; float *v; } Stroke;
#define MAX_STROKES 65536
#define STROKE_HEADER 8
static Stroke *strokes[MAX_STROKES];

static Stroke *stroke(jint id) {
    Stroke *s = NULL;
    pthread_mutex_lock(&lock);
    if (id > 0 && id < MAX_STROKES) s = strokes[id];
    pthread_mutex_unlock(&lock);
    return s;
}
static jint addStroke(Stroke *s) {
    jint id = 0;
    pthread_mutex_lock(&lock);
    for (int i = 1; i < MAX_STROKES; i++) if (!strokes[i]) { strokes[i] = s; id = i; break; }
    pthread_mutex_unlock(&lock);
    return id;
}
static int reserve(Stroke *s, int points) {
    float *v = realloc(s->v, sizeof(float) * 3 * (points > 0 ? points : 1));
    if (!v) return 0;
    s->v = v;
    return 1;
}

#define PES(name) Java_com_ixrerel_PicSayUI_Filters_PEStroke_##name

/* A new stroke, or a copy of src; capacity (in values) 0 makes a fixed copy that takes no points. */
JNIEXPORT jint JNICALL PES(ctor)(JNIEnv *env, jclass cls, jint srcId, jint capacity) {
    Stroke *src = stroke(srcId), *s = calloc(1, sizeof(Stroke));
    if (!s) return 0;
    s->perPoint = src ? src->perPoint : 2;
    s->scale = src ? src->scale : 1;
    s->capacity = capacity;
    int n = src ? src->count : 0;
    if (!reserve(s, n + capacity / 2 + 1)) { free(s); return 0; }
    if (src && n) memcpy(s->v, src->v, sizeof(float) * 3 * n);
    s->count = n;
    jint id = addStroke(s);
    if (!id) { free(s->v); free(s); }
    return id;
}

JNIEXPORT void JNICALL PES(dtor)(JNIEnv *env, jclass cls, jint id) {
    Stroke *s = NULL;
    pthread_mutex_lock(&lock);
    if (id > 0 && id < MAX_STROKES) { s = strokes[id]; strokes[id] = NULL; }
    pthread_mutex_unlock(&lock);
    if (s) { free(s->v); free(s); }
}

/*
 * Starts a new, empty stroke taking `used` values a point (1: x, y; 5: x, y, pressure). The low 16
 * bits of the result are the values a point takes, the high 16 the header the capacity loses.
 */
JNIEXPORT jint JNICALL PES(setUsedValues_1samplingScale_1maximumSize)(JNIEnv *env, jclass cls, jint id, jint used, jfloat scale, jint max) {
    Stroke *s = stroke(id);
    int per = (used & 4) ? 3 : 2;
    if (s) { s->count = 0; s->perPoint = per; s->scale = scale; s->capacity = max; }
    return STROKE_HEADER << 16 | per;
}

JNIEXPORT jboolean JNICALL PES(addPoint)(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y, jfloat pressure, jint dt) {
    Stroke *s = stroke(id);
    if (!s || (s->count + 1) * s->perPoint + STROKE_HEADER > s->capacity) return JNI_FALSE;
    if (!reserve(s, s->count + 1)) return JNI_FALSE;
    float *p = s->v + 3 * s->count;
    p[0] = x; p[1] = y; p[2] = s->perPoint == 3 ? pressure : 1;
    s->count++;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL PES(pointsCount)(JNIEnv *env, jclass cls, jint id) {
    Stroke *s = stroke(id);
    return s ? s->count : 0;
}

/* Layout: count, values a point, then x, y, pressure as floats, all big-endian. */
JNIEXPORT jint JNICALL PES(writeToByteArray_1withSize)(JNIEnv *env, jclass cls, jint id, jbyteArray blob, jint size) {
    Stroke *s = stroke(id);
    if (!s || !blob) return 0;
    int need = 8 + 12 * s->count;
    if (need > size) return 0;
    unsigned char *b = malloc(need);
    if (!b) return 0;
    unsigned words[2] = { (unsigned) s->count, (unsigned) s->perPoint };
    for (int i = 0; i < 2; i++) for (int k = 0; k < 4; k++) b[4 * i + k] = words[i] >> (24 - 8 * k);
    for (int i = 0; i < 3 * s->count; i++) {
        unsigned u; memcpy(&u, &s->v[i], 4);
        for (int k = 0; k < 4; k++) b[8 + 4 * i + k] = u >> (24 - 8 * k);
    }
    (*env)->SetByteArrayRegion(env, blob, 0, need, (jbyte *) b);
    free(b);
    return need;
}

JNIEXPORT jint JNICALL PES(initFromByteArray_1withSize)(JNIEnv *env, jclass cls, jbyteArray blob, jint size) {
    if (!blob || size < 8) return 0;
    unsigned char *b = malloc(size);
    if (!b) return 0;
    (*env)->GetByteArrayRegion(env, blob, 0, size, (jbyte *) b);
    unsigned count = (unsigned) b[0] << 24 | b[1] << 16 | b[2] << 8 | b[3];
    unsigned per = (unsigned) b[4] << 24 | b[5] << 16 | b[6] << 8 | b[7];
    jint id = 0;
    if (count <= (unsigned) (size - 8) / 12 && (per == 2 || per == 3)) {
        Stroke *s = calloc(1, sizeof(Stroke));
        if (s && reserve(s, (int) count)) {
            s->count = (int) count; s->perPoint = (int) per; s->scale = 1;
            for (unsigned i = 0; i < 3 * count; i++) {
                unsigned u = (unsigned) b[8 + 4 * i] << 24 | b[9 + 4 * i] << 16 | b[10 + 4 * i] << 8 | b[11 + 4 * i];
                memcpy(&s->v[i], &u, 4);
            }
            id = addStroke(s);
        }
        if (!id && s) { free(s->v); free(s); }
    }
    free(b);
    return id;
}

/* One round dab; a soft brush (hardness 0) falls off linearly to its rim. */
static void dab(Image *t, float cx, float cy, float r, float hardness, float opacity) {
    if (r < 0.5f) r = 0.5f;
    int x0 = (int) (cx - r), x1 = (int) (cx + r) + 1, y0 = (int) (cy - r), y1 = (int) (cy + r) + 1;
    for (int y = y0 < 0 ? 0 : y0; y <= y1 && y < t->h; y++)
        for (int x = x0 < 0 ? 0 : x0; x <= x1 && x < t->w; x++) {
            float dx = x + 0.5f - cx, dy = y + 0.5f - cy, d2 = dx * dx + dy * dy;
            if (d2 > r * r) continue;
            float v = hardness >= 0.5f ? 1 : 1 - (float) __builtin_sqrtf(d2) / r;
            unsigned a = (unsigned) clamp(v * opacity * 255), old = ((unsigned) t->px[y * t->w + x]) >> 24;
            if (a > old) t->px[y * t->w + x] = (jint) (a << 24);
        }
}

/*
 * Dabs along the points from..to, a quarter diameter apart, into the one-channel target at its
 * scale and origin (bx, by). out gets the touched box {x, y, w, h} in target pixels (content units
 * without a target) and the opacity. Returns the points consumed.
 */
JNIEXPORT jint JNICALL PES(renderBrush_1toImageProxy)(JNIEnv *env, jclass cls, jint id, jint from, jint to, jint baseline,
        jfloat diameter, jfloat hardness, jint flags, jfloat shape, jint targetId, jfloat scale, jfloat bx, jfloat by, jfloat unused,
        jfloatArray out) {
    Stroke *s = stroke(id);
    Image *t = get(targetId);
    if (!s) return from;
    if (to > s->count) to = s->count;
    if (from < 0) from = 0;
    if (t && !t->px) t = NULL;
    float sc = t ? scale : 1, ox = t ? bx : 0, oy = t ? by : 0;
    float minx = 1e30f, miny = 1e30f, maxx = -1e30f, maxy = -1e30f;
    int start = from > 0 ? from - 1 : 0;
    for (int i = start; i < to; i++) {
        float *p = s->v + 3 * i, *q = i + 1 < to ? s->v + 3 * (i + 1) : p;
        float len = (float) __builtin_sqrtf((q[0] - p[0]) * (q[0] - p[0]) + (q[1] - p[1]) * (q[1] - p[1]));
        int steps = (int) (len / (diameter * 0.25f + 0.01f)) + 1;
        for (int k = 0; k < steps; k++) {
            float f = (float) k / steps, px = p[0] + (q[0] - p[0]) * f, py = p[1] + (q[1] - p[1]) * f;
            float pr = p[2] + (q[2] - p[2]) * f;
            float r = diameter * 0.5f * ((flags & 0x100) ? (1 - shape + shape * pr) : 1);
            float op = (flags & 0x200) ? pr : 1;
            float cx = (px - ox) * sc, cy = (py - oy) * sc, rr = r * sc;
            if (t) dab(t, cx, cy, rr, hardness, op);
            if (cx - rr < minx) minx = cx - rr;
            if (cy - rr < miny) miny = cy - rr;
            if (cx + rr > maxx) maxx = cx + rr;
            if (cy + rr > maxy) maxy = cy + rr;
        }
    }
    if (out && (*env)->GetArrayLength(env, out) >= 4) {
        float box[5] = { minx, miny, maxx - minx, maxy - miny, 1 };
        if (maxx < minx) { box[0] = box[1] = box[2] = box[3] = 0; }
        (*env)->SetFloatArrayRegion(env, out, 0, (*env)->GetArrayLength(env, out) >= 5 ? 5 : 4, box);
    }
    return to;
}

JNIEXPORT void JNICALL PES(renderBrushPreview_1toBitmap)(JNIEnv *env, jclass cls, jint id, jint style, jfloat r, jfloat g, jint kind,
        jfloat scale, jobject bmp, jfloat num, jfloat x, jfloat y) {
    /* Nothing calls the preview. */
}

/* ---- Export: PSDocumentRendererToFile.nativeRender ---- */

/*
 * The base image (+alpha) sampled at scale, flattened over the background colour when that is not
 * zero, with the layers composited band by band: for each 128-row band the Java side draws them
 * into the strip bitmap through _renderObjectsForRect. The result is encoded by Bitmap.compress,
 * JPEG when a quality is given (with the EXIF APP1 payload after SOI) and PNG otherwise.
 */
JNIEXPORT jboolean JNICALL Java_com_ixrerel_PicSay_Tasks_PSDocumentRendererToFile_nativeRender(JNIEnv *env, jobject task,
        jint baseId, jint alphaId, jint maskId, jint background, jbyteArray exif, jint exifSize, jint w, jint h,
        jfloat scale, jint quality, jstring fileName, jobject strip) {
    Image *base = get(baseId), *alpha = get(alphaId);
    if (!base || !base->px || w <= 0 || h <= 0 || scale <= 0 || !fileName) return JNI_FALSE;
    if (alpha && (!alpha->px || alpha->w != base->w || alpha->h != base->h)) alpha = NULL;
    jclass bc = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass cc = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject argb = (*env)->GetStaticObjectField(env, cc, (*env)->GetStaticFieldID(env, cc, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jobject out = (*env)->CallStaticObjectMethod(env, bc,
        (*env)->GetStaticMethodID(env, bc, "createBitmap", "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), w, h, argb);
    if (!out || (*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return JNI_FALSE; }
    jmethodID setPx = (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V");
    jmethodID getPx = (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V");
    jmethodID erase = (*env)->GetMethodID(env, bc, "eraseColor", "(I)V");
    jmethodID render = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, task), "_renderObjectsForRect", "(IIII)Z");
    int sw = 0, sh = 0;
    if (strip && !bitmapSize(env, strip, &sw, &sh)) strip = NULL;
    jintArray band = (*env)->NewIntArray(env, w * 128), layer = strip ? (*env)->NewIntArray(env, w * 128) : NULL;
    for (int y0 = 0; y0 < h; y0 += 128) {
        int rows = h - y0 < 128 ? h - y0 : 128;
        jint *p = (*env)->GetIntArrayElements(env, band, NULL);
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < w; x++) {
                int sx = (int) ((x + 0.5f) / scale), sy = (int) ((y0 + y + 0.5f) / scale);
                if (sx >= base->w) sx = base->w - 1;
                if (sy >= base->h) sy = base->h - 1;
                int k = sy * base->w + sx;
                unsigned c = colorAt(base, alpha, k);
                if (background) c = lerp((unsigned) background | 0xff000000u, c | 0xff000000u, c >> 24);
                p[y * w + x] = (jint) c;
            }
        if (strip && render && sw >= w && sh >= rows) {
            (*env)->CallVoidMethod(env, strip, erase, 0);
            jboolean any = (*env)->CallBooleanMethod(env, task, render, 0, y0, w, rows);
            if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); any = JNI_FALSE; }
            if (any) {
                (*env)->CallVoidMethod(env, strip, getPx, layer, 0, w, 0, 0, w, rows);
                jint *l = (*env)->GetIntArrayElements(env, layer, NULL);
                for (int i = 0; i < w * rows; i++) {
                    unsigned s = (unsigned) l[i];
                    p[i] = (jint) lerp((unsigned) p[i], s | 0xff000000u, s >> 24) | (p[i] & 0xff000000);
                }
                (*env)->ReleaseIntArrayElements(env, layer, l, JNI_ABORT);
            }
        }
        (*env)->ReleaseIntArrayElements(env, band, p, 0);
        (*env)->CallVoidMethod(env, out, setPx, band, 0, w, 0, y0, w, rows);
    }
    /* encode into memory, then write the file with the EXIF segment after the JPEG SOI */
    jclass fc = (*env)->FindClass(env, "android/graphics/Bitmap$CompressFormat");
    jobject format = (*env)->GetStaticObjectField(env, fc, (*env)->GetStaticFieldID(env, fc, quality > 0 ? "JPEG" : "PNG",
        "Landroid/graphics/Bitmap$CompressFormat;"));
    jclass sc = (*env)->FindClass(env, "java/io/ByteArrayOutputStream");
    jobject stream = (*env)->NewObject(env, sc, (*env)->GetMethodID(env, sc, "<init>", "()V"));
    jboolean ok = (*env)->CallBooleanMethod(env, out, (*env)->GetMethodID(env, bc, "compress",
        "(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z"), format, quality > 0 ? quality : 100, stream);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); ok = JNI_FALSE; }
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, bc, "recycle", "()V"));
    if (!ok) return JNI_FALSE;
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, stream, (*env)->GetMethodID(env, sc, "toByteArray", "()[B"));
    jsize n = (*env)->GetArrayLength(env, bytes);
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    FILE *f = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    int written = 0;
    if (f) {
        int withExif = quality > 0 && exif && exifSize > 0 && exifSize <= 65533 && n > 2;
        if (withExif) {
            fwrite(data, 1, 2, f);
            unsigned len = (unsigned) exifSize + 2;
            unsigned char head[4] = { 0xFF, 0xE1, (unsigned char) (len >> 8), (unsigned char) len };
            fwrite(head, 1, 4, f);
            jbyte *e = (*env)->GetByteArrayElements(env, exif, NULL);
            fwrite(e, 1, exifSize, f);
            (*env)->ReleaseByteArrayElements(env, exif, e, JNI_ABORT);
            fwrite(data + 2, 1, n - 2, f);
        } else fwrite(data, 1, n, f);
        written = !ferror(f);
        written = fclose(f) == 0 && written;
    }
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    return written ? JNI_TRUE : JNI_FALSE;
}
