package com.soltefen.mobile.masking;

import android.graphics.Rect;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.events.EventHandler.EventType;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.events.GestureInsight;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.session.StringBuilders;
import com.soltefen.mobile.util.Predicate;
import com.soltefen.mobile.view.ViewUtils;

import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Factory object in charge of building struggle tasks according to user's configuration.
 */
public class StruggleTaskFactory {

    public static final Logger logger = LogFactory.getLogger(StruggleDetector.class);
    /**
     * A dead click looks at up to 5 ancestors for a click listener.
     */
    public static final int MAX_PARENT_DEPTH = 5;
    /**
     * The zoom check looks at up to 3 ancestors for a scale listener.
     */
    public static final int ZOOM_PARENT_DEPTH = 3;

    public final EventQueueRegistry queues;
    /**
     * LinkedHashSet keeps insertion order, which follows the enum order of InsightType.
     */
    public final Map<EventType, Collection<StruggleDetector.StruggleTask>> tasksByTrigger = new HashMap<EventType, Collection<StruggleDetector.StruggleTask>>();

    /**
     * @param registry which holds the queues of events for this factory to process.
     *                 Only such filters that have a queue will be created.
     */
    public StruggleTaskFactory(Map<GestureInsight.InsightType, StruggleConfig.StruggleSettings> struggleSettings, EventQueueRegistry registry) {
        queues = registry;
        Map<GestureInsight.InsightType, EventType> triggerMap = StruggleDetector.defaultTriggerMap();
        // add task by order of definition in enum. this will avoid re-ordering of struggle detection capability by runtime
        for (GestureInsight.InsightType type : GestureInsight.InsightType.values()) {
            StruggleConfig.StruggleSettings settings = struggleSettings.get(type);
            // Every InsightType must have settings here. A missing entry throws
            // NullPointerException, unlike EventQueueRegistry, which skips it.
            if (settings.isEnabled()) {
                EventType trigger = triggerMap.get(type);
                // The trigger gets an entry even when createTask returns null.
                // FORM_VALIDATION_ERROR alone therefore makes getTasks return an empty set, not
                // null.
                if (!tasksByTrigger.containsKey(trigger)) {
                    tasksByTrigger.put(trigger, new LinkedHashSet<StruggleDetector.StruggleTask>());
                }
                StruggleDetector.StruggleTask task = createTask(struggleSettings, type);
                if (task != null) {
                    tasksByTrigger.get(triggerMap.get(type)).add(task);
                }
            }
        }
    }

    /**
     * Returns null for types that have no task.
     */
    public final StruggleDetector.StruggleTask createTask(Map<GestureInsight.InsightType, StruggleConfig.StruggleSettings> settings, GestureInsight.InsightType struggleType) {
        switch (struggleType) {
            case DEAD_CLICK:
                return createDeadClickTask();
            case RAGE_CLICK:
                return createRageClickTask(settings);
            case ZOOM:
                return createZoomTask(settings);
            case TOO_MANY_TILTS:
                return createTooManyTiltsTask(settings);
            case FORM_VALIDATION_ERROR:
                return null; // no task: EventRepository labels the event
            default:
                logger.log('e', "StruggleType not cover %s",struggleType.name());
                return null;

        }
    }

    /**
     * Retrieve a collection of suitable struggle detection tasks that can be invoked with a event generated on the
     * given trigger.
     * An event can be eligible for more than one task.
     *
     * @param triggerType the type of event
     * @return a collection of accepted tasks for the trigger.
     */
    public Collection<StruggleDetector.StruggleTask> getTasks(EventType triggerType) {
        if (tasksByTrigger.containsKey(triggerType)) {
            return tasksByTrigger.get(triggerType);
        } else {
            return null;
        }
    }

