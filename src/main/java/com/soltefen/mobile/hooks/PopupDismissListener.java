/*
 * Wraps a popup's dismiss listener so the handler's onSecondEvent learns of each dismissal before
 * any existing delegate runs. The popup is held only weakly, so a popup that has been collected
 * reaches the handler as null.
 */
package com.soltefen.mobile.hooks;

import android.widget.PopupWindow;

import com.soltefen.mobile.agent.LifecycleListeners;

import java.lang.ref.WeakReference;

public class PopupDismissListener implements PopupWindow.OnDismissListener {

    public final PopupWindow.OnDismissListener delegate;
    public final LifecycleListeners.ObjectEventListener handler;
    public final WeakReference<PopupWindow> window;
    public PopupDismissListener(PopupWindow window, PopupWindow.OnDismissListener delegate, LifecycleListeners.ObjectEventListener handler) {
        this.delegate = delegate;
        this.handler = handler;
        this.window = new WeakReference<>(window);
    }

    @Override
    public void onDismiss() {
        handler.onSecondEvent(window.get());
        // A null delegate is skipped, so popups with no listener of their own can be wrapped too.
        if (delegate != null) {
            delegate.onDismiss();
        }
    }

}
