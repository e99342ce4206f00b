package com.evtefen.cord;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test shadows for the detection pipeline (MainActivity's frame rotation, YoloDetectorTFLite's letterbox) in
 * Robolectric's default LEGACY graphics mode, which holds a bitmap's pixels but leaves part of this drawing
 * out. Apply both with @Config(shadows = ...); they have no shadow picker, so they win over the legacy ones.
 */
public final class PixelShadows {
    private PixelShadows() {
    }

    /**
     * A bitmap's Canvas that draws what the pipeline draws (the legacy one neither rotates nor fills, and blits
     * ignoring the transform): save/restore/translate/rotate keep a transform, drawColor fills the bitmap, and
     * drawBitmap(bitmap, left, top, paint) maps each destination pixel's centre back into the source (nearest
     * neighbour) and copies it, with no blending (the pipeline's bitmaps are opaque). All else is the legacy
     * shadow's, its recording included.
     */
    @Implements(Canvas.class)
    public static class PixelCanvas extends ShadowLegacyCanvas {
        private final Deque<AffineTransform> saved = new ArrayDeque<>();
        private AffineTransform transform = new AffineTransform();

        private Bitmap target() {
            return ReflectionHelpers.getField(realCanvas, "mBitmap");
        }

        @Implementation
        protected int save() {
            saved.push(new AffineTransform(transform));
            return super.save();
        }

        @Implementation
        protected void restore() {
            transform = saved.pop();
            super.restore();
        }

        @Implementation
        protected void translate(float dx, float dy) {
            transform.translate(dx, dy);
            super.translate(dx, dy);
        }

        @Implementation
        protected void rotate(float degrees) {
            transform.rotate(Math.toRadians(degrees));
        }

        @Implementation
        protected void drawColor(int color) {
            target().eraseColor(color);
        }

        @Implementation
        protected void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            Bitmap target = target();
            int w = target.getWidth(), h = target.getHeight(), sw = bitmap.getWidth(), sh = bitmap.getHeight();
            int[] src = new int[sw * sh], dst = new int[w * h];
            bitmap.getPixels(src, 0, sw, 0, 0, sw, sh);
            target.getPixels(dst, 0, w, 0, 0, w, h);
            AffineTransform inverse;
            try {
                inverse = transform.createInverse();
            } catch (NoninvertibleTransformException e) {
                return; // a degenerate transform draws nothing
            }
            Point2D p = new Point2D.Double();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    inverse.transform(new Point2D.Double(x + 0.5, y + 0.5), p);
                    int u = (int) Math.floor(p.getX() - left), v = (int) Math.floor(p.getY() - top);
                    if (u >= 0 && v >= 0 && u < sw && v < sh) dst[y * w + x] = src[v * sw + u];
                }
            }
            target.setPixels(dst, 0, w, 0, 0, w, h);
        }
    }

    /**
     * copyPixelsFromBuffer reads a ByteBuffer as Android lays out ARGB_8888 in memory, R, G, B, A
     * bytes per pixel (the legacy shadow reads big-endian ints as ARGB, which turns R into alpha).
     */
    @Implements(Bitmap.class)
    public static class PixelBitmap extends ShadowLegacyBitmap {
        @Implementation
        protected void copyPixelsFromBuffer(Buffer buffer) {
            ByteBuffer bytes = (ByteBuffer) buffer;
            int[] argb = new int[getWidth() * getHeight()];
            for (int i = 0; i < argb.length; i++) {
                argb[i] = (bytes.get() & 0xFF) << 16 | (bytes.get() & 0xFF) << 8 | (bytes.get() & 0xFF) | bytes.get() << 24;
            }
            setPixels(argb, 0, getWidth(), 0, 0, getWidth(), getHeight());
        }
    }
}
