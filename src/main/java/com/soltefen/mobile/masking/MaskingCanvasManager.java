/*
 * Owns one reusable bitmap and MaskingCanvas, held in CanvasState, on which screen captures are
 * drawn, masked and compressed. obtainCanvas rebuilds the bitmap when the size, bitmap config or
 * scaling factor changes, and returns a new CanvasSession. The session's methods draw views and
 * rectangles, pass masking flags and text hashes to the canvas, and export JPEG bytes. release
 * ends a session by clearing flags and popping the scale save made by the first full-window draw.
 * Orientation changes and recycleCanvas drop the bitmap and reset the renderer, so the next
 * obtainCanvas allocates again.
 */
package com.soltefen.mobile.masking;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import com.soltefen.mobile.VisibilityFlags;
import com.soltefen.mobile.agent.LifecycleListeners;
import com.soltefen.mobile.events.SizedBytes;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.screen.EventCollector;
import com.soltefen.mobile.session.ValueSink;
import com.soltefen.mobile.util.CollectionUtils;
import com.soltefen.mobile.util.ThrowingFunction;
import com.soltefen.mobile.view.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MaskingCanvasManager implements LifecycleListeners.OrientationChangedListener {

    public static final Logger LOG = LogFactory.getLogger(MaskingCanvasManager.class);

    public final EventCollector renderer;
    /**
     * Config of the current bitmap; it stays null until the first allocation, which makes canReuse
     * fail.
     */
    public Bitmap.Config bitmapConfig;

    /**
     * All sessions handed out by this manager draw on this one state, with its single bitmap and
     * canvas.
     */
    public CanvasState canvasState = new CanvasState();

    public MaskingCanvasManager(EventCollector renderer) {
        this.renderer = renderer;

        // The orange and dashed paints share the color rgb(255,153,0); the dashed one draws 15px
        // strokes as 30px dashes with 30px gaps.
        CanvasState.setOrangePaint(canvasState,new Paint());
        CanvasState.getOrangePaint(canvasState).setColor(Color.rgb(255, 153, 0));

        CanvasState.setDashedPaint(canvasState,new Paint());
        CanvasState.getDashedPaint(canvasState).setColor(Color.rgb(255, 153, 0));
        CanvasState.getDashedPaint(canvasState).setStyle(Paint.Style.STROKE);
        CanvasState.getDashedPaint(canvasState).setStrokeWidth(15f);
        CanvasState.getDashedPaint(canvasState).setPathEffect(new DashPathEffect(new float[]{30f, 30f}, 0f));


        CanvasState.setBlackPaint(canvasState, new Paint());
        CanvasState.setWhitePaint(canvasState, new Paint());

        CanvasState.getBlackPaint(canvasState).setColor(Color.BLACK);
        CanvasState.getWhitePaint(canvasState).setColor(Color.WHITE);

        CanvasState.setOverlayPaint(canvasState, new Paint());
        // A black overlay at alpha round(255 * 0.4) = 102; applyAlpha later overwrites this alpha.
        CanvasState.getOverlayPaint(canvasState).setARGB(Math.round(255 * 0.4f), 0, 0, 0);
    }

    public static Logger getLog() {
        return LOG;
    }

    public CanvasSession obtainCanvas(int width, int height, Bitmap.Config config, int bitmapScalingFactor, boolean isFlutter) {

        // A size change with a live bitmap recycles it first. That nulls the bitmap, so canReuse
        // then fails and a new bitmap is built. Otherwise the existing bitmap is kept and only a
        // new session is made.
        if (canvasState.bitmap != null && (canvasState.width != width || canvasState.height != height)) {
            recycleCanvas();
        }
        if (!canReuse(config, bitmapScalingFactor)) {
            bitmapConfig = config;
            canvasState.width = width;
            canvasState.height = height;

            CanvasState.setSampleSize(canvasState, bitmapScalingFactor);

            canvasState.scaleX = 1f;
            canvasState.scaleY = 1f;
            // the bitmap is scaled down while the state keeps the full size
            if (bitmapScalingFactor > 1) {
                // Integer division. Example: 1080x1920 with factor 2 gives a 540x960 bitmap and
                // scaleX = scaleY = 0.5, while the state's width and height stay 1080 and 1920 for
                // the next size comparison.
                width /= bitmapScalingFactor;
                height /= bitmapScalingFactor;
                canvasState.scaleX = width * 1f / canvasState.width;
                canvasState.scaleY = height * 1f / canvasState.height;
            }
            canvasState.bitmap = Bitmap.createBitmap(width, height, bitmapConfig);

            // A new map per allocation; the same instance goes to the MaskingCanvas constructor
            // and is later filled by registerTextHashes.
            canvasState.maskedTextHashes = new HashMap<>();

            canvasState.maskingCanvas = new MaskingCanvas(canvasState.maskedTextHashes, canvasState.bitmap, isFlutter);
        }

        // The session constructor uses maskingCanvas, which is non-null here because either
        // canReuse required it or it was just created.
        return new CanvasSession();
    }

    @Override
    public void onOrientationChanged(Object source, int newOrientation) {
        // Recycling at once makes the next capture allocate a bitmap for the new orientation.
        recycleCanvas();
    }

    /**
     * Every check has to pass: the same config, a live mutable bitmap, a canvas and the same
     * scaling factor. Any failure forces a new allocation.
     */
    public boolean canReuse(Bitmap.Config config, int bitmapScalingFactor) {
        if (bitmapConfig == null) {
            return false;
        }
        if (!bitmapConfig.equals(config)) {
            return false;
        }
        if (canvasState.bitmap == null) {
            return false;
        }
        if (canvasState.maskingCanvas == null) {
            return false;
        }
        if (canvasState.bitmap.isRecycled()) {
            return false;
        }
        if (!canvasState.bitmap.isMutable()) {
            return false;
        }
        return CanvasState.getSampleSize(canvasState) == bitmapScalingFactor;
    }

    public void recycleCanvas() {
        // The renderer is reset together with the canvas state, so both start fresh for the next
        // capture.
        canvasState.reset();
        renderer.reset();
    }

    /**
     * One drawing pass over the shared canvas. It registers itself as the canvas's error listener
     * and, as a ValueSink, collects the key/values written to it in attributes.
     */
    public class CanvasSession implements ValueSink {
        public Map<String, Object> attributes = new HashMap<>();
        // the canvas was saved and scaled by the session's first full-window draw
        public boolean scaled;

        public CanvasSession() {
            canvasState.maskingCanvas.setErrorListener(this);
        }

        public int getWidth() {
            // These are the sizes of the possibly scaled-down bitmap, not the requested size.
            return canvasState.bitmap.getWidth();
        }

        public int getHeight() {
            return canvasState.bitmap.getHeight();
        }

        public SizedBytes compressToJpeg(int quality) {
            ExposedByteArrayStream compressedPixels = new ExposedByteArrayStream();
            try {
                canvasState.bitmap.compress(Bitmap.CompressFormat.JPEG, quality, compressedPixels);
                // The returned count equals the number of bytes written, since toByteArray below
                // returns exactly count bytes.
                return new SizedBytes(compressedPixels.toByteArray(), compressedPixels.getCount());
            } finally {
                try {
                    // ByteArrayOutputStream declares IOException on close, hence the catch.
                    compressedPixels.close();
                } catch (IOException e) {
                    getLog().log('e',"exception when trying to close pixels compression stream", e);
                }
            }
        }

        /**
         * Darkens the picture by drawing the overlay over the canvas with alpha (1 - alpha) * 255.
         * An alpha of 1 or more draws nothing; alpha 0.5 gives round(127.5) = 128.
         */
        public CanvasSession applyAlpha(float alpha) {
            float toApply = 1 - alpha;
            if (toApply > 0) {
                CanvasState.getOverlayPaint(canvasState).setAlpha(Math.round(toApply * 255));
                canvasState.maskingCanvas.drawPaint(CanvasState.getOverlayPaint(canvasState));
            }
            return this;
        }

        public CanvasSession drawViewAt(Point position, View view) {
            if (position == null) {
                return this;
            }
            // Save, translate, draw, restore, so the translation never reaches later draws; a null
            // position draws nothing.
            int bookMark = -1;
            try {
                bookMark = canvasState.maskingCanvas.save();
                canvasState.maskingCanvas.translate(position.x, position.y);
                view.draw(canvasState.maskingCanvas);
            } finally {
                canvasState.maskingCanvas.restoreToCount(bookMark);
            }
            return this;
        }

        public CanvasSession drawView(View view) {
            drawViewOn(view, canvasState.maskingCanvas);
            return this;
        }

        /**
         * Paints the given {@link Collection} using black paint, not scaled
         */
        public CanvasSession drawRects(Collection<Rect> rects) {
            return drawMaskedRects(rects, false, 0, 0);
        }

        /**
         * Nothing is drawn for null or empty input. When isScaled and both original sizes are
         * positive, rects in original coordinates are scaled to the bitmap. Example: a 540x960
         * bitmap with an original of 1080x1920 scales by 0.5, so Rect(100, 200, 300, 400) covers
         * 50, 100, 150, 200. The save/restore keeps that scale from reaching later draws.
         */
        public final CanvasSession drawRectsWithPaint(final Collection<Rect> rects, final Paint paint,
                                                 final boolean isScaled, final int origHeight, final int origWidth) {
            if (CollectionUtils.isNullOrEmpty(rects)) {
                return this;
            }

            final int bookmark = canvasState.maskingCanvas.save();
            try {
                if (isScaled) {
                    if (origHeight > 0 && origWidth > 0) {
                        final float scaleFactorHeight = getHeight() * 1f / origHeight;
                        final float scaleFactorWidth = getWidth() * 1f / origWidth;
                        canvasState.maskingCanvas.scale(scaleFactorWidth, scaleFactorHeight);
                    }
                }
                for (Rect rect : rects) {
                    canvasState.maskingCanvas.drawRect(rect, paint);
                }
            } finally {
                canvasState.maskingCanvas.restoreToCount(bookmark);
            }

            return this;
        }

        /**
         * Paints the given {@link Collection} using black paint, where the rectangles can be scaled to fit the canvas with the given height and width arguments
         */
        public CanvasSession drawMaskedRects(final Collection<Rect> rects, final boolean isScaled, final int origHeight, final int origWidth) {
            return drawRectsWithPaint(rects, CanvasState.getBlackPaint(canvasState), isScaled, origHeight, origWidth);
        }

        /**
         * Only the session's first call saves and scales. save returns the count before saving,
         * and a value above 1 means an earlier save on this canvas was never restored, so the call
         * throws rather than stack its scale on top. The matching restore happens in release.
         */
        public final void drawViewOn(View view, Canvas canvas) {
            long start = System.currentTimeMillis();
            // further windows of the hierarchy (an activity under another one) are drawn on the same scaled canvas
            if (!scaled) {
                int saved = canvas.save();
                if (saved > 1) {
                    throw new RuntimeException("canvas state unexpected");
                }
                canvas.scale(canvasState.scaleX, canvasState.scaleY);
                scaled = true;
            }
            view.draw(canvas);
            long duration = System.currentTimeMillis() - start;
            getLog().log('d',"TIME ON UI THREAD %d",duration);
        }

        /**
         * A null consumer does nothing. Otherwise the consumer gets the bitmap itself after the
         * same save-count check as drawViewOn, and exceptions from the consumer propagate to the
         * caller.
         */
        public void withCanvasBitmap(ThrowingFunction<Bitmap, Void> consumer) throws Exception {
            if(consumer != null) {
                long start = System.currentTimeMillis();
                int saved = canvasState.maskingCanvas.save();
                if (saved > 1) {
                    throw new RuntimeException("canvas state unexpected");
                }
                consumer.apply(canvasState.bitmap);
                long duration = System.currentTimeMillis() - start;
                getLog().log('d', "TIME ON UI THREAD %d", duration);
            }
        }

        @Override
        public void write(String key, Object value) {
            attributes.put(key, value);
        }

        /**
         * Scoped mode is switched on even when the map is null or empty; flags are only added for
         * a non-empty map.
         */
        public void unmaskViews(Map<Integer, VisibilityFlags> unMaskViewsMap) {
            if (canvasState.maskingCanvas == null) {
                getLog().log('e',"Attempting to pass unmasked asterisks texts on maskingCanvas that is null! action stopped");
                return;
            }
            canvasState.maskingCanvas.setScopedMode(true);
            if (!CollectionUtils.isEmptyMap(unMaskViewsMap)) {
                getLog().log('d',"unMaskViewsMap amount: %s to be unmasked in Canvas", unMaskViewsMap.size());
                if (canvasState.maskingCanvas != null) {
                    canvasState.maskingCanvas.addScopedFlags(unMaskViewsMap);
                } else {
                    getLog().log('e',"attempting to add unMaskViewsMap to maskingCanvas null!");
                }
            }
        }


        /**
         * Draws the view shifted to the top-left of its visible bounds; the restore runs only if
         * save returned a count.
         */
        public CanvasSession drawVisibleView(View view) {
            Rect intersectRect = ViewUtils.getVisibleBounds(view);
            float left = intersectRect.left;
            float top = intersectRect.top;

            int bookmark = -1;
            try {
                bookmark = canvasState.maskingCanvas.save();
                canvasState.maskingCanvas.translate(left, top);
                view.draw(canvasState.maskingCanvas);
            } finally {
                if (bookmark >= 0) {
                    canvasState.maskingCanvas.restoreToCount(bookmark);
                }
            }

            return this;
        }

        /**
         * Paints the given {@link Collection} using white paint, not scaled
         */
        public CanvasSession drawEncryptedRects(final Collection<Rect> rects) {
            return drawEncryptedRectsScaled(rects, false, 0, 0);
        }

        /**
         * Paints the given {@link Collection} using white paint, where the rectangles can be scaled to fit the canvas with the given height and width arguments
         */
        public CanvasSession drawEncryptedRectsScaled(final Collection<Rect> rects, final boolean isScaled, final int origHeight, final int origWidth) {
            return drawRectsWithPaint(rects, CanvasState.getWhitePaint(canvasState), isScaled, origHeight, origWidth);
        }

        /**
         * Unlike unmaskViews, this adds plain flags rather than scoped ones and leaves scoped mode
         * unchanged.
         */
        public void encryptViews(Map<Integer, VisibilityFlags> encryptViewsMap) {
            if (canvasState.maskingCanvas == null) {
                getLog().log('e',"Attempting to pass encrypted views on maskingCanvas that is null! action stopped");
                return;
            }
            if (!CollectionUtils.isEmptyMap(encryptViewsMap)) {
                getLog().log('d',"encryptViewsMap amount: %s to be removed from Canvas", encryptViewsMap.size());
                if (canvasState.maskingCanvas != null) {
                    canvasState.maskingCanvas.addFlags(encryptViewsMap);
                } else {
                    getLog().log('e',"attempting to add encryptViewsMap to maskingCanvas null!");
                }
            }
        }

        public Map<String, Object> getAttributes() {
            return attributes;
        }

        /**
         * Clears earlier hashes first, so only the given values remain. Empty texts are skipped,
         * and texts with equal hashes keep the last flags seen.
         */
        public void registerTextHashes(Collection<ViewTextInfo> values) {
            canvasState.maskedTextHashes.clear();
            if (!CollectionUtils.isNullOrEmpty(values)) {
                for (ViewTextInfo vti : values) {
                    if (TextUtils.isEmpty(vti.getText())) {
                        continue;
                    }
                    int hash = ViewUtils.hashCode(vti.getText().toCharArray());
                    canvasState.maskedTextHashes.put(hash, vti.getFlags());
                }
            }
        }

        /**
         * Clears the canvas flags and pops one save level, which undoes the scale set by
         * drawViewOn. Attributes are cleared only when the canvas still exists.
         */
        public void release() {
            if (canvasState.maskingCanvas != null) {
                canvasState.maskingCanvas.clearFlags();
                canvasState.maskingCanvas.restore();
                attributes.clear();
            }
        }
    }

    /**
     * Skips the copy when the internal buffer is exactly full and otherwise returns a trimmed
     * copy, so the array length equals count either way.
     */
    public static class ExposedByteArrayStream extends ByteArrayOutputStream {

        @Override
        public synchronized byte[] toByteArray() {
            return buf.length == count ? buf : super.toByteArray();
        }

        public int getCount() {
            return count;
        }
    }

    /**
     * width and height start at 1 and hold the requested full size, while the bitmap may be
     * smaller by sampleSize.
     */
    public static class CanvasState {
        public int width = 1;
        public int height = 1;
        public Map<Integer, VisibilityFlags> maskedTextHashes;
        public Bitmap bitmap;
        public MaskingCanvas maskingCanvas;
        public float scaleX = 1f;
        public float scaleY = 1f;
        public Paint orangePaint;
        public Paint dashedPaint;
        public Paint blackPaint;
        public Paint whitePaint;
        public Paint overlayPaint;
        public int sampleSize = 1;

        public static int setSampleSize(CanvasState canvasState, int bitmapScalingFactor) {
            canvasState.sampleSize = bitmapScalingFactor;
            return bitmapScalingFactor;
        }

        public static Paint getOrangePaint(CanvasState canvasState) {
            return canvasState.orangePaint;
        }

        public static Paint setOrangePaint(CanvasState canvasState,Paint paint) {
            canvasState.orangePaint = paint;
            return paint;
        }

        public static Paint getDashedPaint(CanvasState canvasState) {
            return canvasState.dashedPaint;
        }

        public static Paint setDashedPaint(CanvasState canvasState,Paint paint) {
            canvasState.dashedPaint = paint;
            return paint;
        }

        public static Paint getBlackPaint(CanvasState canvasState) {
            return canvasState.blackPaint;
        }

        public static Paint setBlackPaint(CanvasState canvasState,Paint paint) {
            canvasState.blackPaint = paint;
            return paint;
        }

        public static Paint getWhitePaint(CanvasState canvasState) {
            return canvasState.whitePaint;
        }

        public static Paint setWhitePaint(CanvasState canvasState,Paint paint) {
            canvasState.whitePaint = paint;
            return paint;
        }

        public static Paint getOverlayPaint(CanvasState canvasState) {
            return canvasState.overlayPaint;
        }

        public static Paint setOverlayPaint(CanvasState canvasState,Paint paint) {
            canvasState.overlayPaint = paint;
            return paint;
        }

        public static int getSampleSize(CanvasState canvasState) {
            return canvasState.sampleSize;
        }

        /**
         * Recycles the bitmap and drops the canvas and hash map, so canReuse fails next time; the
         * paints and sampleSize are kept.
         */
        public void reset() {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            scaleX = scaleY = 1f;
            width = height = 1;
            maskingCanvas = null;
            if (maskedTextHashes != null) {
                maskedTextHashes.clear();
                maskedTextHashes = null;
            }
        }
    }
}
