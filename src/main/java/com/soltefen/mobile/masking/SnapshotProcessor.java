/*
 * Takes a masked screenshot for selected event types and attaches it to the event, along with mask
 * rectangles and masked-text extras. process() first checks screen sensitivity, configuration and
 * throttling. It then takes painterLock and a canvas session and runs the SnapshotAction
 * registered for the event type, which calls maskViews. maskViews runs a UiThreadTask through the
 * UI executor with a timeout; that task walks the window hierarchy, dispatches drawing to each
 * visible window and collects the views to mask. Unless a float window was found, the masks are
 * then drawn on the calling thread. Per-snapshot results (cpuProcessTime, maskedOnUiThread,
 * rootViews) live in fields that maskViews writes and process() resets in its finally block, while
 * pendingMasks keeps the last mask set for events that get no snapshot of their own.
 */
package com.soltefen.mobile.masking;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.soltefen.mobile.VisibilityFlags;
import com.soltefen.mobile.viewelement.ActivityTracker;
import com.soltefen.mobile.viewelement.ServiceLocator;
import com.soltefen.mobile.config.CompressionParams;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.config.PixelStoragePolicy;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.events.EventHandler.EventType;
import com.soltefen.mobile.events.TextInfo;
import com.soltefen.mobile.errors.RecordingInterruptedException;
import com.soltefen.mobile.errors.GlassboxRuntimeException;
import com.soltefen.mobile.hooks.HookTarget;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.agent.SensitiveScreenRules;
import com.soltefen.mobile.agent.ViewVisibilityTracker;
import com.soltefen.mobile.tasks.UiThreadExecutor.Completion;
import com.soltefen.mobile.tasks.UiExecutor;
import com.soltefen.mobile.tasks.UiExecutor.ThreadChecker;
import com.soltefen.mobile.tasks.UiExecutor.UiAction;
import com.soltefen.mobile.screen.EventCollector;
import com.soltefen.mobile.screen.ScreenTracker;
import com.soltefen.mobile.screen.ScreenTracker.ScreenNamesState;
import com.soltefen.mobile.util.CollectionUtils;
import com.soltefen.mobile.util.EnumUtils;
import com.soltefen.mobile.util.OutcomeCallback;
import com.soltefen.mobile.util.ThrowingFunction;
import com.soltefen.mobile.view.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SnapshotProcessor extends EventProcessor implements FeatureSource {

    public static final Logger LOG = LogFactory.getLogger(SnapshotProcessor.class);

    /**
     * Timeout handed to uiThreadExecutor.executeWithTimeout for each UiThreadTask; when it fires,
     * onTimeout marks the event finished and the task not done, so the action reports
     * BitmapNotTaken.
     */
    public static final int TASK_TIMEOUT_MS = 10000;

    /**
     * Default delay between snapshots, in seconds.
     */
    public static final float DEFAULT_SNAPSHOT_DELAY_SECONDS = .7f;
    /**
     * Painter lock wait timeouts, in milliseconds.
     */
    public static final int LONG_LOCK_TIMEOUT_MS = 500;
    /**
     * Chosen by getLockTimeout when the thread checker reports the main thread, so a caller there
     * waits at most 20 ms for painterLock instead of 500 ms.
     */
    public static final int SHORT_LOCK_TIMEOUT_MS = 20;

    /**
     * Minimum gap between Touch or Web snapshots in milliseconds: 0.7 s * 1000 = 700 ms by
     * default, replaced by load().
     */
    public float minimumDelayMillis;
    /**
     * Wall-clock millis of the last Touch or Web event that passed the throttle; only
     * shouldTakeSnapshot writes it.
     */
    public long lastSnapshotTime;
    /**
     * Master switch: when false, shouldTakeSnapshot returns false for every event type.
     */
    public boolean takeSnapshot;
    /**
     * When false, shouldSkipFlutterView skips windows whose type name is "FlutterActivity".
     */
    public boolean enableFlutterRendering;
    public boolean asterisksMasking;
    /**
     * When false, hasFloatWindowIn always returns false, so masks are always drawn in maskViews
     * after the UI task returns rather than on the UI thread.
     */
    public boolean maskOnUiThread;
    /**
     * Consulted only by the Touch action through resolveModeEnabled; the other event types ignore
     * it.
     */
    public SnapshotMode snapshotMode;
    /**
     * Duration of the last UI task, copied in maskViews; it is reported to capture stats, used as
     * the event timestamp and reset to 0 in process's finally block.
     */
    public long cpuProcessTime;
    /**
     * Copy of the task's hasFloatWindow, used only in the slow-processing log line; reset after
     * every snapshot attempt.
     */
    public boolean maskedOnUiThread;
    /**
     * Event types missing from this map are returned as Processed by process() without any other
     * change to the event.
     */
    public final Map<EventType, SnapshotAction> actions;
    /**
     * Held around canvas use in process(), so only one snapshot at a time writes the per-snapshot
     * fields and uses the painter.
     */
    public final Lock painterLock;
    public final MaskingCanvasManager painter;
    public final PixelStoragePolicy bitmapFactory;
    public final ScreenTracker screenResolver;
    public final PluginViewFetcher viewResolver;
    public final ActivityTracker appState;
    public final FlutterViewCapture viewLocator;
    public final EventCollector config;
    /**
     * Density dpi read once from device info; it is passed to the compression policy for every
     * event.
     */
    public final int screenScale;
    public final UiExecutor uiThreadExecutor;
    public final ThreadChecker lockTimeoutPolicy;
    public final ViewVisibilityTracker screenStates;
    public final MaskedViewScanner maskCollector;
    /**
     * Last mask set produced by maskViews. Bulk reads and the clear-then-add replacement are
     * wrapped in synchronized blocks on this list, so a reader sees either the old set or the new
     * one.
     */
    public final Collection<TextInfo> pendingMasks = Collections.synchronizedList(new ArrayList<TextInfo>());
    /**
     * Messages from the last UiThreadTask, one per window drawn or skipped; process adds them as
     * the "root_views" attribute and resets the field in its finally block.
     */
    public Collection<String> rootViews;
    /**
     * Converts each masked view into the TextInfo sent as an event extra;
     * CollectionUtils.mapNonNull drops any null results.
     */
    public final ThrowingFunction<ViewTextInfo, TextInfo> maskMapper = new ThrowingFunction<ViewTextInfo, TextInfo>() {
        @Override
        public TextInfo apply(ViewTextInfo input) {
            return input.getMask();
        }
    };


    /**
     * Mode 0: keeps the bounds of every view.
     */
    public static final RectMapper PLAIN_RECTS = new RectMapper(0);

    /**
     * Any non-zero mode: keeps only the bounds of views whose text is empty.
     */
    public static final RectMapper EMPTY_TEXT_RECTS = new RectMapper(1);

    /**
     * Looks up its collaborators in the service locator by number and registers the actions. Touch
     * gets an action gated by snapshotMode, while Activity, Fragment, StartScreenName and Dialog
     * share one action that always masks.
     */
    public SnapshotProcessor(MaskingCanvasManager canvasManager, PixelStoragePolicy compressionPolicy, ServiceLocator services, MaskedViewScanner maskCollector, ThreadChecker lockTimeoutPolicy) {
        super(services);
        painterLock = new ReentrantLock();
        actions = new HashMap<>();
        // 0.7f * 1000 gives 700 ms until load() reads the configured value.
        minimumDelayMillis = DEFAULT_SNAPSHOT_DELAY_SECONDS * 1000;
        takeSnapshot = true;
        enableFlutterRendering = true;
        snapshotMode = SnapshotMode.All;
        maskOnUiThread = true;
        cpuProcessTime = 0L;
        maskedOnUiThread = false;
        lastSnapshotTime = 0L;
        appState = (ActivityTracker) context.getService(2);
        screenStates = (ViewVisibilityTracker) context.getService(7);
        uiThreadExecutor = (UiExecutor) context.getService(9);
        DeviceInfo deviceInfo = (DeviceInfo) context.getService(13);
        // Stored in a final field, so later density changes are not picked up by this instance.
        screenScale = deviceInfo.getDensityDpi();
        painter = canvasManager;
        bitmapFactory = compressionPolicy;
        this.maskCollector = maskCollector;
        config = (EventCollector) context.getService(25);
        this.lockTimeoutPolicy = lockTimeoutPolicy;
        viewResolver = new PluginViewFetcher(context);
        screenResolver = (ScreenTracker) context.getService(28);
        viewLocator = (FlutterViewCapture) context.getService(33);

        actions.put(EventType.Touch, new SnapshotAction() {
            @Override
            public BitmapResult process(EventInfo event, MaskingCanvasManager.CanvasSession snapshotPainter) throws RecordingInterruptedException {
                // With snapshotMode Load, a Touch event is handled only while appState reports the
                // screen as loading; with All, it always is.
                Boolean modeEnabled = resolveModeEnabled();
                if (!modeEnabled) {
                    LOG.log('d', "Touch event should be ignored");
                    return BitmapResult.BitmapNotTaken;
                }
                // maskViews returns the task's done flag, so a UI-task timeout or a failed async
                // dispatch yields BitmapNotTaken and no JPEG is produced.
                if (maskViews(snapshotPainter, event)) {
                    return BitmapResult.BitmapTaken;
                }
                return BitmapResult.BitmapNotTaken;
            }
        });
        // Shared by every screen-change event type; unlike the Touch action it is not gated by
        // snapshotMode.
        SnapshotAction method = new SnapshotAction() {
            @Override
            public BitmapResult process(EventInfo event, MaskingCanvasManager.CanvasSession snapshotPainter) throws RecordingInterruptedException {
                if (maskViews(snapshotPainter, event)) {
                    return BitmapResult.BitmapTaken;
                }
                return BitmapResult.BitmapNotTaken;
            }
        };

        actions.put(EventType.Activity, method);
        actions.put(EventType.Fragment, method);
        actions.put(EventType.StartScreenName, method);
        actions.put(EventType.Dialog, method);
    }

    /**
     * Picks the bounds of views without text; mode 0 (mask strategy "draw") picks every view, encrypted ones too
     * (their text travels encrypted in the extras).
     */
    public static class RectMapper implements ThrowingFunction<ViewTextInfo, Rect> {
        /**
         * 0 keeps every bound; any other value keeps only the bounds of views with empty text.
         */
        public final int mode;

        public RectMapper(int mode) {
            this.mode = mode;
        }

        @Override
        public Rect apply(ViewTextInfo viewTextInfo) {
            // For example, with mode 2, a view with text "abc" maps to null and is dropped by
            // mapNonNull, while a view with empty text keeps its bounds.
            if (mode == 0 || TextUtils.isEmpty(viewTextInfo.getText())) {
                return viewTextInfo.getBounds();
            }
            return null;
        }
    }

    /**
     * drawMasks passes its scale factor as the mode, so a factor of 0 masks every collected view
     * and any other factor masks only views without text.
     */
    public final Collection<Rect> collectRects(int mode, Collection<ViewTextInfo> nodes) {
        RectMapper rectMapper = mode == 0 ? PLAIN_RECTS : EMPTY_TEXT_RECTS;
        return CollectionUtils.mapNonNull(nodes, rectMapper);
    }

    @Override
    public ProcessResult process(EventInfo pd, EventType eventType) {
        if (!actions.containsKey(eventType)) {
            LOG.log('d', "Event due to trigger method %s should not be handled by the snapshot processor", eventType);
            return ProcessResult.Processed;
        }
        // If the event was recorded on a different screen, it takes the current screen and that
        // screen's rules, so the sensitivity check below follows what is on screen now.
        ScreenNamesState screen = screenResolver.getScreenNamesState();
        if (!pd.getScreen().equals(screen)) {
            pd.setScreen(screen);
            pd.setMeta(screenStates.getViewEntry(screen));
        }
        // Analytics-or-strict screens finish the event with no snapshot and without the pending
        // masks.
        if (pd.getMeta().isAnalyticsOrStrict()) {
            LOG.log('d', "Excluding snapshot on screen state %s as sensitive screen configuration forbid it", pd.getScreen());
            pd.markFinished();
            return ProcessResult.Processed;
        }
        // Disabled or throttled events still carry the last mask set when their screen has
        // encryption rules.
        if (!shouldTakeSnapshot(eventType)) {
            LOG.log('d', "Snapshot should not be taken for this session");
            attachPendingMasks(pd);
            return ProcessResult.Processed;
        }
        View appRoot = appState.getRootView();
        // This return comes before the lock and the try block, so no pending masks are attached
        // here.
        if (appRoot == null) {
            LOG.log('w', "Current application root view is null, can't take screenshot");
            return ProcessResult.Processed;
        }
        if (appState.isInBackground()) {
            LOG.log('w', "Taking snapshot when application is in the background is not allowed. event %s is rejected", eventType);
            return ProcessResult.Discard;
        }
        MaskingCanvasManager.CanvasSession snapshotPainter = null;
        // Compression is chosen from screen density and event category and stored on the event,
        // even when no snapshot ends up being taken.
        final CompressionParams compressionPolicy = bitmapFactory.getCompression(screenScale, pd.getCategory());
        pd.setCompressionParams(compressionPolicy);
        // The bitmap matches the root view's size at this moment.
        int bitmapWidth = appRoot.getWidth();
        int bitmapHeight = appRoot.getHeight();
        boolean isTaken = false;
        try {
            try {
                // isTaken records whether the lock is held, so the finally block unlocks only a
                // lock this call acquired.
                isTaken = painterLock.tryLock(getLockTimeout(), TimeUnit.MILLISECONDS);
                if (!isTaken) {
                    LOG.log('e', "could not acquire lock for painter");
                    pd.putAttribute("snapshotPainter", "Could not acquire lock for painter");
                    return ProcessResult.Processed;
                }
                // An IllegalStateException from obtainCanvas is handled below as the painter
                // already being in use.
                snapshotPainter = painter.obtainCanvas(bitmapWidth, bitmapHeight, bitmapFactory.getBitmapConfig(), compressionPolicy.getScaleFactor(), isAsteriskMasked(pd.getMeta()));
            } catch (IllegalStateException e) {
                LOG.log('e', "painter is already in process, Snapshot should not be taken for this event");
                pd.putAttribute("snapshotPainter", "painter is already in process, Snapshot is not taken for this event");
                return ProcessResult.Processed;
            } catch (InterruptedException e) {
                LOG.log('e', "could not acquire lock for painter", e);
                pd.putAttribute("snapshotPainter", "could not acquire lock for painter, error = " + e.getMessage());
                return ProcessResult.Processed;
            }
            if (LOG.isDebugEnabled()) {
                logScale(bitmapWidth, bitmapHeight, compressionPolicy.getScaleFactor());
            }
            BitmapResult bitmapResult = BitmapResult.BitmapNotTaken;
            try {
                // The action calls maskViews, which fills rootViews; the root views are attached
                // only when at least one message was recorded.
                bitmapResult = actions.get(eventType).process(pd, snapshotPainter);
                if(!CollectionUtils.isNullOrEmpty(rootViews)){
                    pd.putAttribute("root_views", rootViews.toString());
                }
            } catch (RecordingInterruptedException e) {
                LOG.log('e', "Snapshot was aborted, this event won't have a snapshot", e);
                return ProcessResult.Processed;
            } catch (GlassboxRuntimeException e) {
                LOG.log('e', "Failed to run action on UI thread, this event won't have a snapshot", e);
                return ProcessResult.Processed;
            } catch (Exception e) {
                LOG.log('e', "Failed taking snapshot", e);
                LOG.log('i', "Recycling painter object");
                painter.recycleCanvas();
                return ProcessResult.Discard;
            }
            if (bitmapResult == BitmapResult.Failure) {
                LOG.log('w', "Failed to take a snapshot !!");
                return ProcessResult.Discard;
            }
            // No JPEG is made when the action took no bitmap or when the event reports isVerified.
            if (bitmapResult == BitmapResult.BitmapNotTaken || pd.isVerified()) {
                LOG.log('d', "Snapshot should not be taken for this event");
                return ProcessResult.Processed;
            }
            // markResolved keeps the finally block from adding pending masks a second time;
            // maskViews already added this snapshot's masks as extras.
            pd.setSnapshot(snapshotPainter.compressToJpeg(compressionPolicy.getQuality()));
            pd.markResolved();
            config.getCaptureStats().recordCapture(cpuProcessTime);

            // Logs the window hierarchy when the UI task took longer than the configured CPU
            // threshold.
            if (cpuProcessTime > config.getCpuTimeThreshold()) {
                LOG.log('s', "cpu process time for event %s took %d which exceed threshold of %d. Screen Hierarchy: %s. maskOnUiThread: %b",
                        pd.getCustomType(), cpuProcessTime,
                        config.getCpuTimeThreshold(), appState.getWindowHierarchy(), maskedOnUiThread);
            }
            return ProcessResult.Processed;
        } finally {
            // This runs for every exit after the try begins. When maskViews did not run,
            // cpuProcessTime still holds the 0 from the previous reset, so the timestamp is 0.
            pd.setTimeStamp(cpuProcessTime);
            // Session attributes are copied onto the event before release; if either step throws,
            // the manager's canvas is recycled instead.
            if (snapshotPainter != null) {
                try {
                    pd.putAttributes(snapshotPainter.getAttributes());
                    snapshotPainter.release();
                } catch (Exception e) {
                    LOG.log('e', "Exception when trying to recycle painter object", e);
                    LOG.log('i', "Recycling painter object");
                    painter.recycleCanvas();
                }
            }
            // Events left without a JPEG get the stored masks when their rules have encryption; if
            // maskViews ran, those are the masks it just stored.
            if(!pd.isResolved()){
                attachPendingMasks(pd);
            }
            // Per-snapshot fields are cleared before the lock is released, so the next holder
            // starts from zero.
            cpuProcessTime = 0L;
            maskedOnUiThread = false;
            rootViews = null;
            if (isTaken) {
                painterLock.unlock();
            }
        }
    }

    /**
     * One implementation per registered event type; its result decides whether process()
     * compresses the canvas.
     */
    public interface SnapshotAction {
        BitmapResult process(EventInfo pd, MaskingCanvasManager.CanvasSession p) throws RecordingInterruptedException;
    }

    public enum BitmapResult {
        BitmapTaken,
        BitmapNotTaken,
        Failure
    }


    /**
     * Keys the flags of each view by ViewUtils.hashCode of its text characters, and skips views
     * with null or empty text. Two views with the same text share one key, so the later view's
     * flags win. Null or empty input gives an empty map.
     */
    public final Map<Integer, VisibilityFlags> buildVisibilityMapInstance(Collection<ViewTextInfo> unMaskViews) {
        Map<Integer, VisibilityFlags> visibilityMap = new HashMap<Integer, VisibilityFlags>();
        if (!CollectionUtils.isNullOrEmpty(unMaskViews)) {
            LOG.log('d', "received array of unMaskViews size: %s", Integer.valueOf(unMaskViews.size()));
            for (ViewTextInfo viewTextInfo : unMaskViews) {
                if (!TextUtils.isEmpty(viewTextInfo.getText())) {
                    int hashCode = ViewUtils.hashCode(viewTextInfo.getText().toCharArray());
                    visibilityMap.put(Integer.valueOf(hashCode), viewTextInfo.getFlags());
                }
            }
        }
        return visibilityMap;
    }

    /**
     * Uses integer division, so a 1080x2400 root with factor 2 logs height 1200 and width 540.
     */
    public final void logScale(int bitmapWidth, int bitmapHeight, int scaleFactor) {
        LOG.log('d', "Scale factor %d", Integer.valueOf(scaleFactor));
        LOG.log('d', "Current Screen size (width : %d, height : %d)", Integer.valueOf(bitmapWidth), Integer.valueOf(bitmapHeight));
        LOG.log('d', "after scale factor Height : %d, Width : %d", Integer.valueOf(bitmapHeight / scaleFactor), Integer.valueOf(bitmapWidth / scaleFactor));
    }


    /**
     * Records the rectangles on the event and paints them; with no viewScreenSize, the bounding
     * box passed to the painter is 0 x 0. scaleFactor also selects the RectMapper mode through
     * collectRects.
     */
    public final void drawMasks(EventInfo pd, MaskingCanvasManager.CanvasSession painter, int scaleFactor, Collection<ViewTextInfo> nodes, boolean shouldScale, Rect viewScreenSize) {
        Collection<Rect> rects = collectRects(scaleFactor, nodes);
        int bBoxHeight = 0;
        int bBoxWidth = 0;
        if (viewScreenSize != null) {
            bBoxWidth = viewScreenSize.width();
            bBoxHeight = viewScreenSize.height();
        }
        pd.addRects(rects);
        painter.drawMaskedRects(rects, shouldScale, bBoxHeight, bBoxWidth);
    }

    @Override
    public void load(ConfigNode scope) {
        minimumDelayMillis = scope.getNumber("minimumSecondsDelayBetweenSnapshot", Float.valueOf(DEFAULT_SNAPSHOT_DELAY_SECONDS)).floatValue() * 1000.0f;
        takeSnapshot = scope.getOrDefault("takeSnapshot", Boolean.TRUE).booleanValue();
        enableFlutterRendering = scope.getOrDefault("enableFlutterRendering", Boolean.TRUE).booleanValue();
        maskOnUiThread = scope.getOrDefault("maskOnUIThread", Boolean.TRUE).booleanValue();
        asterisksMasking = scope.getOrDefault("asterisksOnTextualMaskingMode", Boolean.FALSE).booleanValue();
        snapshotMode = EnumUtils.valueOfIgnoreCase(SnapshotMode.class, scope.getOrDefault("snapshotMode", SnapshotMode.All.name()));
    }


    /**
     * Skips only when the type name is exactly "FlutterActivity" and Flutter rendering is
     * disabled.
     */
    public boolean shouldSkipFlutterView(HookTarget elementHierarchy) {
        // skip flutter view if flutterView is disabled and the hookView type is of flutterView
        return "FlutterActivity".equals(elementHierarchy.getTypeName()) && !enableFlutterRendering;
    }

    /**
     * Only Touch and Web events are throttled; other event types pass whenever takeSnapshot is
     * true. With a 700 ms minimum and the last snapshot at 10,000: a call at 10,500 gives 500 <
     * 700, so it returns false and keeps 10,000; a call at 10,800 returns true and stores 10,800.
     */
    public final boolean shouldTakeSnapshot(EventType method) {
        if (takeSnapshot) {
            if (EventType.Touch == method || EventType.Web == method) {
                long currentTimeMillis = System.currentTimeMillis();
                float f = currentTimeMillis - lastSnapshotTime;
                if (f < minimumDelayMillis) {
                    LOG.log('d', "Snapshot should not be taken as the last 1 occurred less then %f milliseconds ago ago", Float.valueOf(minimumDelayMillis));
                    return false;
                }
                // Stored at decision time, so an event later rejected for lock or background
                // reasons still restarts the throttle window.
                lastSnapshotTime = currentTimeMillis;
            }
            return takeSnapshot;
        }
        return false;
    }

    /**
     * apply masking task on both UI thread and painter thread.
     */
    public final boolean maskViews(MaskingCanvasManager.CanvasSession painter, EventInfo event) throws RecordingInterruptedException {

        // Once executeWithTimeout returns, the task's collected views, flags and timing are read
        // on this thread.
        UiThreadTask taskOnUiThread = new UiThreadTask(painter, event);
        uiThreadExecutor.executeWithTimeout(taskOnUiThread, TASK_TIMEOUT_MS);

        // With a float window, the masks were already drawn on the UI thread by drawMaskedView or
        // drawElementInstance, so only the extras step below runs.
        if (!taskOnUiThread.isFloatWindow()) {
            // For async-drawn windows with event params, only the tree built from those params is
            // masked. It uses the enabled flag of the last window iterated and the bounds of the
            // last hooked window.
            if (taskOnUiThread.hasAsyncDraw && !CollectionUtils.isEmptyMap(event.getParams())) {
                View fetchedView = viewLocator.buildViewTree(event.getParams());
                event.setView(fetchedView);
                Collection<ViewTextInfo> regionToMask = maskCollector.collectRegionsUncached(event.getMeta(), fetchedView, taskOnUiThread.currentElement.isEnabled());
                drawMasks(event, painter, scaleFactor(event.getMeta()), regionToMask, taskOnUiThread.hasAsyncDraw, taskOnUiThread.visibleBounds);
            }
            // view was collected on UI thread but draw is still pending for canvas painter thread
            else {
                // View trees fetched on the UI thread for ComposeActivity or Dialog windows are
                // mapped to views here, and their masked views are merged in before a single draw.
                if (!CollectionUtils.isNullOrEmpty(taskOnUiThread.getPendingMasks())) {
                    for (Pair<Map<String, Object>, Boolean> pendingPair : taskOnUiThread.getPendingMasks()) {
                        View engineView = viewResolver.mapToViewTree(pendingPair.first);
                        event.setView(engineView);
                        Collection<ViewTextInfo> regionToMask = maskCollector.collectRegionsUncached(event.getMeta(), engineView, pendingPair.second);
                        taskOnUiThread.maskedViews.addAll(regionToMask);
                    }
                }
                drawMasks(event, painter, scaleFactor(event.getMeta()), taskOnUiThread.maskedViews, taskOnUiThread.hasAsyncDraw, taskOnUiThread.visibleBounds);
            }
        }
        // Every masked view becomes an extra, and the stored pending set is replaced, so a later
        // attachPendingMasks sends these same masks.
        Collection<TextInfo> pendingMasks = CollectionUtils.mapNonNull(taskOnUiThread.maskedViews, maskMapper);

        replacePendingMasks(pendingMasks);

        event.addExtras(pendingMasks);
        // Task results are copied into fields that process() reads and then resets in its finally
        // block.
        cpuProcessTime = taskOnUiThread.getDuration();
        maskedOnUiThread = taskOnUiThread.hasFloatWindow;
        rootViews = taskOnUiThread.messages;

        // True only when the hierarchy loop completed (or a later async callback succeeded) and no
        // timeout set it back to false.
        return taskOnUiThread.isDone();
    }

    /**
     * Attaches the last collected masks to the event when its screen has encryption rules.
     */
    public final void attachPendingMasks(EventInfo pd) {
        // Masks are added only when the screen has encryption rules; holding the list's monitor
        // keeps a concurrent replacement from interleaving with the copy.
        if (pd.getMeta().hasEncryptedRules()) {
            synchronized (pendingMasks) {
                pd.addExtras(pendingMasks);
            }
        }
    }

    /**
     * Null or empty input leaves the stored set empty.
     */
    public final void replacePendingMasks(Collection<TextInfo> masks) {
        synchronized (pendingMasks) {
            pendingMasks.clear();
            if (!CollectionUtils.isNullOrEmpty(masks)) {
                pendingMasks.addAll(masks);
            }
        }
    }


    /**
     * Its fields are written while the task runs and read in maskViews afterwards; done and
     * durationMillis are volatile because async callbacks and onTimeout also write done.
     */
    public class UiThreadTask implements UiAction {

        public final MaskingCanvasManager.CanvasSession snapshotRequest;
        public final EventInfo event;
        public final Collection<ViewTextInfo> maskedViews;
        /**
         * Pairs of fetched view tree and enabled flag, kept so maskViews can map the trees to
         * views after the task.
         */
        public final Collection<Pair<Map<String, Object>, Boolean>> pendingMasks;
        public volatile boolean done = false;
        public volatile long durationMillis = 0;
        /**
         * Set when any visible window is hooked; completion is then signalled from that window's
         * callback instead of the finally block.
         */
        public boolean hasAsyncDraw = false;
        public boolean hasFloatWindow;
        /**
         * Ends as the last element iterated; maskViews reads its enabled flag.
         */
        public HookTarget currentElement;
        public final Collection<String> messages = new ArrayList<>();
        /**
         * Bounds of the last hooked visible window, used as the bounding box when masks are drawn
         * in maskViews.
         */
        public Rect visibleBounds;

        public UiThreadTask(MaskingCanvasManager.CanvasSession snapshotRequest, EventInfo event) {
            this.snapshotRequest = snapshotRequest;
            this.event = event;
            this.maskedViews = new HashSet<>();
            this.pendingMasks = new HashSet<>();
        }

        @Override
        public void run(Completion onDone) {
            long start = System.currentTimeMillis();
            long maskOnlyMillis = System.currentTimeMillis() - start;
            Collection<HookTarget> elementHierarchy = null;
            try {
                elementHierarchy = appState.getWindowHierarchy();
                int scaleFactor = scaleFactor(event.getMeta());
                // Decided once before the loop; it selects whether each window's masks are drawn
                // here or later in maskViews.
                hasFloatWindow = hasFloatWindowIn(elementHierarchy);
                for (HookTarget currentHook : elementHierarchy) {
                    currentElement = currentHook;
                    String drawableViewName;
                    try {
                        // An element's toString may throw; the fallback name keeps the message
                        // list complete.
                        drawableViewName = currentHook.toString();
                    } catch (Exception e) {
                        LOG.log('e', "Exception when trying to run toString on drawable view element of type %s", currentHook.getTypeName());
                        drawableViewName = String.format("toString Drawable view element of type %s", currentHook.getTypeName());
                    }
                    if (currentHook.isVisibleOnScreen()) {
                        // Only the first matching strategy applies: asterisk masking registers an
                        // unmask map, scale factor 1 registers text hashes, and encryption rules
                        // register an encrypt map; otherwise nothing is registered before drawing.
                        if (isAsteriskMasked(event.getMeta())) {
                            Collection<ViewTextInfo> unMaskViews = maskCollector.scanVisibleRegions(event.getMeta(), currentHook.getDecorRootView(), currentHook.isEnabled());
                            Map<Integer, VisibilityFlags> unMaskViewsInstance = buildVisibilityMapInstance(unMaskViews);
                            snapshotRequest.unmaskViews(unMaskViewsInstance);
                        } else if (scaleFactor == 1) {
                            // mask strategy "text": the canvas masks the texts of the sensitive views as they are drawn
                            snapshotRequest.registerTextHashes(maskCollector.collectRegionsUncached(event.getMeta(), currentHook.getDecorRootView(), currentHook.isEnabled()));
                        } else if (event.getMeta().hasEncryptedRules()) {
                            Collection<ViewTextInfo> encryptedViews = maskCollector.collectRegions(event.getMeta(), currentHook.getDecorRootView(), currentHook.isEnabled());
                            Map<Integer, VisibilityFlags> encryptedViewsInstance = buildVisibilityMapInstance(encryptedViews);
                            snapshotRequest.encryptViews(encryptedViewsInstance);
                        }
                        if (!shouldSkipFlutterView(currentHook)) {
                            View curView = currentHook.getDecorRootView();
                            // Hooked windows draw through a callback. On success the masks are
                            // drawn from the view held by the event, and on failure the event is
                            // finished with an error attribute; either way the completion is then
                            // signalled.
                            if (currentHook.isHooked()) {
                                hasAsyncDraw = true;
                                visibleBounds = currentHook.getBounds();
                                currentHook.dispatchEventForView(snapshotRequest, event, new OutcomeCallback<View>() {
                                    @Override
                                    public void onResult(View item, boolean success, Exception e) {
                                        done = success;
                                        if (!done) {
                                            event.markFinished();
                                            event.putAttribute("Flutter_NewSnapshotProcessor_1", "error: " + e + " " + ((e == null) ? " " : e.getMessage()));
                                        } else {
                                            drawElementInstance(event, event.getView(), currentHook, scaleFactor);
                                        }
                                        if (onDone != null) {
                                            onDone.onComplete();
                                        }

                                    }
                                });
                            } else {
                                // Non-hooked windows dispatch without a callback, and their
                                // completion is left to the finally block.
                                currentHook.dispatchEvent(snapshotRequest, event);
                            }

                            Map<String, Object> fetchedViewTree = null;
                            // Only when the engine is attached: ComposeActivity windows fetch a
                            // view tree, and Dialog windows fetch one using the top-left corner of
                            // their visible rectangle as origin.
                            boolean flutterAttached = viewResolver.isEngineAttached();
                            if (flutterAttached) {
                                View engineView = currentHook.getContentView();
                                if (engineView != null) {
                                    String hookType = currentHook.getTypeName();
                                    if ("ComposeActivity".equals(hookType)) {
                                        fetchedViewTree = viewResolver.fetchViewTree(engineView);
                                    }
                                    if ("Dialog".equals(hookType)) {
                                        Rect visibleRect = ViewUtils.getVisibleBounds(engineView);
                                        Point leftTop = new Point(visibleRect.left, visibleRect.top);
                                        fetchedViewTree = viewResolver.fetchDialogTree(leftTop, engineView);
                                    }
                                }
                            }
                            // Runs for every drawn window, hooked or not, so maskedViews always
                            // collects its masked views.
                            drawMaskedView(event, curView, fetchedViewTree, currentHook, scaleFactor);
                            messages.add("Successfully draw " + drawableViewName);
                        }

                    } else {
                        messages.add("Did not draw " + drawableViewName);
                        LOG.log('s', "ViewElement not visible %s", drawableViewName);
                    }
                }
                // If the loop throws, done stays false and the duration stays 0; for hooked
                // windows a later callback may overwrite done with its own result.
                done = true;
                durationMillis = System.currentTimeMillis() - start;
            } finally {
                // Without hooked windows the completion is signalled here, even after an
                // exception.
                if (!hasAsyncDraw && null != onDone) {
                    onDone.onComplete();
                }
                LOG.log('d', "total run on UI thread %d mls, only mask %d mls", durationMillis, maskOnlyMillis);
            }
        }

        /**
         * Acts only when a float window was found. It uses the given view, or builds one from the
         * event params and stores it on the event, and scales masks only for hooked windows with
         * known bounds.
         */
        public final void drawElementInstance(EventInfo event, View appRoot, HookTarget hookTarget, int currentScaled) {
            if (hasFloatWindow) {
                View fetchedView = appRoot;
                if (fetchedView == null) {
                    fetchedView = viewLocator.buildViewTree(event.getParams());
                    event.setView(fetchedView);
                }
                Collection<ViewTextInfo> nodes = maskCollector.collectRegionsUncached(event.getMeta(), fetchedView, hookTarget.isEnabled());
                boolean shouldScale = hookTarget.getBounds() != null && hookTarget.isHooked();
                drawMasks(event, snapshotRequest, currentScaled, nodes, shouldScale, hookTarget.getBounds());
            }
        }

        /**
         * Collects the page's regions keyed by the hook's hashCode. It draws them here only when
         * there is a float window, but always adds them to maskedViews so maskViews can build
         * extras. A fetched view tree is kept for mapping later.
         */
        public void drawMaskedView(EventInfo event, View view, Map<String, Object> viewTree, HookTarget currentHook, int scaleFactor) {
            Collection<ViewTextInfo> nodes = maskCollector.collectRegionsForPage(event.getMeta(), view, currentHook.isEnabled(), currentHook.hashCode());
            if (hasFloatWindow) {
                if (viewTree != null) {
                    View flutterView = viewResolver.mapToViewTree(viewTree);
                    event.setView(flutterView);
                    Collection<ViewTextInfo> flutterNodes = maskCollector.collectRegionsUncached(event.getMeta(), flutterView, currentHook.isEnabled());
                    nodes.addAll(flutterNodes);
                }
                boolean shouldScale = currentHook.getBounds() != null && currentHook.isHooked();
                drawMasks(event, snapshotRequest, scaleFactor, nodes, shouldScale, currentHook.getBounds());
            }
            maskedViews.addAll(nodes);
            if (viewTree != null) {
                pendingMasks.add(new Pair<Map<String, Object>, Boolean>(viewTree, currentHook.isEnabled()));
            }
        }


        @Override
        public void onTimeout() {
            event.putAttribute("Flutter_NewSnapshotProcessor_2", "timeout!!");
            event.markFinished();
            done = false;
        }

        /**
         * The first window that is both enabled and visible counts as a float window; the result
         * is false when UI-thread masking is off or the hierarchy is empty.
         */
        public final boolean hasFloatWindowIn(Collection<HookTarget> elementHierarchy) {
            if (!maskOnUiThread) {
                return false;
            }
            for (HookTarget window : elementHierarchy) {
                if (window.isEnabled() && window.isVisibleOnScreen()) {
                    LOG.log('i', "About to mask on UI thread as window hierarchy contains at least 1 float window. hierarchy depth: %d. float window %s", elementHierarchy.size(), window);
                    return true;
                }
            }
            return false;
        }

        public boolean isFloatWindow() {
            return hasFloatWindow;
        }

        public Collection<Pair<Map<String, Object>, Boolean>> getPendingMasks() {
            return pendingMasks;
        }

        public long getDuration() {
            return durationMillis;
        }

        public boolean isDone() {
            return done;
        }

    }

    /**
     * True only for rules at level 3 while asterisk masking is configured on.
     */
    public boolean isAsteriskMasked(SensitiveScreenRules sensitiveRules) {
        if (sensitiveRules.getLevel() == 3 && asterisksMasking) {
            return true;
        }
        return false;
    }

    public long getCpuProcessTime() {
        return cpuProcessTime;
    }

    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.RATIOS;
    }


    @Override
    public String toString() {
        return "t";
    }

    /**
     * Main-thread callers wait 20 ms for painterLock; other threads wait 500 ms.
     */
    public final int getLockTimeout() {
        return lockTimeoutPolicy.isMainThread() ? SHORT_LOCK_TIMEOUT_MS : LONG_LOCK_TIMEOUT_MS;
    }

    /**
     * All always enables Touch snapshots, Load enables them only while the screen is loading, and
     * any other value disables them; the Boolean is unboxed by the Touch action.
     */
    public final Boolean resolveModeEnabled() {

        if (SnapshotMode.All == snapshotMode) {
            return true;
        }
        if (SnapshotMode.Load == snapshotMode) {
            return appState.isScreenLoading();
        }
        return false;
    }

    /**
     * Asterisk masking forces 1; otherwise the rules' version is used. This value picks the mask
     * branch in UiThreadTask.run and, through drawMasks, the RectMapper mode, where 0 masks every
     * view.
     */
    public final int scaleFactor(SensitiveScreenRules rules) {
        if (isAsteriskMasked(rules)) {
            return 1;
        }
        return rules.getVersion();
    }


    public enum SnapshotMode {
        Load,
        All
    }
}