    /**
     * A dead click is detected when a tap or long press hits a view that should have a click listener,
     * but neither the view nor its close ancestors have one.
     *
     * @return a struggle task that detects dead click.
     */
    public final StruggleDetector.StruggleTask createDeadClickTask() {
        return new StruggleDetector.StruggleTask() {
            @Override
            public EventType getTriggerType() {
                return EventType.Touch;
            }

            /**
             * Set the stateInfo on the event with dead-click .
             *
             * @param eventData context of the user's interaction
             */
            @Override
            public void execute(EventInfo eventData) {
                logger.log('d', "DeadClick action %s", GestureInsight.InsightType.DEAD_CLICK);
                eventData.setStateInfo(new GestureInsight(GestureInsight.InsightType.DEAD_CLICK, true, null));
            }

            public final boolean hasClickableAncestor(View view) {
                // The loop moves to the parent before checking, so the view's own listener is not
                // tested here; accepts tests it separately. Stops early when the hierarchy ends.
                View parent = view;
                for (int i = 0; i < MAX_PARENT_DEPTH; i++) {
                    parent = ViewUtils.getParentViewGroup(parent);
                    if (parent != null) {
                        if (parent.hasOnClickListeners()) {
                            return true;
                        }
                    } else {
                        // no more parents
                        break;
                    }
                }
                return false;
            }

            public final boolean isTapOrLongPress(ActionType trigger) {
                return ActionType.Tap == trigger || ActionType.LongPress == trigger;
            }

            /**
             * @return true if the given view is a type that should have click listener
             */
            public final boolean isClickableType(View view) {
                // Buttons that are CompoundButton (checkboxes, switches, radio buttons) are
                // excluded, so tapping them never counts as a dead click.
                boolean shouldHaveClickListener = view != null && (view instanceof Button && !(view instanceof CompoundButton)
                        || view instanceof RadioGroup
                        || view instanceof ImageButton
                        || ViewUtils.isPluginButtonView(view)
                        );

                logger.log('d', "shouldHaveClickListener %s", shouldHaveClickListener);
                return shouldHaveClickListener;
            }

            /**
             * @return true if this task is relevant for the given event.
             */
            @Override
            public boolean accepts(EventInfo event) {
                // The null check on the host view comes before any call on it. The conditions
                // short-circuit, and the ancestor walk runs last.
                boolean isDeadClick = isTapOrLongPress(event.getActionType())
                        && event.getHostView() != null
                        && isClickableType(event.getHostView())
                        && !event.getHostView().hasOnClickListeners()
                        && !hasClickableAncestor(event.getHostView());

                logger.log('d', "DeadClick accept %s", isDeadClick);
                return isDeadClick;
            }

            @Override
            public String toString() {
                return "deadClick";
            }
        };
    }

