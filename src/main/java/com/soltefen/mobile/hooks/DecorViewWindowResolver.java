/*
 * Matches views whose class is the given class or a subclass of it, and reads the owning Window
 * out of a reflected field of such a view. Any failure to read or cast the field is logged and
 * yields null rather than an exception.
 */
package com.soltefen.mobile.hooks;

import android.view.View;
import android.view.Window;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.lang.reflect.Field;

public class DecorViewWindowResolver implements ViewMatcher {

    public static final Logger logger = LogFactory.getLogger(DecorViewWindowResolver.class);

    public final Class<?> viewClass;
    public final Field windowField;

    public DecorViewWindowResolver(Class<?> viewClass, Field windowField) {
        this.viewClass = viewClass;
        this.windowField = windowField;
    }

    @Override
    public boolean matches(View view) {
        // view must be non-null, since getClass on null throws NullPointerException.
        return viewClass.isAssignableFrom(view.getClass());
    }

    @Override
    public Window extractRoot(View view) {
        try {
            // The field must be accessible. A value that is not a Window lands in the
            // ClassCastException branch, and a view that is not of the field's declaring class
            // falls to the general Exception branch.
            return (Window) windowField.get(view);
        } catch (IllegalAccessException e) {
            logger.log('e', "Illegal access exception when trying to obtain outer window class from it's internal class member DecorView");
        } catch (ClassCastException e) {
            logger.log('e', "ClassCastException when trying to cast outer window class obtain view DecorView this$0 field to Window");
        } catch (Exception e) {
            logger.log('e', "General exception when trying to obtain outer window class from DecorView", e);
        }
        logger.log('w', "Failed to obtain window from decorView");
        return null;
    }
}
