/*
 * Walks a view tree and collects the on-screen rectangles of clickable views, plus views nested
 * under a date or time picker, as ClickableView entries. Each visible view first removes earlier
 * matches that its own rectangle fully encloses when it is fully opaque. It is then skipped if
 * flagged to omit analytics, and otherwise added if it qualifies and overlaps the screen. Matches
 * and picker state live on the instance across visit calls, so one instance serves one traversal.
 */
package com.soltefen.mobile.masking;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.soltefen.mobile.VisibilityFlags;
import com.soltefen.mobile.agent.SensitiveScreenRules;
import com.soltefen.mobile.agent.ViewVisibilityTracker;
import com.soltefen.mobile.agent.ViewMasker;
import com.soltefen.mobile.events.ClickableView;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.viewtree.ViewTraversal.TraversalOptions;
import com.soltefen.mobile.viewtree.ViewTraversal.TraversalResult;
import com.soltefen.mobile.viewtree.ViewTraversal.ViewNodeAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Visitor that collects the clickable views visible on screen
 */
public class ViewCollector extends ViewNodeAdapter {

    public final ViewVisibilityTracker flagResolver;
    public final TraversalOptions settings;
    public final Rect screenBounds;

    public final SensitiveScreenRules rules;
    public final SelectorBuilderSettings context;

    public ViewCollector(ViewVisibilityTracker flagResolver, DisplayMetrics dm, SelectorBuilderSettings context, SensitiveScreenRules rules) {
        // The screen rectangle starts at the origin and spans the display's pixel width and
        // height.
        screenBounds = new Rect(0, 0, dm.widthPixels, dm.heightPixels);
        this.flagResolver = flagResolver;
        this.context = context;
        this.rules = rules;
        settings = TraversalOptions.TraversalOptionsBuilder.create()
                .enableAll()
                .build();
    }

    public Collection<ClickableView> matches = new ArrayList<ClickableView>();
    public boolean inPicker = false;
    public static final String DEFAULT_SELECTOR = "selectorNotSet";
    public String pickerSelector = DEFAULT_SELECTOR;

    @Override
    public TraversalResult visit(String selector, String viewHashId, View view) {
        // A view that is not VISIBLE returns IgnoreChildren, so its whole subtree is skipped.
        if (view.getVisibility() == View.VISIBLE) {
                Rect visibleRect = ViewUtils.getVisibleBounds(view);
                // This runs before the omit check and before this view is added, so even omitted
                // views can clear the matches they cover, and a view never removes itself.
                removeOutside(view, visibleRect);

            Pair<WeakReference<View>, VisibilityFlags> flags = flagResolver.findVisibility(view, rules, selector);
            if (ViewMasker.hasVisibilityFlags(flags) && flags.second.isOmitAnalytics()) {
                // Returns Continue rather than IgnoreChildren, so the children of an omitted view
                // are still visited.
                return TraversalResult.Continue;
            }
            // Collect clickable views, and every view nested under a picker, that lie on screen
            if ((inPicker && selector.contains(pickerSelector)) || ViewUtils.isClickable(view)) {
                // Rect.intersect clips visibleRect to the screen in place and returns false when
                // there is no overlap. For example, on a screen 1080 pixels wide, a view with
                // bounds (-50,100,200,300) is stored as (0,100,200,300).
                if (visibleRect.intersect(screenBounds)) {
                    ClickableView clickableView = new ClickableView(selector, viewHashId, visibleRect);
                    matches.add(clickableView);
                }
            }

            // Remember the picker's selector so its descendants are collected as well
            if (isPicker(view)) {
                // The flag is never reset, and a later picker overwrites pickerSelector, so only
                // descendants of the last picker seen keep matching.
                inPicker = true;
                pickerSelector = selector;
            }

            return TraversalResult.Continue;
        } else {
            return TraversalResult.IgnoreChildren;
        }
    }

    @Override
    public SelectorBuilderSettings getAttributeConfig() {
        return context;
    }

    // Drops collected clickable views that are covered by this fully opaque view
    public final void removeOutside(View view, Rect visibleRect) {
        // Only an alpha of exactly 1.0 counts as opaque.
        if (view.getAlpha() == 1.0 && !matches.isEmpty()) {
                Collection<ClickableView> toRemove = new ArrayList<ClickableView>();
                for (ClickableView clicable : matches) {
                    // Rect.contains requires full enclosure, so matches that only partly overlap
                    // this view are kept.
                    if (visibleRect.contains(clicable.getRect())) {
                        toRemove.add(clicable);
                    }
                }
                matches.removeAll(toRemove);
        }
    }

    @Override
    public TraversalOptions getOptions() {
        return settings;
    }

    public Collection<ClickableView> getMatches() {
        return matches;
    }

    public final boolean isPicker(View view) {
        return view instanceof  DatePicker || view instanceof TimePicker;
    }
}
