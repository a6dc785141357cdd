/*
 * Contract for a hookable screen element that extends ViewInfo with its activity, state flags,
 * focused and content views, host object, bounds and on-screen visibility. It also declares
 * methods that dispatch an EventInfo into a CanvasSession, either for the whole target or with an
 * OutcomeCallback<View> argument.
 */
package com.soltefen.mobile.hooks;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.masking.MaskingCanvasManager.CanvasSession;
import com.soltefen.mobile.util.OutcomeCallback;
import com.soltefen.mobile.viewelement.ConfigManager.ScreenType;

public interface HookTarget extends ViewInfo {
    Activity getActivity();

    boolean isAttached();

    boolean isDialog();

    boolean isEnabled();

    boolean isHooked();

    View getFocusedView();

    View getContentView();

    Object getHost();

    void dispatchEvent(CanvasSession canvas, EventInfo event);

    void dispatchEventForView(CanvasSession canvas, EventInfo event, OutcomeCallback<View> predicate);

    ScreenType getHookState();

    boolean matches(HookTarget that);
    Rect getBounds();
    boolean isVisibleOnScreen();
}
