/*
 * Canvas that renders a screen capture with sensitive text hidden. Each text-drawing override
 * passes its characters through maskChars, maskString or maskCharSequence. These hash the
 * characters, look up VisibilityFlags in either the per-snapshot map or the scoped map, and return
 * the original text or the same number of spaces or asterisks. scopedMode picks the map; addFlags,
 * addScopedFlags, setScopedMode and clearFlags all switch it, so the mode set last before drawing
 * wins. Bitmap draws skip hardware bitmaps and report them through the optional error listener
 * instead of failing the capture.
 */
package com.soltefen.mobile.masking;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.fonts.Font;
import android.graphics.text.MeasuredText;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.soltefen.mobile.VisibilityFlags;
import com.soltefen.mobile.agent.ViewMasker;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.session.ValueSink;
import com.soltefen.mobile.view.ViewUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class MaskingCanvas extends Canvas {

    public static final Logger logger = LogFactory.getLogger(MaskingCanvas.class);
    /**
     * Shared zero-length sequence returned for null or empty input, so the CharSequence maskers
     * never return null.
     */
    public static final CharSequence EMPTY = new StringBuffer();
    public final Map<Integer, VisibilityFlags> flagsByHash;
    public final Map<Integer, VisibilityFlags> scopedFlagsByHash;
    public boolean scopedMode;
    public ValueSink errorListener;

    /**
     * A non-null origin map is kept by reference, not copied, so addFlags and clearFlags change
     * the caller's map too. A null origin gets a private empty map.
     */
    public MaskingCanvas(Map<Integer, VisibilityFlags> origin, Bitmap bitmap, boolean scopedMode) {
        super(bitmap);
        this.scopedMode = scopedMode;
        scopedFlagsByHash = new HashMap<>();
        // the manager's text hashes, registered per snapshot (mask strategy "text")
        flagsByHash = origin != null ? origin : new HashMap<>();
    }

    public CharSequence maskCharSequence(CharSequence text) {
        if (!TextUtils.isEmpty(text)) {
            char[] chars = text.toString().toCharArray();
            return maskToText(chars);
        }
        return EMPTY;
    }

    public CharSequence maskString(String text) {
        if (!TextUtils.isEmpty(text)) {
            char[] chars = text.toCharArray();
            return maskToText(chars);
        }
        return EMPTY;
    }

    public void reportRenderingError() {
        if (errorListener != null) {
            // notify error listener
            errorListener.write("renderingError", "Encounter rendering issue due to hardware accelerated bitmap. associated view will be ignored");
        }
    }

    public void setErrorListener(ValueSink listener){
        errorListener = listener;
    }

    /**
     * Only the software-rendering hardware-bitmap message is swallowed and reported. Any other
     * IllegalArgumentException is logged and rethrown, so the capture aborts.
     */
    public void handleDrawException(IllegalArgumentException ex) {
        String message = ex.getMessage();
        if (message != null && message.contains("Software rendering doesn't support hardware bitmaps")) {
            logger.log('e', "Encounter rendering issue due to hardware accelerated bitmap. associated view will be ignored", ex);
            reportRenderingError();
        } else {
            logger.log('e', "Encountered exception during screen capture processing, aborting", ex);
            throw ex;
        }

    }

    /**
     * Merges the entries over existing ones with the same hash and turns scoped mode on, even when
     * the argument is null.
     */
    public void addScopedFlags(Map<Integer, VisibilityFlags> scopedFlags) {
        if (scopedFlags != null) {
            scopedFlagsByHash.putAll(scopedFlags);
        }
        scopedMode = true;
    }

    public void setScopedMode(boolean scopedMode) {
        this.scopedMode = scopedMode;
    }

    /**
     * Returns an array of the same length, so the index and count passed by the draw calls stay
     * valid. Null gives null, and an empty array comes back as is. Example: "pin1" with flags that
     * are neither unmasked nor encrypt becomes "****"; with encrypt it becomes four spaces.
     */
    public char[] maskChars(char[] chars) {
        if (chars == null)
            return null;
        if (hasFlags(chars)) {
            VisibilityFlags flags = findFlags(chars);
            if (flags != null) {
                if (flags.isUnmasked()) {
                    return chars;
                }
                char[] mask = new char[chars.length];
                if (flags.shouldEncrypt()) {
                    Arrays.fill(mask, ' ');
                } else {
                    Arrays.fill(mask, '*');
                }
                return mask;
            } else if ('\u2022' == chars[0]) {
                // no flags but already masked
                char[] mask = new char[chars.length];
                // This branch runs only outside scoped mode, because findScopedFlags never returns
                // null. Text whose first character is a bullet is treated as already masked and
                // drawn as asterisks.
                Arrays.fill(mask, '*');
                return mask;
            }
        }
        return chars;
    }

    /**
     * Makes the same decisions as maskChars but returns a MaskedText instead of allocating a
     * filled array. Unmasked or unflagged text comes back as a new String.
     */
    public CharSequence maskToText(char[] chars) {
        if (chars == null || chars.length == 0) {
            return EMPTY;
        }
        if (hasFlags(chars)) {
            VisibilityFlags flags = findFlags(chars);
            if (flags != null) {
                if (flags.isUnmasked()) {
                    return new String(chars);
                } else if (flags.shouldEncrypt()) {
                    return new MaskedText(chars.length, ' ');
                } else {
                    return new MaskedText(chars.length, '*');
                }
            } else if ('\u2022' == chars[0]) {
                return new MaskedText(chars.length, '*');
            }
        }
        return new String(chars);
    }

    /**
     * Empties both maps, including the caller's origin map, and returns to per-snapshot lookup.
     */
    public void clearFlags() {
        scopedFlagsByHash.clear();
        flagsByHash.clear();
        this.scopedMode = false;
    }

    /**
     * Merges the given hashes and switches back to per-snapshot lookup, undoing an earlier
     * addScopedFlags.
     */
    public void addFlags(Map<Integer, VisibilityFlags> flags) {
        if (flags != null) {
            flagsByHash.putAll(flags);
        }
        scopedMode = false;
    }

    /**
     * Keys are ViewUtils.hashCode of the whole character array, so text matches only when its full
     * content hashes to a registered key.
     */
    public VisibilityFlags findFlags(char[] chars) {
        return scopedMode ? findScopedFlags(chars) : flagsByHash.get(ViewUtils.hashCode(chars));
    }

    /**
     * Never returns null. Missing hashes, and flags that are neither unmasked nor encrypt, fall
     * back to ViewMasker.PLAIN_FLAGS, so in scoped mode every string is decided either by the map
     * or by that fallback.
     */
    public VisibilityFlags findScopedFlags(char[] chars) {
        VisibilityFlags flags = scopedFlagsByHash.get(ViewUtils.hashCode(chars));
        // should mask anything that's not tagged as encrypt or unmask
        if (flags == null || (!flags.isUnmasked() && !flags.shouldEncrypt()))
            flags = ViewMasker.PLAIN_FLAGS;
        return flags;
    }

    @Override
    public void drawBitmap(@NonNull Bitmap bitmap, float left, float top, @Nullable Paint paint) {
        try {
            // Bitmap.Config.HARDWARE exists from API 26, so older versions draw directly. Hardware
            // bitmaps cannot be drawn on this software canvas, so they are skipped and reported.
            if (Build.VERSION.SDK_INT >= 26) {
                if (bitmap.getConfig() == Bitmap.Config.HARDWARE) {
                    reportRenderingError();
                } else {
                    super.drawBitmap(bitmap, left, top, paint);
                }
            } else {
                super.drawBitmap(bitmap, left, top, paint);
            }
        } catch (IllegalArgumentException ex) {
            handleDrawException(ex);
        }
    }

    @Override
    public void drawBitmap(@NonNull Bitmap bitmap, @Nullable Rect src, @NonNull Rect dst, @Nullable Paint paint) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                if (bitmap.getConfig() == Bitmap.Config.HARDWARE) {
                    reportRenderingError();
                } else {
                    super.drawBitmap(bitmap, src, dst, paint);
                }
            } else {
                super.drawBitmap(bitmap, src, dst, paint);
            }
        } catch (IllegalArgumentException ex) {
            handleDrawException(ex);
        }
    }

    @Override
    public void drawBitmap(@NonNull Bitmap bitmap, @Nullable Rect src, @NonNull RectF dst, @Nullable Paint paint) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                if (bitmap.getConfig() == Bitmap.Config.HARDWARE) {
                    reportRenderingError();
                } else {
                    super.drawBitmap(bitmap, src, dst, paint);
                }
            } else {
                super.drawBitmap(bitmap, src, dst, paint);
            }
        } catch (IllegalArgumentException ex) {
            handleDrawException(ex);
        }
    }

    @Override
    public void drawGlyphs(@NonNull int[] glyphIds, int glyphIdOffset, @NonNull float[] positions, int positionOffset, int glyphCount, @NonNull Font font, @NonNull Paint paint) {
        int[] masksIds = glyphIds;
        // In scoped mode every glyph id is replaced by 0 in a fresh array, and the offset is reset
        // because that array starts at index 0. Positions and font are kept, so the layout is
        // unchanged.
        if (scopedMode) {
            masksIds = new int[glyphCount];
        }
        super.drawGlyphs(masksIds, scopedMode ? 0 : glyphIdOffset, positions, positionOffset, glyphCount, font, paint);
    }

    @Override
    public void drawPosText(@NonNull String text, @NonNull float[] pos, @NonNull Paint paint) {
        super.drawPosText(maskString(text).toString(), pos, paint);
    }

    @Override
    public void drawPosText(@NonNull char[] text, int index, int count, @NonNull float[] pos, @NonNull Paint paint) {
        super.drawPosText(maskChars(text), index, count, pos, paint);
    }

    @Override
    public void drawText(@NonNull CharSequence text, int start, int end, float x, float y, @NonNull Paint paint) {
        super.drawText(maskCharSequence(text), start, end, x, y, paint);
    }


    @Override
    public void drawText(@NonNull String text, float x, float y, @NonNull Paint paint) {
        super.drawText(maskString(text).toString(), x, y, paint);
    }

    @Override
    public void drawText(@NonNull String text, int start, int end, float x, float y, @NonNull Paint paint) {
        super.drawText(maskString(text).toString(), start, end, x, y, paint);
    }

    @Override
    public void drawText(@NonNull char[] text, int index, int count, float x, float y, @NonNull Paint paint) {
        super.drawText(maskChars(text), index, count, x, y, paint);
    }

    @Override
    public void drawTextOnPath(@NonNull String text, @NonNull Path path, float hOffset, float vOffset, @NonNull Paint paint) {
        super.drawTextOnPath(maskString(text).toString(), path, hOffset, vOffset, paint);
    }

    @Override
    public void drawTextOnPath(@NonNull char[] text, int index, int count, @NonNull Path path, float hOffset, float vOffset, @NonNull Paint paint) {
        super.drawTextOnPath(maskChars(text), index, count, path, hOffset, vOffset, paint);
    }

    @Override
    public void drawTextRun(@NonNull MeasuredText text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, @NonNull Paint paint) {
        // Always draws spaces, whatever the flags: a string of contextEnd spaces with one style
        // run covering it. For example, contextEnd 6 gives six spaces, so start and end still
        // index into the text.
        String mask = new MaskedText(contextEnd, ' ').toString();
        super.drawTextRun(new MeasuredText.Builder(mask.toCharArray()).appendStyleRun(paint, contextEnd, isRtl).build(), start, end, contextStart, contextEnd, x, y, isRtl, paint);
    }

    @Override
    public void drawTextRun(@NonNull CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, @NonNull Paint paint) {
        super.drawTextRun(maskCharSequence(text), start, end, contextStart, contextEnd, x, y, isRtl, paint);
    }

    @Override
    public void drawTextRun(@NonNull char[] text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, @NonNull Paint paint) {
        super.drawTextRun(maskChars(text), start, end, contextStart, contextEnd, x, y, isRtl, paint);
    }

    /**
     * False for empty text. It is also false when, outside scoped mode, no per-snapshot hashes
     * exist, in which case the text is drawn unmasked.
     */
    public boolean hasFlags(char[] chars) {
        return (chars.length > 0 && (!flagsByHash.isEmpty() || scopedMode));
    }

    /**
     * Lightweight CharSequence of one repeated character. subSequence keeps the fill character and
     * takes end minus start as its length.
     */
    public static class MaskedText implements CharSequence {

        public final int length;
        public final char fillChar;

        public MaskedText(int length, char ch) {
            this.length = length;
            this.fillChar = ch;
        }

        @Override
        public char charAt(int index) {
            return fillChar;
        }

        @Override
        public int length() {
            return length;
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return new MaskedText(end - start, fillChar);
        }

        @NonNull
        @Override
        public String toString() {
            // Builds a String of the stored length from the repeated character; for example,
            // length 3 with '*' gives "***".
            return TextUtils.substring(this, 0, length);
        }
    }

}
