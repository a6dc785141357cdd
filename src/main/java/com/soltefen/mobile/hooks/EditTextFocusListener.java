/*
 * Global focus listener that, when focus moves onto an EditText and adaptOnFocus is set, asks the
 * ViewAdapterRegistry to adapt that view; focus moving to any other view, or to null, is ignored.
 */
package com.soltefen.mobile.hooks;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.soltefen.mobile.adapters.ViewAdapterRegistry;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

public class EditTextFocusListener implements ViewTreeObserver.OnGlobalFocusChangeListener {

    public static final Logger logger = LogFactory.getLogger(EditTextFocusListener.class);
    public final ViewAdapterRegistry adapter;
    public final boolean adaptOnFocus;

    public EditTextFocusListener(ViewAdapterRegistry adapter, boolean adaptOnFocus) {
        this.adapter = adapter;
        this.adaptOnFocus = adaptOnFocus;
    }

    @Override
    public void onGlobalFocusChanged(View before, View after) {
        if (after instanceof EditText) {
            logger.log('d', "The touch action was preformed on an EditText View!");
            // adaptOnFocus is tested first, so the registry is never called when it is false; the
            // registry's result only decides whether a debug line is logged.
            if (adaptOnFocus && adapter.adaptView(after)) {
                logger.log('d', "successfully adapted edit text");
            }
        }
    }
}
