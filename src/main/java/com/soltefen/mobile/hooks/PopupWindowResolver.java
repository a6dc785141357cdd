/*
 * Matches views of the given class or its subclasses and reads a PopupWindow from a reflected
 * field of the view. Only IllegalAccessException is caught and turned into null; a field value
 * that is not a PopupWindow throws ClassCastException to the caller.
 */
package com.soltefen.mobile.hooks;

import android.view.View;
import android.widget.PopupWindow;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.lang.reflect.Field;

public class PopupWindowResolver  implements ViewMatcher {

    public static final Logger logger = LogFactory.getLogger(PopupWindowResolver.class);

    public final Class<?> viewClass;
    public final Field popupField;

    public PopupWindowResolver(Class<?> viewClass, Field popupField) {
        this.viewClass = viewClass;
        this.popupField = popupField;
    }

    @Override
    public boolean matches(View view) {
        return viewClass.isAssignableFrom(view.getClass());
    }

    @Override
    public PopupWindow extractRoot(View view) {
        try {
            return (PopupWindow) popupField.get(view);
        } catch (IllegalAccessException e) {
            logger.log('e', "Exception when trying to obtain Popup Window from object {}", view, e);
        }
        return null;
    }
}
