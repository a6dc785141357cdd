/*
 * Tests a root view and extracts a root object from one that matches.
 */
package com.soltefen.mobile.hooks;

import android.view.View;

public interface ViewMatcher {
    boolean matches(View v);
    Object extractRoot(View v);
}
