package com.soltefen.mobile;

/** Implemented by an app's screen to give the name the SDK reports for it. */
public interface GlassboxDisplayable {

    String displayName();
}
