package com.soltefen.mobile.view;

import android.graphics.Rect;

/**
 * A view drawn by a plugin engine (e.g. a cross-platform framework) that describes itself to the agent.
 */
public interface PluginViewInterface {

    /** Type id of a group view. */
    int TYPE_GROUP = 4;
    /** Type id of a scrolling view. */
    int TYPE_SCROLL = 5;
    /** Type id of a button. */
    int TYPE_BUTTON = 6;

    /** @return the bounds of the visible part of the view, in screen coordinates */
    Rect getVisibleBounds();

    /** @return the identifier the plugin gives the view, or null */
    String getIdentifier();

    /** @return the type id: {@link #TYPE_GROUP}, {@link #TYPE_SCROLL} or {@link #TYPE_BUTTON} */
    int typeId();

    /** @return the view name used in view paths */
    String getPluginViewName();
}
