/*
 * Holds a piece of displayed text with optional style details, and turns it into JSON. fromView
 * reads colour, line count, rounded size and alignment from a TextView, and resolveAlignment
 * reduces the view's alignment setting to left, center or right. Text, style and location are
 * fixed at construction. encryptedText and transformation can be set afterwards, and
 * setTransformation also updates isRender. equals and hashCode compare the same nine fields.
 * toJson writes encryptedText under the "text" key whenever it is set.
 */
package com.soltefen.mobile.events;

import android.graphics.Rect;
import android.view.Gravity;
import android.widget.TextView;

import com.soltefen.mobile.json.JsonSerializable;
import com.soltefen.mobile.util.SanitizedJsonObject;

import org.json.JSONObject;

import static com.soltefen.mobile.util.JsonUtils.colorToJson;
import static com.soltefen.mobile.util.JsonUtils.orNullString;
import static com.soltefen.mobile.util.JsonUtils.putString;
import static com.soltefen.mobile.util.JsonUtils.putValueSafe;
import static com.soltefen.mobile.util.JsonUtils.rectToJson;

public class TextInfo implements JsonSerializable {

    public static final String ALIGN_CENTER = "center";
    public static final String ALIGN_LEFT = "left";
    public static final String ALIGN_RIGHT = "right";

    public final String text;
    /**
     * When non-null, this replaces text in toJson output; equals and hashCode still compare it
     * alongside the plain text.
     */
    public String encryptedText;
    public final Integer textColor;
    public final Integer numberOfLines;
    public final Integer textSize;
    public final Rect location;
    public final String alignment;
    public String transformation;
    /**
     * Starts from the constructor argument, then follows setTransformation: it becomes true
     * exactly when a non-null transformation is set.
     */
    public boolean isRender;

    public TextInfo(String text) {
        // Leaves every style field null and isRender false, so text is the only value known.
        this(text, null, null, null, null, null, false);
    }

    public TextInfo(String text, Integer textColor, Integer numberOfLines, Integer textSize, Rect location, String alignment, boolean isRender) {
        this.textColor = textColor;
        this.numberOfLines = numberOfLines;
        this.textSize = textSize;
        this.location = location;
        this.alignment = alignment;
        this.text = text;
        this.isRender = isRender;
    }

    /**
     * Returns null for a null view. Text and location come from the caller, not the view, and the
     * size is rounded to a whole pixel count, e.g. 14.6 becomes 15.
     */
    public static TextInfo fromView(TextView view, String text, Rect location) {
        if (view != null) {
            return new TextInfo(
                    text,
                    view.getCurrentTextColor(),
                    view.getLineCount(),
                    Math.round(view.getTextSize()),
                    location,
                    resolveAlignment(view),
                    false
            );


        }
        return null;
    }

    public static String resolveAlignment(TextView view) {
        // The layout direction is never consulted, so start alignments always map to left and end
        // alignments always map to right, even in right-to-left layouts.
        switch (view.getTextAlignment()) {
            case TextView.TEXT_ALIGNMENT_TEXT_START:
            case TextView.TEXT_ALIGNMENT_VIEW_START:
                return ALIGN_LEFT;
            case TextView.TEXT_ALIGNMENT_CENTER:
                return ALIGN_CENTER;
            case TextView.TEXT_ALIGNMENT_VIEW_END:
            case TextView.TEXT_ALIGNMENT_TEXT_END:
                return ALIGN_RIGHT;
            case TextView.TEXT_ALIGNMENT_GRAVITY: {
                // gravity-based alignment: the view's gravity decides the side
                switch (view.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) {
                    case Gravity.END:
                    case Gravity.RIGHT:
                        return ALIGN_RIGHT;
                    case Gravity.CENTER:
                    case Gravity.CENTER_HORIZONTAL:
                        return ALIGN_CENTER;
                    default:
                        return ALIGN_LEFT;
                }
            }
        }
        // Reached for alignment values no case lists, such as TEXT_ALIGNMENT_INHERIT.
        return ALIGN_LEFT;
    }