    /**
     * Detect a rage click as a rapid repetitive click in the same region.
     * Filter for rage click will keep a queue of all events on the queue, to detect a condition in which
     * all events were targeted at the same (or near) bounds.
     *
     * @return a filter for events with Rage-Click condition.
     */
    public final StruggleDetector.StruggleTask createRageClickTask(final Map<GestureInsight.InsightType, StruggleConfig.StruggleSettings> settings) {
        // Uses the Touch queue, which screen-change triggers empty. The repeat count and timeframe
        // come from the RAGE_CLICK settings.
        return new AbstractEventFilter(queues.getQueue(EventType.Touch),
                settings.get(GestureInsight.InsightType.RAGE_CLICK).getRepeatedActionTrigger(),
                settings.get(GestureInsight.InsightType.RAGE_CLICK).getTriggerTimeframeMs()) {

            @Override
            public EventType getTriggerType() {
                return EventType.Touch;
            }

            /**
             * Set the state info on the event (or replace an existing one).
             *
             * @param event context of the user's interaction
             */
            @Override
            public void execute(EventInfo event) {
                event.setStateInfo(new GestureInsight(GestureInsight.InsightType.RAGE_CLICK, isFrameReached(), getAcceptCounter()));
            }

            public final boolean isViewAllowed(View view) {
                // Taps inside a WebView never count toward a rage click.
                return view != null && !(view instanceof WebView);
            }

            public final boolean isTapOrLongPress(ActionType trigger) {
                return ActionType.Tap == trigger || ActionType.LongPress == trigger;
            }

            /**
             * @return true if this Struggle gets triggered with the given EventData.
             */
            @Override
            public boolean accepts(EventInfo eventData) {
                // super.accepts runs only when the view and action checks pass.
                return isViewAllowed(eventData.getHostView()) && isTapOrLongPress(eventData.getActionType()) && super.accepts(eventData);
            }

            @Override
            public void removeStaleEvents() {
                // After the base removal, events whose view is null or not VISIBLE (INVISIBLE or
                // GONE) are also removed from the queue.
                super.removeStaleEvents();

                Deque<EventSnapshot> events = getEvents();
                if (!events.isEmpty()) {
                    final Iterator<EventSnapshot> iterator = events.iterator();
                    while (iterator.hasNext()) {
                        EventSnapshot event = iterator.next();
                        if (event.getView() == null || event.getView().getVisibility() != View.VISIBLE) {
                            logger.log('d', "removeInvalidEvents - view not visible ");
                            iterator.remove();
                        }
                    }
                }
            }

            @Override
            public boolean evaluate() {
                Deque<EventSnapshot> events = getEvents();
                // The queue must be non-empty, or getLast throws. The newest event's bounds, grown
                // by the configured percent, must contain every queued event's bounds.
                Rect bounds = events.getLast().getViewBounds();
                double percent = settings.get(GestureInsight.InsightType.RAGE_CLICK).getPercent() * 0.01;
                // For example, percent 20 with bounds 100x50 gives a margin of 20 by 10, so the
                // accepted area is 140x70. The int cast truncates: 20% of 47 gives 9.
                int widthPercentile = (int) (bounds.width() * percent);
                int heightPercentile = (int) (bounds.height() * percent);
                bounds.inset(-widthPercentile, -heightPercentile);
                for (EventSnapshot event : events) {
                    if (!bounds.contains(event.getViewBounds())) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public String toString() {
                StringBuilder sb = StringBuilders.create("rageClick");
                sb.append(super.toString());
                return sb.toString();
            }
        };
    }

    public final StruggleDetector.StruggleTask createTooManyTiltsTask(final Map<GestureInsight.InsightType, StruggleConfig.StruggleSettings> settings) {
        // Uses the Tilt queue. The repeat count and timeframe come from the TOO_MANY_TILTS
        // settings.
        return new AbstractEventFilter(queues.getQueue(EventType.Tilt),
                settings.get(GestureInsight.InsightType.TOO_MANY_TILTS).getRepeatedActionTrigger(),
                settings.get(GestureInsight.InsightType.TOO_MANY_TILTS).getTriggerTimeframeMs()) {

            @Override
            public EventType getTriggerType() {
                return EventType.Tilt;
            }

            /**
             * Set the state info on the event (or replace an existing one).
             *
             * @param event context of the user's interaction
             */
            @Override
            public void execute(EventInfo event) {
                logger.log('d', "Tilt action %s", GestureInsight.InsightType.TOO_MANY_TILTS);
                event.setStateInfo(new GestureInsight(GestureInsight.InsightType.TOO_MANY_TILTS, isFrameReached(), getAcceptCounter()));
            }

            @Override
            public boolean evaluate() {
                // Tilts have no spatial check; this step always passes.
                return true;
            }

            @Override
            public String toString() {
                StringBuilder sb = StringBuilders.create("tooManyTilts")
                        .append("g0");
                return sb.toString();
            }
        };
    }

    /**
     * A zoom struggle is detected when a zoom gesture is performed by the user on ui elements that do not listen
     * to zoom gestures.
     * The view is considered zoomable if it is a web view, an image view with matrix scale type, or if
     * {@link ViewUtils#getParentViewGroupByCondition(View, int, Predicate)} finds a scale listener among its parents.
     * If none of these applies, a struggle is detected.
     *
     * @return a filter for events with zoom.
     */
    public final StruggleDetector.StruggleTask createZoomTask(Map<GestureInsight.InsightType, StruggleConfig.StruggleSettings> settings) {
        return new StruggleDetector.StruggleTask() {

            @Override
            public EventType getTriggerType() {
                return EventType.Touch;
            }

            /**
             * Set the stateInfo on the event with Zoom .
             *
             * @param eventData context of the user's interaction
             */
            @Override
            public void execute(EventInfo eventData) {
                logger.log('d', "ZOOM action %s", GestureInsight.InsightType.ZOOM);
                eventData.setStateInfo(new GestureInsight(GestureInsight.InsightType.ZOOM, true, null));
            }

            public final boolean isZoomable(View view) {
                // Zoom inside a WebView is never a struggle.
                if (view instanceof WebView) {
                    // all zoom is allowed here.
                    return true;
                }
                if (view instanceof ImageView) {
                    final ImageView imageView = (ImageView) view;
                    if (ImageView.ScaleType.MATRIX == imageView.getScaleType()) {
                        // an ImageView with MATRIX scale type is treated as zoomable.
                        return true;
                    }
                }

                // Searches up to ZOOM_PARENT_DEPTH ancestors for a view that implements
                // OnScaleGestureListener.
                View zoomListener = ViewUtils.getParentViewGroupByCondition(view, ZOOM_PARENT_DEPTH, new Predicate<View>() {
                    @Override
                    public boolean test(View view) {
                        return view instanceof ScaleGestureDetector.OnScaleGestureListener;
                    }
                });
                return zoomListener != null;
            }

            public final boolean isZoomAction(ActionType trigger) {
                return ActionType.ZoomIn == trigger || ActionType.ZoomOut == trigger;
            }

            /**
             * @return true if this task is relevant for the given event.
             */
            @Override
            public boolean accepts(EventInfo event) {

                // Only ZoomIn and ZoomOut are considered. A struggle is reported when the host
                // view is not zoomable.
                boolean isDeadClick = isZoomAction(event.getActionType()) && !isZoomable(event.getHostView());
                logger.log('d', "zoom accept %s", isDeadClick);
                return isDeadClick;
            }

            @Override
            public String toString() {
                return "zoom";
            }
        };
    }

    public static Logger getLogger() {
        return logger;
    }
}
