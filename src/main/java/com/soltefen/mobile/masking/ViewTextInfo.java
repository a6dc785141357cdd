/*
 * Captures a view's text, its on-screen bounds, its visibility flags, an optional text mask and
 * its hash code in one immutable value. fromView builds the snapshot. The mask is created only
 * when the text is not empty, the flags ask for encryption and the view is visible. Equality and
 * hashCode use only the bounds and text, so the flags, mask and hash do not affect it.
 */
package com.soltefen.mobile.masking;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.soltefen.mobile.VisibilityFlags;
import com.soltefen.mobile.events.TextInfo;
import com.soltefen.mobile.session.StringBuilders;
import com.soltefen.mobile.view.ViewUtils;

public class ViewTextInfo {

    public final Rect bounds;
    public final String text;
    public final VisibilityFlags flags;
    public final TextInfo mask;
    // hash code of the source view
    public final int hash;

    public ViewTextInfo(Rect bounds, String text, VisibilityFlags flags, TextInfo mask, int hash) {
        this.bounds = bounds;
        this.text = text;
        this.flags = flags;
        this.mask = mask;
        this.hash = hash;
    }

    public static ViewTextInfo fromView(View view, VisibilityFlags flags, boolean visible, boolean noWebView) {
        String value = ViewUtils.getTextField(view);
        // Choosing visible gives the visible bounds; otherwise the global bounds are used, with
        // noWebView passed through.
        Rect rect = visible ? ViewUtils.getVisibleBounds(view) : ViewUtils.getGlobalBounds(view, noWebView);
        TextInfo mask = null;
        // The mask is only computed for non-empty text of a visible view that should be encrypted
        if (!TextUtils.isEmpty(value) && isEncryptable(flags, view)) {
            // The mask takes its transformation from the flags' group.
            mask = TextInfo.fromView((TextView) view, value, rect).setTransformation(flags.getGroup());
        }
        return new ViewTextInfo(rect, value, flags, mask, view.hashCode());
    }

    public static boolean isEncryptable(VisibilityFlags flags, View view) {
        // Null flags give false, so no mask is built without flags.
        return flags != null && flags.shouldEncrypt() && ViewUtils.isViewVisible(view);
    }

    public VisibilityFlags getFlags() {
        return flags;
    }

    public Rect getBounds() {
        return bounds;
    }

    public String getText() {
        return text;
    }

    public TextInfo getMask() {
        return mask;
    }

    public int getHash() {
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ViewTextInfo)) {
            return false;
        }

        ViewTextInfo that = (ViewTextInfo) obj;
        // Two views with the same text in the same place are equal even when their hash fields
        // differ; TextUtils.equals treats two null texts as equal.
        return this.bounds.equals(that.bounds) && TextUtils.equals(this.text, that.text);
    }

    @Override
    public int hashCode() {
        // The key is built from the same two fields that equals compares, so equal objects hash
        // alike; a null text is appended as "null".
        StringBuilder key = StringBuilders.create("");
        key.append(bounds)
               .append(text);
        return key.toString().hashCode();
    }


}