    public void setEncryptedText(String encryptedText) {
        this.encryptedText = encryptedText;
    }

    /**
     * Returns this so calls can be chained; passing null clears both the transformation and
     * isRender.
     */
    public TextInfo setTransformation(String transformation) {
        isRender = transformation != null;
        this.transformation = transformation;
        return this;
    }

    public String getAlignment() {
        return alignment;
    }

    /**
     * Unboxes textColor, so it must only be called when a colour was given; a null colour throws
     * NullPointerException.
     */
    public int getTextColor() {
        return textColor;
    }

    public Rect getLocation() {
        return location;
    }

    public Integer getNumberOfLines() {
        return numberOfLines;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final TextInfo textInfo = (TextInfo) o;
        // text is compared without a null check, so both objects need non-null text. Each
        // remaining object field is compared null-safely: two nulls match, and one null does not.
        return isRender == textInfo.isRender
                && text.equals(textInfo.text)
                && !(encryptedText != null ? !encryptedText.equals(textInfo.encryptedText) : textInfo.encryptedText != null)
                && !(textColor != null ? !textColor.equals(textInfo.textColor) : textInfo.textColor != null)
                && !(numberOfLines != null ? !numberOfLines.equals(textInfo.numberOfLines) : textInfo.numberOfLines != null)
                && !(textSize != null ? !textSize.equals(textInfo.textSize) : textInfo.textSize != null)
                && !(location != null ? !location.equals(textInfo.location) : textInfo.location != null)
                && !(alignment != null ? !alignment.equals(textInfo.alignment) : textInfo.alignment != null)
                && !(transformation != null ? !transformation.equals(textInfo.transformation) : textInfo.transformation != null);
    }

    public Integer getTextSize() {
        return textSize;
    }

    public String getText() {
        return text;
    }

    public String getTransformation() {
        return transformation;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with the usual multiply-by-31 chain, so equal objects
        // get equal hashes; text must be non-null here too.
        int result = text.hashCode();
        result = 31 * result + (encryptedText != null ? encryptedText.hashCode() : 0);
        result = 31 * result + (textColor != null ? textColor.hashCode() : 0);
        result = 31 * result + (numberOfLines != null ? numberOfLines.hashCode() : 0);
        result = 31 * result + (textSize != null ? textSize.hashCode() : 0);
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (alignment != null ? alignment.hashCode() : 0);
        result = 31 * result + (transformation != null ? transformation.hashCode() : 0);
        result = 31 * result + (isRender ? 1 : 0);
        return result;
    }

    public boolean isRender() {
        return isRender;
    }

    @Override
    public String toString() {
        // Lists the plain and encrypted text separately, and orNullString handles the fields that
        // may be null.
        return "TextInfo{" +
                "text='" + text + '\'' +
                ", encryptedText='" + orNullString(encryptedText) + '\'' +
                ", color=" + orNullString(textColor) +
                ", numberOfLines=" + orNullString(numberOfLines) +
                ", size=" + orNullString(textSize) +
                ", loc=" + orNullString(location) +
                ", alignment='" + orNullString(alignment) + '\'' +
                ", transformation='" + orNullString(transformation) + '\'' +
                '}';
    }

    @Override
    public JSONObject toJson() {
        // The colour goes through colorToJson and the location through rectToJson before being
        // stored, while the other values are stored as they are.
        SanitizedJsonObject textInfo = new SanitizedJsonObject();
        putValueSafe(textInfo, "color", colorToJson(textColor));
        putValueSafe(textInfo, "numberOfLines", numberOfLines);
        putValueSafe(textInfo, "size", textSize);
        // Uses putString rather than putValueSafe and picks the encrypted form when present, so
        // the plain text is not written when encryptedText is set.
        putString(textInfo, "text", encryptedText == null ? text : encryptedText);
        putValueSafe(textInfo, "loc", rectToJson(location));
        putValueSafe(textInfo, "alignment", alignment);
        putValueSafe(textInfo, "transformation", transformation);
        putValueSafe(textInfo, "isRender", isRender);
        return textInfo;
    }
}
