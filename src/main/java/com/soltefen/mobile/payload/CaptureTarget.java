package com.soltefen.mobile.payload;

/**
 * The object a view element is built from (window, dialog, popup or view), with the ids of the
 * Flutter or Compose view it hosts and the framework type (0 = none, 1 = Flutter, 2 = Compose).
 */
public class CaptureTarget {

    public final Object target;
    public int flutterViewId;
    public int composeViewId;
    public int type;

    public CaptureTarget() {
        this(null);
    }

    public CaptureTarget(Object target) {
        this(target, -1, -1, 0);
    }

    public CaptureTarget(Object target, int flutterViewId, int composeViewId, int type) {
        this.target = target;
        this.flutterViewId = flutterViewId;
        this.composeViewId = composeViewId;
        this.type = type;
    }

    public Object getTarget() {
        return target;
    }

    public int getFlutterViewId() {
        return flutterViewId;
    }

    public void setFlutterViewId(int flutterViewId) {
        this.flutterViewId = flutterViewId;
    }

    public int getComposeViewId() {
        return composeViewId;
    }

    public void setComposeViewId(int composeViewId) {
        this.composeViewId = composeViewId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "CaptureTarget{" + target + ", flutter=" + flutterViewId + ", compose=" + composeViewId + ", type=" + type + '}';
    }
}
