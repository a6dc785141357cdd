/*
 * Captures a view's identifying and visual properties (resource id name, selector, view id,
 * content description, class name, visible bounds, tooltip, hint, input type and text) into one
 * record. toJson writes only the identifying fields and the bounds; text, hint, placeholder and
 * inputType appear only in toString.
 */
package com.soltefen.mobile.events;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.soltefen.mobile.json.JsonSerializable;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.util.SanitizedJsonObject;
import com.soltefen.mobile.view.ViewUtils;

import org.json.JSONObject;

public class MaskingInfo implements JsonSerializable {
    public String text;
    public String id;
    public String selector;
    public String viewId;
    public String accessibilityLabel;
    public String className;
    public Rect rect;
    public String hint;
    public String placeholder;
    public String inputType;

    public MaskingInfo(View view, String selector, String viewId) {

        //basic
        id = ViewUtils.getViewIDName(view);
        this.selector = selector;
        this.viewId = viewId;

        //optional
        accessibilityLabel = ViewUtils.charSeqToString(view.getContentDescription());

        // Tooltip text exists on View only from API 26, so on older devices hint stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            hint = ViewUtils.charSeqToString(view.getTooltipText());
        }

        className = view.getClass().getSimpleName();
        rect = ViewUtils.getVisibleBounds(view);

        // placeholder and inputType come from any TextView, while text is read only when the view
        // is not an EditText, so editable input is not read here.
        if(view instanceof TextView){
            placeholder = ViewUtils.charSeqToString(((TextView)view).getHint());
            inputType = ViewUtils.getInputTypeName(((TextView) view).getInputType());
            if(!(view instanceof EditText)){
                text = ViewUtils.charSeqToString(((TextView) view).getText());
            }
        }
    }

    /**
     * Minimal form carrying only an id and bounds; every other field stays null.
     */
    public MaskingInfo(String id, Rect rect){
        this.id = id;
        this.rect = rect;
    }

    public MaskingInfo(String text, String id, String selector, String viewId, String accessibilityLabel, String className, Rect rect, String hint, String placeholder, String inputType) {
        this.text = text;
        this.id = id;
        this.selector = selector;
        this.viewId = viewId;
        this.accessibilityLabel = accessibilityLabel;
        this.className = className;
        this.rect = rect;
        this.hint = hint;
        this.placeholder = placeholder;
        this.inputType = inputType;
    }

    @Override
    public JSONObject toJson() {
        // Some keys are shorter than the field names, such as accLabel for accessibilityLabel, and
        // rect is first converted by JsonUtils.rectToJson.
        SanitizedJsonObject json = new SanitizedJsonObject();
        JsonUtils.putValueSafe(json, "id", (Object) id);
        JsonUtils.putValueSafe(json, "selector", (Object) selector);
        JsonUtils.putValueSafe(json, "viewId", (Object) viewId);
        JsonUtils.putValueSafe(json, "accLabel", (Object) accessibilityLabel);
        JsonUtils.putValueSafe(json, "className", (Object) className);
        JsonUtils.putValueSafe(json, "rect", JsonUtils.rectToJson(rect));
        return json;
    }

    public void setAccessibilityLabel(String accessibilityLabel) {
        this.accessibilityLabel = accessibilityLabel;
    }

    public Rect getRect() {
        return rect;
    }

    @Override
    public String toString() {
        return "MaskingInfo{" +
                "text='" + text + '\'' +
                ", id='" + id + '\'' +
                ", selector='" + selector + '\'' +
                ", viewId='" + viewId + '\'' +
                ", accLabel='" + accessibilityLabel + '\'' +
                ", className='" + className + '\'' +
                ", rect=" + rect +
                ", hint='" + hint + '\'' +
                ", placeholder='" + placeholder + '\'' +
                ", inputType='" + inputType + '\'' +
                '}';
    }
}
