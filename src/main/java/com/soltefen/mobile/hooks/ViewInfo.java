/*
 * Pairs a decor root view with a type name.
 */
package com.soltefen.mobile.hooks;

import android.view.View;

public interface ViewInfo {
    View getDecorRootView();
    String getTypeName();
}
