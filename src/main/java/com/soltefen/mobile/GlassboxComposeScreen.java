package com.soltefen.mobile;

/** Implemented by an app's activity or fragment that shows a Compose screen. */
public interface GlassboxComposeScreen {

    /** @return the id of the Compose view to capture, or -1 */
    int composeViewId();
}
