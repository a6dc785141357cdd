/*
 * Matches a view whose simple class name is PopupDecorView, checked via WindowHookManager, and
 * returns that same view as its root, or null for any other view.
 */
package com.soltefen.mobile.hooks;

import android.view.View;

public class PopupDecorViewResolver implements ViewMatcher {

    @Override
    public boolean matches(View view) {
        return WindowHookManager.isPopupDecorView(view);
    }

    @Override
    public Object extractRoot(View view) {
        return WindowHookManager.isPopupDecorView(view) ? view : null;
    }
}
