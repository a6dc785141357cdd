package com.soltefen.mobile;

/** Implemented by an app's activity or fragment that shows a full-screen Flutter view. */
public interface GlassboxFullscreenFlutterView {

    /** @return the id of the Flutter view to capture, or -1 */
    int flutterViewId();
}
