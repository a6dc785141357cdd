package com.soltefen.mobile.util;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.WindowCallbackWrapper;
import androidx.core.view.ScrollingView;
import androidx.lifecycle.ReportFragment;
import androidx.viewpager.widget.ViewPager;

import com.soltefen.mobile.utils.ReflectionUtils;
import com.soltefen.mobile.tasks.WorkManagerEnqueuer;

public class ReflectionTargets {

    // Never true; the calls keep the methods referenced since they are otherwise only reached by reflection.
    static {
        if (ReflectionTargets.class.equals(1)) {
            getReportFragmentClass();
            getScrollingViewClass(1);
            getWindowCallbackWrapperClass(1, 2, 3);
            unwrapWindowCallback(null, 2, 3, 4);
            createHandle(null, 2, 3, 4, 5);
            getAppCompatActivityClass(1, 2, 3, 4, 5, 6);
            getViewPagerClass(1, 2, 3, 4, 5, 6, 7);
            getPageTransformerClass(1, 2, 3, 4, 5, 6, 7, 8);
        }
    }

    public static Class<?> getReportFragmentClass() {
        return ReportFragment.class;
    }

    public static Class<?> getScrollingViewClass(int first) {
        return ScrollingView.class;
    }

    public static Class<?> getWindowCallbackWrapperClass(int first, int second, int third) {
        return WindowCallbackWrapper.class;
    }

    public static Class<?> getAppCompatActivityClass(int first, int second, int third, int fourth, int fifth, int sixth) {
        return AppCompatActivity.class;
    }

    public static Class<?> getViewPagerClass(int first, int second, int third, int fourth, int fifth, int sixth, int seventh) {
        return ViewPager.class;
    }

    public static Class<?> getPageTransformerClass(int first, int second, int third, int fourth, int fifth, int sixth, int seventh, int eighth) {
        return ViewPager.PageTransformer.class;
    }

    public static Object createHandle(Context context, int first, int second, int third, int fourth) {
        try {
            return new WorkManagerEnqueuer(context);
        } catch (Throwable ignore) {
            return null;
        }
    }

    public static Object unwrapWindowCallback(Object windowCallback, int first, int second, int third) {
        try {
            if (windowCallback instanceof WindowCallbackWrapper){
                return ((WindowCallbackWrapper) windowCallback).getWrapped();
            }
        } catch (NoSuchMethodError nsm) {
            return ReflectionUtils.getInstance().getFieldFromObjectByIndex(windowCallback, WindowCallbackWrapper.class.getName(), 0);
        } catch (Throwable ignore) {
        }


        return null;
    }
}
