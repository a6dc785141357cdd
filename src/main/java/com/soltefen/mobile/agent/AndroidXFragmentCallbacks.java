/*
 * Forwards AndroidX fragment lifecycle callbacks to a LifecycleListenerRegistry. Created and
 * started events pass only the fragment's display name, while resumed and paused events first
 * build an EventInfo through describeFragment. describeFragment collects the host activity class
 * and display name, the decor and fragment views, Flutter and Compose view ids and a
 * system-component flag. The flag comes from isSystemFragment, which compares class names against
 * packageRoot; packageRoot is set once by the static initializer from the Fragment library's own
 * package.
 */
package com.soltefen.mobile.agent;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.soltefen.mobile.GlassboxComposeScreen;
import com.soltefen.mobile.GlassboxFullscreenFlutterView;
import com.soltefen.mobile.event.EventInfo;
import com.soltefen.mobile.util.DisplayNames;

public class AndroidXFragmentCallbacks extends FragmentManager.FragmentLifecycleCallbacks {

    /**
     * Stays null when the Fragment class has no Package object, and then isSystemFragment returns
     * false for every class.
     */
    public static String packageRoot;

    public final LifecycleListenerRegistry registry;

    static {
        Package pakage = Fragment.class.getPackage();
        // First segment of the Fragment library's package name
        if (pakage != null) {
            // The split uses an escaped, literal dot, so "androidx.fragment.app" becomes
            // ["androidx", "fragment", "app"] and packageRoot becomes "androidx".
            String[] parts = pakage.getName().split("\\.");
            if (parts.length > 0) {
                packageRoot = parts[0];
            }
        }
    }

    public AndroidXFragmentCallbacks(LifecycleListenerRegistry registry) {
        this.registry = registry;
    }

    public static EventInfo describeFragment(Fragment fragment) {
        if (fragment == null) return null;

        FragmentActivity activity = fragment.getActivity() != null ? fragment.getActivity() : null;

        Class<? extends FragmentActivity> activityClazz = activity != null ? activity.getClass() : null;

        View fragmentView = fragment.getView();
        // The decor view is read only when both the activity and its window exist. For a detached
        // fragment, the activity class, the window view and the activity passed to DisplayNames
        // are all null.
        View windowView = (fragment.getActivity() != null && fragment.getActivity().getWindow() != null) ? fragment.getActivity().getWindow().getDecorView() : null;

        // Stays -1 unless the fragment implements the Flutter-view interface and reports a
        // positive id; an id of 0 also leaves -1.
        int flutterView = -1;

        if (fragment instanceof GlassboxFullscreenFlutterView) {
            GlassboxFullscreenFlutterView flutterFragment = (GlassboxFullscreenFlutterView) fragment;
            if (flutterFragment.flutterViewId() > 0) {
                flutterView = flutterFragment.flutterViewId();
            }
        }

        // Follows the same rule as flutterView: -1 unless a Compose-screen fragment reports an id
        // above zero.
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

        info.putProperty("isSystemComponent", isSystemFragment(fragment.getClass()));

        return info;
    }

    public static boolean isSystemFragment(Class<? extends Fragment> fragmentClazz) {
        String name = fragmentClazz.getName();
        if (packageRoot != null) {
            // For example, androidx.navigation.fragment.NavHostFragment starts with "androidx" and
            // counts as a system fragment, while com.example.HomeFragment does not.
            return name.startsWith(packageRoot);
        }
        return false; // assume not
    }

    @Override
    public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
        if (f == null) return;
        registry.notifyCreated(DisplayNames.getDisplayName(f));
    }

    @Override
    public void onFragmentStarted(FragmentManager fm, Fragment f) {
        if (f == null) return;
        registry.notifyStarted(DisplayNames.getDisplayName(f));
    }

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment f) {
        if (f != null) {
            // describeFragment returns null only for a null fragment, so the outer check already
            // rules that case out.
            EventInfo info = describeFragment(f);
            if (info != null) {
                registry.notifyResumed(info);
            }
        }
    }

    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment f) {
        if (f != null) {
            EventInfo info = describeFragment(f);
            if (info != null) {
                registry.notifyPaused(DisplayNames.getDisplayName(f), info);
            }
        }
    }

    /** String representation for this object */
    @Override
    public String toString() {
        return "Glassbox androidX Fragment Lifecycle Callbacks";
    }


}
