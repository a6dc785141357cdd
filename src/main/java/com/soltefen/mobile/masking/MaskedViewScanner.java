/*
 * Decides which views of an Android view tree must be masked or encrypted and returns them as
 * ViewTextInfo regions. Each public scan builds a visitor, hands it to viewTraverser.traverse,
 * reads the visitor's region set and then calls release on it. ViewMaskingVisitor only resolves
 * flags. ViewportMaskingVisitor also keeps a per-page map of sensitive views keyed by hashCode and
 * weakly referenced: it preloads the ones still visible, updates the map as it visits, and in
 * strict mode drops regions covered by a large opaque view. In both visitors a view without its
 * own decision takes the flags recorded for its parent earlier in the same traversal.
 */
package com.soltefen.mobile.masking;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltefen.mobile.session.AppContextHolder;
import com.soltefen.mobile.VisibilityFlags;
import com.soltefen.mobile.VisibilityFlagsFactory;
import com.soltefen.mobile.agent.MaskViewProperty;
import com.soltefen.mobile.agent.SensitiveScreenRules;
import com.soltefen.mobile.agent.ViewVisibilityTracker;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.model.factory.DeviceFactory;
import com.soltefen.mobile.screen.ScreenTracker;
import com.soltefen.mobile.session.StringBuilders;
import com.soltefen.mobile.session.ValueSink;
import com.soltefen.mobile.util.CollectionUtils;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.view.hybrid.SensitiveViewWrapper;
import com.soltefen.mobile.viewtree.ViewTraversal;
import com.soltefen.mobile.viewtree.ViewTraversal.TraversalResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MaskedViewScanner {

    public static final String FORMAT_VIEW = "view=%s";
    public static final Logger logger = LogFactory.getLogger(MaskedViewScanner.class);
    /**
     * Static and shared by every scanner and visitor. It stays -1 until a constructor finds
     * display metrics, and each later constructor overwrites it. Overlap reporting is skipped
     * while it is -1.
     */
    public static int screenArea = -1;
    public final ViewTraversal<View> viewTraverser;
    public final ViewVisibilityTracker maskingRules;
    /**
     * The map is supplied by the caller and changed in place. It maps a page hash to a map from
     * view hashCode to that view, weakly held, and its flags, so regions found on one scan of a
     * page can be reused on the next.
     */
    public final Map<Integer, Map<Integer, Pair<WeakReference<View>, VisibilityFlags>>> viewFlagsByPage;
    public final ValueSink reporter;

    public MaskedViewScanner(ViewTraversal<View> viewTraverser, ViewVisibilityTracker tracker, Map<Integer, Map<Integer, Pair<WeakReference<View>, VisibilityFlags>>> flagsPerPage, ValueSink reporter) {
        this.viewTraverser = viewTraverser;
        this.maskingRules = tracker;
        viewFlagsByPage = flagsPerPage;
        this.reporter = reporter;
        DisplayMetrics dm = DeviceFactory.getDisplayMetrics(AppContextHolder.getContext());
        // With no display metrics, screenArea keeps whatever value it already had, which may be
        // -1.
        if (dm != null) {
            screenArea = dm.widthPixels * dm.heightPixels;
        }
    }

    public static Logger getLogger() {
        return logger;
    }

    public static int getScreenArea() {
        return screenArea;
    }

    /**
     * Returns the visitor's own synchronized set and not a copy. release only clears the visitor's
     * flag map, so the returned regions stay filled.
     */
    public final Collection<ViewTextInfo> scanViewTree(View root, boolean encryptMode, SensitiveScreenRules viewSettings) {
        ViewMaskingVisitor vmv = new ViewMaskingVisitor(maskingRules, viewSettings, encryptMode);
        viewTraverser.traverse(root, vmv);
        Set<ViewTextInfo> regions = vmv.getRegions();
        // release nulls flagsByView, so the visitor cannot run another traversal after this call.
        vmv.release();
        return regions;
    }

    // Will traverse through each page's view tree
    // Iterate through each view, check if it's sensitive or not
    // If it's sensitive, check if it would overlap with another sensitive view
    public Collection<ViewTextInfo> collectRegions(SensitiveScreenRules viewSettings, View root, boolean encryptMode) {
        // This scan will only bring us the visible parts of the current view tree
        ViewportMaskingVisitor vmv = new ViewportMaskingVisitor(maskingRules, viewSettings, new HashMap<>(), encryptMode, reporter);
        viewTraverser.traverse(root, vmv);
        // The throwaway empty map means nothing is preloaded and the map entries written during
        // the visit are discarded. Only regions whose flags ask for encryption are returned,
        // copied into a new set.
        Set<ViewTextInfo> resultRegions = new HashSet<>(ViewportMaskingVisitor.encryptedRegionsOf(vmv));
        vmv.release();
        return resultRegions;
    }

    public Collection<ViewTextInfo> collectRegionsForPage(SensitiveScreenRules viewSettings, View root, boolean encryptMode, int pageHash) {
        // This scan will only bring us the visible parts of the current view tree
        if (!viewFlagsByPage.containsKey(pageHash)) {
            viewFlagsByPage.put(pageHash, new HashMap<Integer, Pair<WeakReference<View>, VisibilityFlags>>());
        }
        // Using the page's own map makes the constructor preload regions of still-visible views
        // from earlier scans, and makes visit add or remove entries for this page.
        ViewportMaskingVisitor vmv = new ViewportMaskingVisitor(maskingRules, viewSettings, viewFlagsByPage.get(pageHash), encryptMode, reporter);
        viewTraverser.traverse(root, vmv);
        // Returns every sensitive region, encrypted or not, including the preloaded ones that this
        // traversal did not remove.
        Set<ViewTextInfo> resultRegions = ViewportMaskingVisitor.regionsOf(vmv);
        vmv.release();
        return resultRegions;
    }

    /**
     * Looks up the rules for the given screen state in maskingRules, then runs the cached page
     * scan.
     */
    public Collection<ViewTextInfo> collectRegionsForSelector(ScreenTracker.ScreenNamesState stateId, View root, boolean encryptMode, int pageHash) {
        return collectRegionsForPage(maskingRules.getViewEntry(stateId), root, encryptMode, pageHash);
    }

    /**
     * Builds a screen state holding only the name, with the other two fields null, to look up the
     * rules.
     */
    public Collection<ViewTextInfo> collectRegionsForName(String currentScreenName, View root, boolean encryptMode, int pageHash) {
        return collectRegionsForPage(maskingRules.getViewEntry(new ScreenTracker.ScreenNamesState(currentScreenName, null, null)), root, encryptMode, pageHash);
    }

    // Will traverse through each page's view tree
    // Iterate through each view, check if it's sensitive or not
    public Collection<ViewTextInfo> collectRegionsUncached(SensitiveScreenRules viewSettings, View root, boolean encryptMode) {
        // A null page map turns off both the preload and the map updates, so each call reflects
        // this traversal alone.
        Set<ViewTextInfo> resultRegions = new HashSet<>();

        // This scan will only bring us the visible parts of the current view tree
        ViewportMaskingVisitor vmv = new ViewportMaskingVisitor(maskingRules, viewSettings, null, encryptMode, reporter);
        viewTraverser.traverse(root, vmv);

        resultRegions.addAll(ViewportMaskingVisitor.regionsOf(vmv));
        vmv.release();

        return resultRegions;
    }

    public Collection<ViewTextInfo> scanVisibleRegions(SensitiveScreenRules viewSettings, View root, boolean encryptMode) {
        // Same result as scanViewTree; only the argument order differs.
        return scanViewTree(root, encryptMode, viewSettings);
    }

    /**
     * The simpler visitor. It records a region for views whose own or inherited flags are unmasked
     * or ask for encryption, and it never skips a visible view's children because of its flags.
     */
    public static class ViewMaskingVisitor extends ViewTraversal.ViewNodeAdapter {
        public final static VisibilityFlags defaultFlags = VisibilityFlagsFactory.builder(false).build();
        public final Set<ViewTextInfo> regions;
        public final ViewVisibilityTracker maskingRules;
        public final SensitiveScreenRules viewSettings;
        public final ViewTraversal.TraversalOptions config;
        public final boolean encryptMode;
        public final MaskViewProperty descriptor;
        /**
         * Holds flags per visited view so that children can inherit them. It is non-final because
         * release sets it to null.
         */
        public Map<View, VisibilityFlags> flagsByView;

        public ViewMaskingVisitor(ViewVisibilityTracker maskingRules, SensitiveScreenRules viewSettings, boolean encryptMode) {
            this.viewSettings = viewSettings;
            this.maskingRules = maskingRules;
            regions = Collections.synchronizedSet(new HashSet<>());
            flagsByView = new HashMap<>();
            this.encryptMode = encryptMode;
            descriptor = new MaskViewProperty();
            ViewTraversal.TraversalOptions.TraversalOptionsBuilder optionsBuilder = ViewTraversal.TraversalOptions.TraversalOptionsBuilder.create();

            // When the rules match on text or attributes, the traversal is told to use
            // primaryOnly.
            if (viewSettings.hasTextRules() || viewSettings.hasAttributeRules()) {
                optionsBuilder.primaryOnly();
            }
            this.config = optionsBuilder.build();
        }


        @Override
        public TraversalResult visit(String parentPath, String siblingPath, View view) {
            getLogger().log('d', FORMAT_VIEW, ViewUtils.toString(view));
            // A view that is gone, invisible or fully transparent is skipped together with its
            // whole subtree.
            if (view == null || view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) {
                return TraversalResult.IgnoreChildren;
            }
            VisibilityFlags viewVisibility;

            if (null != viewSettings) {
                try {
                    // The descriptor is one object reused for every view. The finally block below
                    // resets it so no field carries over to the next view, even when resolveFlags
                    // throws.
                    descriptor.setIndex(view.hashCode());
                    descriptor.setAccessibilityLabel(view.getContentDescription());
                    descriptor.setId(ViewUtils.getViewID(view));
                    descriptor.setSelector(parentPath);
                    descriptor.setClassName(view.getClass().getSimpleName());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        descriptor.setUrl(ViewUtils.charSeqToString(view.getTooltipText()));
                    }
                    if (view.getBackground() instanceof BitmapDrawable) {
                        descriptor.addTag("hasBackgroundBitmapDrawable");
                    }
                    if (view instanceof TextView) {
                        TextView text = (TextView) view;
                        descriptor.setTooltip(ViewUtils.charSeqToString(text.getHint()));
                        // An EditText's contents are never put in the descriptor, only its hint
                        // and input type.
                        if (!(view instanceof EditText)) {
                            descriptor.setHint(ViewUtils.charSeqToString(text.getText()));
                        }
                        descriptor.setContentDesc(ViewUtils.getInputTypeName(text.getInputType()));
                    }
                    viewVisibility = viewSettings.resolveFlags(descriptor, view.getClass());
                } finally {
                    descriptor.reset();
                }

                // If not explicitly marked to be unmasked
                if (!viewVisibility.isUnmasked()) {
                    // If not explicitly marked unmasked but asks to be encrypted
                    if (viewVisibility.shouldEncrypt()) {
                        // Since we specifically want to encrypt the current view
                        addRegion(view, viewVisibility);
                        // Recording the flags lets children that have no flags of their own
                        // inherit the encrypt decision from this view.
                        flagsByView.put(view, viewVisibility);
                        return TraversalResult.Continue;
                    }
                    // Get the parent
                    View parentView = ViewUtils.safeGetParent(view);
                    // By default give the current view the default visibility flags
                    viewVisibility = defaultFlags;
                    // A parent's flags are found only if the parent was recorded earlier in this
                    // traversal. Otherwise defaultFlags, built from builder(false), apply.
                    if (null != parentView) {
                        // Retrieve any flags assigned to the parent
                        VisibilityFlags ancestorFlags = flagsByView.get(parentView);
                        // If there are any flags for the parent then we use them for the
                        //  current view
                        if (null != ancestorFlags) {
                            viewVisibility = ancestorFlags;
                        }
                    }
                }


                // This check sees both the view's own unmasked flags and any flags inherited from
                // the parent, so it decides for either case.
                if (viewVisibility.isUnmasked() || viewVisibility.shouldEncrypt()) {
                    addRegion(view, viewVisibility);
                    flagsByView.put(view, viewVisibility);
                }
            }
            return TraversalResult.Continue;
        }

        public Set<ViewTextInfo> getRegions() {
            return regions;
        }

        public final void addRegion(View view, VisibilityFlags viewVisibility) {
            // Every region carries this visitor's encryptMode and the tracker's current enabled
            // state.
            regions.add(ViewTextInfo.fromView(view, viewVisibility, encryptMode, maskingRules.isEnabled()));
        }

        @Override
        public SelectorBuilderSettings getAttributeConfig() {
            return null;
        }

        @Override
        public ViewTraversal.TraversalOptions getOptions() {
            return config;
        }

        public void release() {
            flagsByView.clear();
            flagsByView = null;
        }
    }

    public static class ViewportMaskingVisitor extends ViewTraversal.ViewNodeAdapter {
        public final static VisibilityFlags defaultFlags = VisibilityFlagsFactory.builder(false).build();
        public final Set<ViewTextInfo> regions;
        public final Set<ViewTextInfo> encryptedRegions;
        public final ViewVisibilityTracker maskingRules;
        public final SensitiveScreenRules viewSettings;
        /**
         * Null when the scan is uncached. Entries map a view hashCode to the weakly held view and
         * its flags, so the map does not keep views alive.
         */
        public final Map<Integer, Pair<WeakReference<View>, VisibilityFlags>> pageFlags;
        public final ViewTraversal.TraversalOptions config;
        public final MaskViewProperty descriptor;
        public final boolean fullScan;
        public final boolean reportOverlaps;
        /**
         * Taken from viewSettings.getDensity(). It is the smallest view-to-screen area ratio a
         * view needs to count as a backdrop in isLargeEnough.
         */
        public final double minAreaRatio;
        public final ValueSink reporter;
        public Map<View, VisibilityFlags> flagsByView;

        public ViewportMaskingVisitor(ViewVisibilityTracker maskingRules, SensitiveScreenRules viewSettings, Map<Integer, Pair<WeakReference<View>, VisibilityFlags>> pageFlags, boolean fullScan, ValueSink reporter) {
            this.reporter = reporter;
            flagsByView = new HashMap<>();
            this.viewSettings = viewSettings;
            this.maskingRules = maskingRules;
            regions = Collections.synchronizedSet(new HashSet<>());
            encryptedRegions = Collections.synchronizedSet(new HashSet<>());
            this.pageFlags = pageFlags;
            this.fullScan = fullScan;
            descriptor = new MaskViewProperty();
            // Overlap reporting happens only when the rules are in strict mode.
            reportOverlaps = viewSettings.isStrictMode();
            minAreaRatio = viewSettings.getDensity();
            ViewTraversal.TraversalOptions.TraversalOptionsBuilder optionsBuilder = ViewTraversal.TraversalOptions.TraversalOptionsBuilder.create();
            if (viewSettings.hasTextRules() || viewSettings.hasAttributeRules()) {
                optionsBuilder.primaryOnly();
            }
            // pageFlags and maskingRules must be assigned before this call, because it reads both.
            // Cached regions from earlier scans enter regions before any view is visited.
            Collection<ViewTextInfo> regions = collectVisibleRegions(fullScan);
            if (!regions.isEmpty()) {
                this.regions.addAll(regions);
            }
            this.config = optionsBuilder.build();
        }

        /**
         * Raw-typed static accessors that return the visitor's live sets.
         */
        public static Collection encryptedRegionsOf(ViewportMaskingVisitor vmv) {
            return vmv.getEncryptedRegions();
        }

        public static Set regionsOf(ViewportMaskingVisitor vmv) {
            return vmv.getRegions();
        }

        public final Collection<ViewTextInfo> collectVisibleRegions(boolean fullScan) {
            // With no page map there is nothing to preload.
            if (pageFlags == null) {
                return new HashSet<>();
            }
            Iterator<Map.Entry<Integer, Pair<WeakReference<View>, VisibilityFlags>>> iterator = pageFlags.entrySet().iterator();
            Set<ViewTextInfo> visibleSet = new HashSet<>();
            while (iterator.hasNext()) {
                Map.Entry<Integer, Pair<WeakReference<View>, VisibilityFlags>> next = iterator.next();
                // The view may have been garbage collected. Its entry is then dropped, while
                // entries for live but currently hidden views stay for later scans.
                View view = next.getValue().first.get();
                if (null != view) {
                    if (ViewUtils.isViewVisible(view)) {
                        visibleSet.add(ViewTextInfo.fromView(view, next.getValue().second, fullScan, maskingRules.isEnabled()));
                    }
                } else {
                    iterator.remove();
                }
            }
            return visibleSet;
        }

        @Override
        public TraversalResult visit(String parentPath, String siblingPath, View view) {
            getLogger().log('d', FORMAT_VIEW, ViewUtils.toString(view));
            // A view that is gone, invisible or fully transparent is skipped together with its
            // whole subtree, so none of it is masked or recorded.
            if (view == null || view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) {
                return TraversalResult.IgnoreChildren;
            }
            // For a SensitiveViewWrapper, only its first child is reported and the whole subtree
            // is skipped without adding a region.
            if (view instanceof SensitiveViewWrapper) {
                View wrapped = ((SensitiveViewWrapper) view).getChildAt(0);
                reporter.write("SensitiveViewWrapper", StringBuilders.create("Ignored child in SensitiveViewDetector : ").append(ViewUtils.toStringOnProd(wrapped)).toString());
                return TraversalResult.IgnoreChildren;
            }
            // Runs before this view's own flags are resolved, so a large opaque view can remove
            // regions recorded earlier that it fully covers.
            if (shouldReportOverlap()) {
                reportOverlap(view);
            }
            VisibilityFlags viewVisibility = null;
            if (null != viewSettings) {
                try {
                    Object tagO = view.getTag();
                    descriptor.setIndex(view.hashCode());
                    descriptor.setAccessibilityLabel(view.getContentDescription());
                    descriptor.setId(ViewUtils.getViewID(view));
                    descriptor.setSelector(parentPath);
                    descriptor.setClassName(view.getClass().getSimpleName());
                    // A null tag stays null instead of becoming the string "null".
                    descriptor.setTag(null != tagO ? tagO.toString() : null);
                    if (view.getBackground() instanceof BitmapDrawable) {
                        descriptor.addTag("hasBackgroundBitmapDrawable");
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        descriptor.setUrl(ViewUtils.charSeqToString(view.getTooltipText()));
                    }
                    // If a view is both a ViewPager and a TextView, the text result below replaces
                    // the pager result.
                    if (ViewUtils.isViewPager1(view)) {
                        viewVisibility = resolveViewPagerFlags(view);
                    }
                    if (view instanceof TextView) {
                        viewVisibility = resolveTextFlags(view);
                    }
                    // Views that are neither pagers nor text views are resolved from the base
                    // descriptor fields alone.
                    if (null == viewVisibility) {
                        viewVisibility = viewSettings.resolveFlags(descriptor, view.getClass());
                    }
                } finally {
                    descriptor.reset();
                }
                // An unmasked view skips its whole subtree, so its children get no regions even if
                // they are sensitive.
                if (viewVisibility.isUnmasked()) {
                    // unmasked since the page was last scanned: forget its cached region
                    if (null != pageFlags && null != pageFlags.remove(view.hashCode())) {
                        // Removes the region cached for this view. This works only if a freshly
                        // built ViewTextInfo equals the cached one.
                        regions.remove(ViewTextInfo.fromView(view, viewVisibility, fullScan, maskingRules.isEnabled()));
                    }
                    return TraversalResult.IgnoreChildren;
                }

                // If not explicitly marked unmasked and not sensitive
                if (!viewVisibility.isSensitive()) {
                    // Get the parent
                    View parentView = ViewUtils.safeGetParent(view);
                    // A view that is not sensitive takes its parent's recorded flags, or
                    // defaultFlags when the parent has none.
                    VisibilityFlags ancestorFlags = null;
                    if (null != parentView) {
                        // Retrieve any flags assigned to the parent
                        ancestorFlags = flagsByView.get(parentView);
                    }
                    // If there are any flags for the parent then we use them for the
                    //  current view
                    if (null == ancestorFlags) {
                        viewVisibility = defaultFlags;
                    } else {
                        viewVisibility = ancestorFlags;
                    }
                } else if (viewVisibility.isSensitiveByDefault()) {
                    // If marked as sensitive by default then it means that it MIGHT be sensitive
                    //  we can get a definite answer from the parent's visibility flags.
                    View parentView = ViewUtils.safeGetParent(view);
                    // For views sensitive by default, a parent's recorded flags win; without them
                    // the default sensitivity is kept.
                    VisibilityFlags ancestorFlags = null;
                    if (null != parentView) {
                        ancestorFlags = flagsByView.get(parentView);
                    }
                    if (null != ancestorFlags) {
                        viewVisibility = ancestorFlags;
                    }
                }

                // We only add regions and flags stuff for sensitive views
                if (viewVisibility.isSensitive()) {
                    // For example, a sensitive non-encrypt parent adds one region and skips its
                    // children. An encrypt parent continues, and a plain child TextView with text
                    // inherits the encrypt flags and gets its own region.
                    boolean encrypt = viewVisibility.shouldEncrypt();
                    // Encrypted regions are added only for views with non-empty text that
                    // ViewTextInfo.isEncryptable accepts. Flags are still recorded below, so
                    // children inherit them even when no region was added.
                    if (!encrypt || (!TextUtils.isEmpty(ViewUtils.getTextField(view)) && ViewTextInfo.isEncryptable(viewVisibility, view))) {
                        addRegion(view, viewVisibility);
                    }
                    flagsByView.put(view, viewVisibility);
                    return encrypt ? TraversalResult.Continue : TraversalResult.IgnoreChildren;
                } else {
                    // A view that is no longer sensitive has its entry dropped from the page map,
                    // but a region already preloaded for it stays in regions.
                    if (null != pageFlags) {
                        pageFlags.remove(view.hashCode());
                    }
                }
            }


            return TraversalResult.Continue;
        }

        public final Collection<ViewTextInfo> getEncryptedRegions() {
            return encryptedRegions;
        }

        public final void reportOverlap(View view) {
            Rect current = ViewUtils.getGlobalBounds(view);
            // The report is written even when no contained bounds were found, in which case the
            // array is empty.
            if (isValidBackdrop(view, current)) {
                ArrayList<Rect> overlappingSensitiveRects = new ArrayList<>();
                extractRegionsInside(current, overlappingSensitiveRects);
                // This second pass checks the page map against the views' current positions. It
                // drops entries for views inside the backdrop even when no matching region was
                // removed above.
                extractContainedBounds(current, overlappingSensitiveRects);
                reporter.write("overlapped_sensitive_rects", JsonUtils.rectsToJsonArray(overlappingSensitiveRects));
            }
        }

        public final boolean isValidImageView(View view) {
            if (view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                Drawable drawable = imageView.getDrawable();
                if (hasOpaqueDrawable(drawable)) {
                    drawable.getBounds();
                    int intrinsicWidth = drawable.getIntrinsicWidth();
                    int intrinsicHeight = drawable.getIntrinsicHeight();
                    // Intrinsic sizes of -1 for both width and height skip the size check and
                    // count as valid. Any other size must pass the area ratio check.
                    boolean valid = (intrinsicWidth == -1 && intrinsicHeight == -1) || isLargeEnough(intrinsicWidth, intrinsicHeight);
                    if (!valid) {
                        getLogger().log('d', "Current ImageView: %s contains resource smaller than valid ratio ", ViewUtils.toString(view));
                    }
                    return valid;
                }
            }
            return false;
        }

        public final boolean hasOpaqueDrawable(Drawable currentDrawable) {
            if (null == currentDrawable) {
                getLogger().log('d', "current Drawable is NULL ");
                return false;
            }

            // Only a fully opaque alpha of 255 counts. A null drawable never counts.
            return currentDrawable.getAlpha() == 0xff;
        }

        public final boolean isLargeEnough(int width, int height) {
            // For example, with a 1080x1920 screen (2,073,600 pixels), a 540x960 view (518,400
            // pixels) gives a ratio of 0.25, which passes when minAreaRatio is at most 0.25.
            int prod = width * height;
            double ratio = ((float) prod) / (float) getScreenArea();
            return ratio >= minAreaRatio;
        }

        public final boolean hasValidBackground(View view) {
            Drawable background = view.getBackground();
            boolean valid = hasOpaqueDrawable(background);
            if (!valid) {
                getLogger().log('d', "current view view=%s background is transparent or not set!", ViewUtils.toString(view));
            }
            return valid;
        }

        public final boolean isValidBackdrop(View view, Rect current) {
            // A backdrop must be large enough, have a view alpha of exactly 1, and be either an
            // opaque background or an opaque, large enough ImageView drawable.
            return isLargeEnough(current.width(), current.height()) && view.getAlpha() == 1 && (hasValidBackground(view) || isValidImageView(view));
        }

        public final void extractRegionsInside(Rect current, Collection<Rect> out) {
            // Only regions fully contained in current are taken. Partial overlaps stay masked.
            Iterator<ViewTextInfo> iterator = regions.iterator();
            while (iterator.hasNext()) {
                ViewTextInfo regionInfo = iterator.next();
                Rect bounds = regionInfo.getBounds();
                if (current.contains(bounds)) {
                    out.add(bounds);
                    if (null != pageFlags) {
                        pageFlags.remove(regionInfo.getHash());
                    }
                    // Removing through the iterator is what allows regions to change during the
                    // loop.
                    iterator.remove();
                }
            }
        }

        public final void extractContainedBounds(Rect current, Collection<Rect> out) {
            // Nothing to check for an uncached scan or an empty page map.
            if (CollectionUtils.isEmptyMap(pageFlags)) {
                return;
            }
            for (Iterator<Map.Entry<Integer, Pair<WeakReference<View>, VisibilityFlags>>> iterator = pageFlags.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<Integer, Pair<WeakReference<View>, VisibilityFlags>> next = iterator.next();
                Pair<WeakReference<View>, VisibilityFlags> value = next.getValue();
                // Entries whose view has been collected are left in place here;
                // collectVisibleRegions removes them on the next preload.
                if (null != value.first && null != value.first.get()) {
                    Rect bound = ViewUtils.getGlobalBounds(value.first.get());
                    if (current.contains(bound)) {
                        out.add(bound);
                        iterator.remove();
                    }
                }
            }
        }

        public final Set<ViewTextInfo> getRegions() {
            return regions;
        }

        public final void addRegion(View view, VisibilityFlags viewVisibility) {
            // Every sensitive region goes into regions. Only the ones that ask for encryption also
            // go into encryptedRegions.
            regions.add(ViewTextInfo.fromView(view, viewVisibility, fullScan, maskingRules.isEnabled()));
            if (viewVisibility.shouldEncrypt()) {
                encryptedRegions.add(ViewTextInfo.fromView(view, viewVisibility, fullScan, maskingRules.isEnabled()));
            }
            if (null != pageFlags) {
                // Keyed by view.hashCode, so a later view with the same hash replaces the earlier
                // entry. The weak reference keeps the map from holding the view alive.
                pageFlags.put(view.hashCode(), new Pair(new WeakReference<>(view), viewVisibility));
            }
        }

        @Override
        public SelectorBuilderSettings getAttributeConfig() {
            return null;
        }

        @Override
        public ViewTraversal.TraversalOptions getOptions() {
            return config;
        }

        public void release() {
            flagsByView.clear();
            flagsByView = null;
        }

        public final VisibilityFlags resolveViewPagerFlags(View view) {
            // Uses only the base descriptor fields set in visit, since pagers get no text fields.
            VisibilityFlags viewVisibility = viewSettings.resolveFlags(descriptor, view.getClass());

            if (!viewVisibility.isSensitive() && !viewVisibility.isUnmasked()) {
                // A pager that is neither sensitive nor unmasked is fully masked with
                // builder(true) flags while it is not idle.
                if (!ViewUtils.isViewPager1Idle(view)) {
                    reporter.write("ViewPager", "Masking ViewPager, due to custom transformer in transition state");
                    viewVisibility = VisibilityFlagsFactory.builder(true).build();
                }
            }

            return viewVisibility;
        }

        public final VisibilityFlags resolveTextFlags(View view) {
            TextView text = (TextView) view;
            descriptor.setTooltip(ViewUtils.charSeqToString(text.getHint()));
            // An EditText's contents are never put in the descriptor; only its hint and input type
            // are.
            if (!(view instanceof EditText)) {
                descriptor.setHint(ViewUtils.charSeqToString(text.getText()));
            }
            descriptor.setContentDesc(ViewUtils.getInputTypeName(text.getInputType()));
            return viewSettings.resolveFlags(descriptor, view.getClass());
        }

        public final boolean shouldReportOverlap() {
            // All three must hold: strict mode, a known screen area to divide by in isLargeEnough,
            // and at least one region that could be covered.
            return reportOverlaps &&
                    getScreenArea() != -1 &&
                    !regions.isEmpty();
        }
    }
}
