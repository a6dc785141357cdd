/*
 * Reads two private members of a ViewPager-type class, located by ReflectionFactory when this
 * class loads: its scroll-state int and its page transformer. The constructor looks both fields up
 * by name and, for the transformer, falls back to a scan by field type; any failure leaves the
 * reflector marked unavailable. isSupported gates its use, and isIdle combines both reads into one
 * answer.
 */
package com.soltefen.mobile.viewtree;

import android.view.View;
import android.view.ViewGroup;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.util.ReflectionFactory;

import java.lang.reflect.Field;

/**
 * Reads a ViewPager's scroll state and page transformer via reflection.
 */
public class ViewPagerReflector {

    /**
     * getScrollState returns this whenever the field is missing or cannot be read; isIdle treats
     * it as not idle.
     */
    public static final int UNKNOWN_SCROLL_STATE = -1;
    public static final int IDLE_SCROLL_STATE = 0;

    public static final String SCROLL_STATE_FIELD = "mScrollState";
    public static final String PAGE_TRANSFORMER_FIELD = "mPageTransformer";

    public static final Logger logger = LogFactory.getLogger(ViewPagerReflector.class);

    /**
     * Either may be null: a null viewPagerClass keeps the reflector unavailable and skips all
     * field lookups, and a null pageTransformerClass skips the type scan.
     */
    public static final Class<?> viewPagerClass = ReflectionFactory.findViewPagerClass();
    public static final Class<?> pageTransformerClass = ReflectionFactory.findViewPagerFallbackClass();

    public Field scrollStateField = null;
    public Field pageTransformerField = null;
    /**
     * Sentinel returned when the transformer cannot be read, kept distinct from a real null so
     * that isIdle can tell the two cases apart.
     */
    public Object noopTransformer = new Object();
    public boolean available = false;

    /**
     * Any Throwable thrown by the reflective lookups is caught and leaves available false; a
     * missing scroll-state field alone does not.
     */
    public ViewPagerReflector() {
        try {
            available = viewPagerClass != null;
            if (available) {
                scrollStateField = findField(SCROLL_STATE_FIELD);
                if (scrollStateField != null) {
                    scrollStateField.setAccessible(true);
                }
                pageTransformerField = findField(PAGE_TRANSFORMER_FIELD);
                if (pageTransformerField != null) {
                    pageTransformerField.setAccessible(true);
                }

                // Scans only when the lookup by name found nothing, and marks the reflector
                // unavailable if no declared field has the transformer type either.
                findPageTransformerField();
            }
        } catch (Throwable e) {
            available = false;
            logger.log('e', "Error trying Initialize Reflection ViewPager class", e);
        }
    }

    public Object getPageTransformer(View viewPager) {
        if (pageTransformerField != null) {
            try {
                return pageTransformerField.get(viewPager);
            } catch (IllegalAccessException error) {
                logger.log('e', "IllegalAccessException getting ViewPager PageTransformer", error);
            } catch (IllegalArgumentException error) {
                logger.log('e', "IllegalArgumentException getting ViewPager PageTransformer", error);
            }
        }
        logger.log('e', "No ViewPager to fetch PageTransformer, returning Noop");
        return noopTransformer;
    }

    /**
     * Returns null instead of throwing; getDeclaredField searches only fields declared on
     * viewPagerClass itself, not inherited ones.
     */
    public final Field findField(String name) {
        try {
            return viewPagerClass.getDeclaredField(name);
        } catch (NoSuchFieldException error) {
            logger.log('e', "Exception field: %s not found", name, error);
            return null;
        }
    }

    public final void findPageTransformerField() {
        if (pageTransformerClass == null || pageTransformerField != null) {
            return;
        }
        // The first declared field whose type equals pageTransformerClass exactly is taken; a
        // field of a subtype does not match.
        for (Field field : viewPagerClass.getDeclaredFields()) {
            if (field.getType().equals(pageTransformerClass)) {
                pageTransformerField = field;
                break;
            }
        }

        if (pageTransformerField == null) {
            available = false;
        } else {
            pageTransformerField.setAccessible(true);
        }
    }

    public Integer getScrollState(View viewPager) {
        if (scrollStateField != null) {
            try {
                return scrollStateField.getInt(viewPager);
            } catch (IllegalAccessException error) {
                logger.log('e', "IllegalAccessException getting ViewPager scroll state", error);
                return UNKNOWN_SCROLL_STATE;
            } catch (IllegalArgumentException error) {
                logger.log('e', "IllegalArgumentException getting ViewPager scroll state", error);
                return UNKNOWN_SCROLL_STATE;
            }
        }
        logger.log('e', "No ViewPager scrollState available retuning unknown state");
        return UNKNOWN_SCROLL_STATE;
    }

    public Field getPageTransformerField() {
        return pageTransformerField;
    }

    public Field getScrollStateField() {
        return scrollStateField;
    }

    /**
     * A null transformer counts as idle and an unreadable one as not idle; otherwise the view is
     * idle only when the scroll state is 0, so an unknown state of -1 is not idle.
     */
    public boolean isIdle(View vp) {
        Object pageTransformer = getPageTransformer(vp);
        if (pageTransformer == null) {
            return true;
        }
        if (pageTransformer == noopTransformer) {
            return false;
        }
        return getScrollState(vp) == IDLE_SCROLL_STATE;
    }

    /**
     * The ViewGroup check and isInstance both guard the reflective reads, which expect an instance
     * of viewPagerClass.
     */
    public boolean isSupported(View view) {
        return available && view instanceof ViewGroup && viewPagerClass.isInstance(view);
    }
}
