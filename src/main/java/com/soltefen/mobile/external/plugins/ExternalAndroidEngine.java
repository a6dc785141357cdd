package com.soltefen.mobile.external.plugins;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.soltefen.mobile.Glassbox;

import java.util.List;
import java.util.Map;

/** What a cross-platform plugin of an app hands the SDK (service 30) to map its views and masks. */
public interface ExternalAndroidEngine extends Glassbox.ExternalPlatformEngine {

    View mapToPluginTree(Map<String, Object> viewTree);

    List<Rect> getOnlyGlaMaskingRect();

    Map<String, Object> fetchDialogMapTree(Point rootViewPosition, View rootView);

    Map<String, Object> fetchMapTree(View rootView);

    View fetchDialogPluginTreeView(Point dialogOwnerPosition, View dialogView);

    View fetchPluginTreeView(View view);
}
