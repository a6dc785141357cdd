/*
 * Contract for storing per-view VisibilityFlags keyed by screen state: lookup by screen, view
 * lookup, flag updates and removal by view id. findVisibility returns the view weakly referenced
 * together with its flags.
 */
package com.soltefen.mobile.agent;

import android.util.Pair;
import android.view.View;

import com.soltefen.mobile.VisibilityFlags;
import com.soltefen.mobile.screen.ScreenTracker.ScreenNamesState;

import java.lang.ref.WeakReference;

public interface ViewVisibilityTracker {

    int indexOfView(ScreenNamesState currentScreen);

    SensitiveScreenRules getViewEntry(ScreenNamesState currentScreen);

    Pair< WeakReference<View>, VisibilityFlags> findVisibility(View view, SensitiveScreenRules entry, String precedingScreen);

    void setVisibilityFlags(View view, VisibilityFlags flag);

    void removeView(String viewId);

    boolean isEnabled();

    void updateVisibility(View view, VisibilityFlags updatedFlags);

    boolean containsView(ScreenNamesState screenNamesState);
}
