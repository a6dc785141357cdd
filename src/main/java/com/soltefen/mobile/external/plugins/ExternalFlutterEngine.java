package com.soltefen.mobile.external.plugins;

import android.view.View;

import com.soltefen.mobile.Glassbox;

import java.util.Map;

/** What the Flutter plugin of an app hands the SDK (service 29) to capture its Flutter screens. */
public interface ExternalFlutterEngine extends Glassbox.ExternalPlatformEngine {

    View buildNativeViewTree(Map<String, Object> renderTree, float scaleX, float scaleY);

    void getRenderTree(Glassbox.ExternalPlatformEngine.Callback callback);

    View getFlutterSurfaceView();
}
