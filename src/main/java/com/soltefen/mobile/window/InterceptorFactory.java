package com.soltefen.mobile.window;

import android.content.Context;

import com.soltefen.mobile.hooks.ViewInfo;

/**
 * Creates the touch detector of each hooked window or popup; all report to one listener.
 */
public class InterceptorFactory {

    public final TouchEventDetector.TouchEventListener listener;

    public InterceptorFactory(TouchEventDetector.TouchEventListener listener) {
        this.listener = listener;
    }

    public TouchEventDetector createTouchHandler(Context context, ViewInfo viewInfo) {
        return new TouchEventDetector(context, viewInfo, listener);
    }
}
