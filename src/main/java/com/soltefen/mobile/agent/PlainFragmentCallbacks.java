/*
 * Forwards framework (android.app) fragment lifecycle callbacks to a LifecycleListenerRegistry,
 * mirroring the AndroidX variant. It also skips any fragment that is an instance of ignoredClass.
 * Created and started events pass the display name, while resumed and paused events pass an
 * EventInfo from describeFragment. The system-component flag is a fixed "android." name-prefix
 * test rather than a package lookup. ignoredClass is given directly, or the boolean constructor
 * resolves it reflectively.
 */
package com.soltefen.mobile.agent;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;

import com.soltefen.mobile.GlassboxComposeScreen;
import com.soltefen.mobile.GlassboxFullscreenFlutterView;
import com.soltefen.mobile.event.EventInfo;
import com.soltefen.mobile.util.DisplayNames;
import com.soltefen.mobile.util.ReflectionTargets;
import com.soltefen.mobile.utils.ReflectionUtils;

public class PlainFragmentCallbacks extends FragmentManager.FragmentLifecycleCallbacks {

    public final LifecycleListenerRegistry registry;
    /**
     * When null, no fragment is ignored.
     */
    public Class<?> ignoredClass;


    public PlainFragmentCallbacks(LifecycleListenerRegistry registry, Class<?> ignoredClazz) {
        this.registry = registry;
        this.ignoredClass = ignoredClazz;
    }

    public PlainFragmentCallbacks(LifecycleListenerRegistry registry, boolean shouldCheckNavigationFragment) {
        this.registry = registry;
        try {
            // With the flag set, the value returned by a reflective call on ReflectionTargets is
            // cast to Class. Any Throwable, including a failed cast, leaves ignoredClass null, so
            // that nothing is filtered.
            ignoredClass =
                    shouldCheckNavigationFragment ? (Class<?>) ReflectionUtils
                            .invokeStaticMethodFromDeclaredClassByNumberOfParams(ReflectionTargets.class)
                            : null;
        } catch (Throwable t) {
            ignoredClass = null;
        }
    }

    public static EventInfo describeFragment(Fragment fragment) {
        if (fragment == null) return null;

        Activity activity = fragment.getActivity() != null ? fragment.getActivity() : null;

        Class<? extends Activity> activityClazz = activity != null ? activity.getClass() : null;

        View fragmentView = fragment.getView();
        View windowView = (fragment.getActivity() != null && fragment.getActivity().getWindow() != null) ? fragment.getActivity().getWindow().getDecorView() : null;

        // Stays -1 unless a Flutter-view fragment reports a positive id; composeView below follows
        // the same rule.
        int flutterView = -1;

        if (fragment instanceof GlassboxFullscreenFlutterView) {
            GlassboxFullscreenFlutterView flutterFragment = (GlassboxFullscreenFlutterView) fragment;
            if (flutterFragment.flutterViewId() > 0) {
                flutterView = flutterFragment.flutterViewId();
            }
        }

        int composeView = -1;

        if (fragment instanceof GlassboxComposeScreen) {
            GlassboxComposeScreen composeFragment = (GlassboxComposeScreen) fragment;
            if (composeFragment.composeViewId() > 0) {
                composeView = composeFragment.composeViewId();
            }
        }

        EventInfo info = new EventInfo(activityClazz,
                DisplayNames.getDisplayName(fragment),
                DisplayNames.getDisplayName((Object) activity),
                windowView,
                fragmentView);
        info.putProperty("flutterViewId", flutterView);
        info.putProperty("composeViewId", composeView);

        String fragmentClazzName = fragment.getClass().getName();
        // For example, android.app.DialogFragment gives true, while com.example.HomeFragment gives
        // false.
        info.putProperty("isSystemComponent", fragmentClazzName.startsWith("android."));

        return info;
    }

    public final boolean isIgnored(Fragment fragment) {
        try {
            // Reading the field once into a local keeps the null check and the isInstance call on
            // the same value, even if the field is reassigned meanwhile.
            Class<?> ignoredClass = this.ignoredClass;
            if (ignoredClass != null) return ignoredClass.isInstance(fragment);
        } catch (Throwable ignore) {
        }
        return false;
    }

    @Override
    public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
        // Each callback applies the same null and ignore test before touching the registry, so
        // ignored fragments produce no events at all.
        if (f == null || isIgnored(f)) return;
        registry.notifyCreated(DisplayNames.getDisplayName(f));
    }

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment f) {
        if (f == null || isIgnored(f)) return;
        EventInfo info = describeFragment(f);
        if (info != null) {
            registry.notifyResumed(info);
        }
    }

    @Override
    public void onFragmentStarted(FragmentManager fm, Fragment f) {
        if (f == null || isIgnored(f)) return;
        registry.notifyStarted(DisplayNames.getDisplayName(f));
    }

    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment f) {
        if (f == null || isIgnored(f)) return;
        EventInfo info = describeFragment(f);
        if (info != null) {
            registry.notifyPaused(DisplayNames.getDisplayName(f), info);
        }
    }

    /**
     * String representation for this object
     */
    @Override
    public String toString() {
        return "Glassbox Plain Fragment Lifecycle Callbacks";
    }
}
