/*
 * Holds one captured event as a mutable record that capture code fills in stages and
 * EventSynchronizer later queues, pairs and merges. Each constructor sets the category (user event
 * by default, or debug, raw capture or custom) and the action type for one kind of event. Most
 * setters only store a field. setPayload layers JSON payloads, putAttribute appends to string
 * attributes, and addRects and addExtras grow collections they create on first use. setViewData
 * and setScreenState also set position, and the mark methods set one-way flags that no method here
 * clears.
 */
package com.soltefen.mobile.events;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.agent.SensitiveScreenRules;
import com.soltefen.mobile.util.NetworkUtils.NetworkType;
import com.soltefen.mobile.viewtree.ViewInfo;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.hybrid.DomBlob;
import com.soltefen.mobile.hybrid.DomEvent;
import com.soltefen.mobile.json.JsonSerializable;
import com.soltefen.mobile.network.HttpTransaction;
import com.soltefen.mobile.config.CompressionParams;
import com.soltefen.mobile.payload.MetricsRecord;
import com.soltefen.mobile.screen.PageUnloadMetrics;
import com.soltefen.mobile.screen.ScreenTracker.ScreenNamesState;
import com.soltefen.mobile.util.CollectionUtils;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.window.EventCoordinates;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Used to capture the current action performed by the user.
 */
public class EventInfo {

    public static final Logger LOGGER = LogFactory.getLogger(EventInfo.class);
    /**
     * Bits for the flags field; FLAG_HYBRID_WEB is 0x02 | 0x04 = 0x06, and
     * EventSynchronizer.isPendingMatch requires both of its bits, so flags 0x06 or 0x07 qualify
     * while 0x02 alone does not.
     */
    public static final int FLAG_NATIVE = 0x01;
    public static final int FLAG_HYBRID = 0x02;
    public static final int FLAG_WEB = 0x04;
    public static final int FLAG_HYBRID_WEB = FLAG_HYBRID | FLAG_WEB;
    public static Point DEFAULT_POINT = new Point(-1, -1);

    /**
     * setSnapshot writes this and sourceEvent together, but setSourceEvent changes only
     * sourceEvent, so the two can hold different objects.
     */
    public SizedBytes snapshot;
    public Long sequence;
    public JsonSerializable layout;
    public MetricsRecord metrics;
    public CompressionParams compressionParams;
    /**
     * In EventSynchronizer.pushHybrid, a sensitive screen state stops a matched native event's
     * source event from being copied into this one.
     */
    public DomEvent screenState;
    public GestureInsight stateInfo;
    /**
     * Constructors that only set a label and action type keep this default, so most gesture events
     * count as user events unless setCategory or setCrashInfo changes it.
     */
    public EventType category = EventType.userEvent;
    public ActionType actionType;
    public boolean unhandled;
    public boolean verified = false;
    public ViewInfo context;
    public Collection<ClickableView> attachments;
    public JsonSerializable sensorData;
    public boolean forced;
    /**
     * -1 marks an unknown start time; EventSynchronizer.findNativeMatch logs and skips native
     * events with a negative start, and TIME_ORDER sorts such events before all timed ones.
     */
    public long startTime = -1;
    public long crashTime;
    public long timeStamp;
    public Thread thread;
    public DomBlob actionInfo;
    public String eventName;
    public String pageTitle;
    public boolean internal;
    public boolean flushed;
    public String comment;
    public SensitiveScreenRules meta;
    public boolean synced;
    public Map<Thread, StackTraceElement[]> threadStackTraces;
    public EventCoordinates viewData;
    public int retryCount = -1;
    public Class<?> targetClass;
    public View hostView;
    public View targetView;
    public View sourceView;
    /**
     * Stays -1 unless the Tilt constructor or setIndex supplies a value.
     */
    public int index = -1;
    public int sourceIndex;
    public boolean resolved;
    public ScreenNamesState screen;
    public String screenName;
    public String label;
    public boolean finished = false;
    public HttpTransaction hybridState;
    public String customName;
    public UUID uuid;
    public Collection<Map<String, Object>> items;
    public JSONObject json;
    public int flags;
    public PageUnloadMetrics state;
    public Map<String, PageUnloadMetrics> states;
    public int customType;
    public Throwable error;
    public Map<String, Object> customData;
    public Point point;
    public List<MaskingInfo> touches;
    public NetworkType trackingInfo;
    public WeakReference<View> viewRef;
    public EventCoordinates viewModel;
    public Collection<TextInfo> extras;
    public Map<String, Object> attributes;
    public Map<String, Object> params;
    /**
     * Not taken from a constructor argument directly: setViewData and setScreenState each
     * overwrite it, so whichever of them runs last decides the value.
     */
    public Point position;
    public Collection<Rect> rects;
    public String sourceName;
    public View view;
    public Point location;
    public String sourceUrl;
    public String targetName;
    /**
     * EventSynchronizer.weightOf adds this object's tag to the base weight of every queued event,
     * and mergeEvent copies it from a matched native event.
     */
    public SizedBytes sourceEvent;


    public EventInfo() {
        LOGGER.log('i', "create empty EventInfo, for unit test only!!!!");
    }

    /**
     * this(name, type) stores name as the label and type as the action type; setViewData then
     * calls getPosition on viewModel, so it must not be null. The one target view fills both
     * targetView and sourceView.
     */
    public EventInfo(final String name, final EventCoordinates viewModel, final ActionType type, final View target) {
        this(name, type);
        setViewData(viewModel);
        targetView = target;
        sourceView = target;
    }

    /**
     * The first view model reaches viewData through the delegated constructor, while
     * parentViewModel lands in the viewModel field, so the field names do not follow the parameter
     * names.
     */
    public EventInfo(final String name, final EventCoordinates viewModel, final EventCoordinates parentViewModel,
                     final ActionType type, final View target) {
        this(name, viewModel, type, target);
        this.viewModel = parentViewModel;
    }

    /**
     * Only the label and category are set; actionType stays null, which
     * EventSynchronizer.pushHybrid cannot switch on if this event is queued as hybrid.
     */
    public EventInfo(final String label, final EventType eventType) {
        this.label = label;
        category = eventType;
    }

    /**
     * Tilt event; Tilt is in EventSynchronizer.IGNORED_TYPES, so enqueuing it never refreshes the
     * session clock.
     */
    public EventInfo(String label, int index) {
        this.label = label;
        this.actionType = ActionType.Tilt;
        this.index = index;
    }

    public EventInfo(String label, ActionType type) {
        this.label = label;
        actionType = type;
    }

    /**
     * Debug entry: the timestamp becomes startTime, so TIME_ORDER places it among other events by
     * that value, while actionType stays null and eventName stays unset.
     */
    public EventInfo(String label, int sourceIndex, String sourceName, long timestamp, String sourceUrl, Collection<Map<String, Object>> items) {
        this.label = label;
        this.startTime = timestamp;
        this.sourceIndex = sourceIndex;
        this.sourceName = sourceName;
        this.sourceUrl = sourceUrl;
        this.items = items;
        this.category = EventType.debug;
    }

    // Activity
    public EventInfo(final String name, final Class<?> activity, final View target) {
        this(name, ActionType.Activity);
        targetClass = activity;
        targetView = target;
        sourceView = target;
    }

    // Activity
    public EventInfo(final String name, final Class<?> activity, final View target, long startTime) {
        // Same as the three-argument activity constructor except that startTime gets the given
        // value instead of -1.
        this(name, ActionType.Activity);
        this.startTime = startTime;
        targetClass = activity;
        targetView = target;
        sourceView = target;
    }


    /**
     * Alert event in the default userEvent category; Alert is an ignored type for session
     * activity.
     */
    public EventInfo(final String name, final View target) {
        this(name, ActionType.Alert);
        targetView = target;
        sourceView = target;
    }

    /**
     * Does not delegate, so category keeps its field default userEvent and nothing else beyond the
     * two views is derived.
     */
    public EventInfo(final String label, final ActionType actionType, final View target) {
        this.label = label;
        this.actionType = actionType;
        targetView = target;
        sourceView = target;
    }

    /**
     * Page-unload event carrying the page's metrics and a map of metrics for its children;
     * getState and getStates return them unchanged.
     */
    public EventInfo(String name, Class<?> activity, PageUnloadMetrics pageState, Map<String, PageUnloadMetrics> children) {
        this(name, ActionType.PageUnload);
        targetClass = activity;
        state = pageState;
        states = children;
    }

    /**
     * Delegates with category userEvent, which leaves actionType null, then sets it to Activity;
     * unlike the other view constructors this one also records a hostView.
     */
    public EventInfo(final String name, final View targetView, final View hostView) {
        this(name, EventType.userEvent);
        this.targetView = targetView;
        sourceView = targetView;
        this.hostView = hostView;
        actionType = ActionType.Activity;
    }

    /**
     * DOM-side tap: the Tap type lets EventSynchronizer.pushHybrid pair it with a native Tap or
     * LongPress closest in start time.
     */
    public EventInfo(final String name, final DomBlob actionInfo) {
        this(name, EventType.userEvent);
        this.actionInfo = actionInfo;
        actionType = ActionType.Tap;
    }

    /**
     * Raw capture is not in EventSynchronizer.TRACKED_CATEGORIES, so this event never refreshes
     * the session; its action type stays null.
     */
    public EventInfo(final String name, final HttpTransaction hybridState) {
        this(name, EventType.rawCapture);
        this.hybridState = hybridState;
    }

    /**
     * name becomes the label while eventName goes to customName; custom is not a tracked category
     * for session activity.
     */
    public EventInfo(final String name, final String eventName, final int type, final Map<String, Object> data) {
        this(name, EventType.custom);
        customName = eventName;
        customType = type;
        customData = data;
    }

    /**
     * Drops the host and target views, custom data and thread so a retained event stops
     * referencing them; sourceView, view and viewRef are not touched and must be cleared
     * separately if needed.
     */
    public static void clearReferences(EventInfo eventInfo) {
        eventInfo.setHostView(null);
        eventInfo.setTargetView(null);
        eventInfo.customData = null;
        eventInfo.thread = null;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Map<String, PageUnloadMetrics> getStates() {
        return states;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public List<MaskingInfo> getTouches() {
        return touches;
    }

    public Collection<Rect> getRects() {
        return rects;
    }

    public String getSourceName() {
        return sourceName;
    }

    public int getSourceIndex() {
        return sourceIndex;
    }

    public SizedBytes getSnapshot() {
        return snapshot;
    }

    public EventCoordinates getViewModel() {
        return viewModel;
    }

    public EventCoordinates getViewData() {
        return viewData;
    }

    public View getSourceView() {
        return sourceView;
    }

    public int getIndex() {
        return index;
    }

    public WeakReference<View> getViewRef() {
        return viewRef;
    }

    public View getView() {
        return view;
    }

    public String getEventName() {
        return eventName;
    }

    public Point getLocation() {
        return location;
    }

    public String getTargetName() {
        return targetName;
    }

    public Collection<Map<String, Object>> getItems() {
        return items;
    }

    public HttpTransaction getHybridState() {
        return hybridState;
    }

    public View getTargetView() {
        return targetView;
    }

    public Map<Thread, StackTraceElement[]> getThreadStackTraces() {
        return threadStackTraces;
    }

    public ScreenNamesState getScreen() {
        return screen;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public SensitiveScreenRules getMeta() {
        return meta;
    }

    public String getLabel() {
        return label;
    }

    public int getFlags() {
        return flags;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setContext(ViewInfo context) {
        this.context = context;
    }

    public void setScreenState(DomEvent screenState) {
        // A null argument is ignored and leaves both the previous screen state and position in
        // place; otherwise position becomes the screen state's start point.
        if (screenState != null) {
            this.screenState = screenState;
            position = screenState.getStartPoint();
        }
    }

    public void setActionType(ActionType type) {
        actionType = type;
    }

    public void setCategory(EventType category) {
        this.category = category;
    }

    public void setSourceEvent(SizedBytes sourceEvent) {
        this.sourceEvent = sourceEvent;
    }

    public void setStateInfo(GestureInsight stateInfo) {
        this.stateInfo = stateInfo;
    }

    public void setMeta(SensitiveScreenRules meta) {
        this.meta = meta;
    }

    public void setLayout(JsonSerializable layout) {
        this.layout = layout;
    }

    /** The screenshot of the event; it is also the visual payload sent with the event (its source event). */
    public void setSnapshot(SizedBytes snapshot) {
        this.snapshot = snapshot;
        this.sourceEvent = snapshot;
    }

    public void setState(PageUnloadMetrics state) {
        this.state = state;
    }

    public void setScreen(ScreenNamesState screen) {
        this.screen = screen;
    }

    public void setTrackingInfo(NetworkType trackingInfo) {
        this.trackingInfo = trackingInfo;
    }

    public void setSequence(Long sequence) {
        this.sequence = sequence;
    }

    /**
     * A null or empty map is ignored; putAll overwrites existing keys outright, unlike
     * putAttribute, which appends to existing string values.
     */
    public void putAttributes(Map<String, Object> attributes) {
        if (attributes != null && !attributes.isEmpty()) {
            if (this.attributes == null) {
                this.attributes = new HashMap<>();
            }
            this.attributes.putAll(attributes);
        }
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void putAttribute(String key, Object attribute) {
        // Empty keys and null values are ignored. If the key already holds a String, the new
        // value's string form is appended after " \n ", so "a" then "b" gives "a \n b"; any
        // non-String existing value is replaced.
        if (!TextUtils.isEmpty(key) && attribute != null) {
            if (null == attributes) {
                attributes = new HashMap<>();
            }
            if (attributes.containsKey(key) && attributes.get(key) instanceof String) {
                // update in case of a string
                String strAttribute = (String) attributes.get(key);
                strAttribute += " \n " +  attribute;
                attributes.put(key, strAttribute);
            } else {
                attributes.put(key, attribute);
            }
        }
    }

    /**
     * Turns the event into a crash report regardless of the category its constructor chose.
     */
    public void setCrashInfo(final Throwable error, final Thread thread, final Map<Thread, StackTraceElement[]> threadStackTraces,
                             final long crashTime, final boolean unhandled) {
        category = EventType.crashReport;
        this.error = error;
        this.thread = thread;
        this.threadStackTraces = threadStackTraces;
        this.crashTime = crashTime;
        this.unhandled = unhandled;
    }

    public void setUuid(UUID sessionID) {
        uuid = sessionID;
    }

    public void setJson(final JSONObject json) {
        this.json = JsonUtils.copyJson(json);
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setViewRef(WeakReference<View> viewRef) {
        this.viewRef = viewRef;
    }

    /**
     * A null argument is ignored; elements are appended, duplicates included, to a list created on
     * first use or to whatever collection setRects stored.
     */
    public void addRects(Collection<Rect> rects) {
        if (null == rects) {
            return;
        }
        if (null == this.rects) {
            this.rects = new ArrayList<>();
        }
        this.rects.addAll(rects);
    }

    public void setTouches(List<MaskingInfo> touches) {
        this.touches = touches;
    }

    public void setViewModel(EventCoordinates viewModel) {
        this.viewModel = viewModel;
    }

    public void setSensorData(JsonSerializable sensorData) {
        this.sensorData = sensorData;
    }

    public Point getPosition() {
        return position;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setLocation(Point location) {
        this.location = location;
    }

    public void setTargetView(View targetView) {
        this.targetView = targetView;
    }

    public void setViewData(EventCoordinates viewData) {
        // Dereferences viewData before storing it, so a null argument throws and leaves both
        // fields unchanged.
        position = viewData.getPosition();
        this.viewData = viewData;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Null or empty input is ignored; the backing HashSet collapses elements that are equal and
     * does not keep insertion order.
     */
    public void addExtras(Collection<TextInfo> extras) {
        if (CollectionUtils.isNullOrEmpty(extras)) {
            return;
        }
        if (null == this.extras) {
            this.extras = new HashSet<>();
        }
        this.extras.addAll(extras);
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public GestureInsight getStateInfo() {
        return stateInfo;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setHostView(View hostView) {
        this.hostView = hostView;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public void setAttachments(Collection<ClickableView> attachments) {
        this.attachments = attachments;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public Collection<TextInfo> getExtras() {
        return extras;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public Throwable getError() {
        return error;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public View getHostView() {
        return hostView;
    }

    public long getStartTime() {
        return startTime;
    }

    public SizedBytes getSourceEvent() {
        return sourceEvent;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ViewInfo getContext() {
        return context;
    }

    public Collection<ClickableView> getAttachments() {
        return attachments;
    }

    public boolean isResolved() {
        return resolved;
    }

    public PageUnloadMetrics getState() {
        return state;
    }

    public boolean isInternal() {
        return internal;
    }

    public NetworkType getTrackingInfo() {
        return trackingInfo;
    }

    public boolean isUnhandled() {
        return unhandled;
    }

    public UUID getUuid() {
        return uuid;
    }

    public boolean isForced() {
        return forced;
    }

    public long getCrashTime() {
        return crashTime;
    }

    public boolean isVerified() {
        return verified;
    }

    public Thread getThread() {
        return thread;
    }

    public boolean isFinished() {
        return finished;
    }

    public String getCustomName() {
        return customName;
    }

    public boolean isFlushed() {
        return flushed;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public boolean isSynced() {
        return synced;
    }

    public int getCustomType() {
        return customType;
    }

    public String describe() {
        // Formats the screen object's string form and the action type; either prints as "null"
        // when unset.
        return String.format("Event at screen %s. Action %s", screen, actionType);
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * One-way: nothing here resets finished, and EventSynchronizer.mergeEvent propagates it from a
     * matched native event to its hybrid partner.
     */
    public void markFinished() {
        finished = true;
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * EventSynchronizer.mergeEvent calls this only after copying a native source event into this
     * event.
     */
    public void markResolved() {
        resolved = true;
    }

    public DomBlob getActionInfo() {
        return actionInfo;
    }

    public void markFlushed() {
        flushed = true;
    }

    public DomEvent getScreenState() {
        return screenState;
    }

    public void markSynced() {
        synced = true;
    }

    public Long getSequence() {
        return sequence;
    }

    public String getComment() {
        return comment;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public JsonSerializable getSensorData() {
        return sensorData;
    }

    public EventType getCategory() {
        return category;
    }

    public JsonSerializable getLayout() {
        return layout;
    }

    public Point getPoint() {
        return point;
    }

    /** The event's payload (custom data, http payload, crash...), sent as its layout; payloads set on one event are combined. */
    public void setPayload(JsonSerializable payload) {
        // With no earlier layout the payload is stored as is; otherwise a lambda combines them
        // each time toJson is called. For example, a layout {"a":1,"b":2} plus a payload {"b":3}
        // serializes as {"a":1,"b":3}, since later keys go in last. Repeated calls nest these
        // lambdas, so every layer is serialized again on each toJson, and a null payload on top of
        // an existing layout fails only when serialized.
        final JsonSerializable previous = layout;
        this.layout = null == previous ? payload : () -> {
            JSONObject json = JsonUtils.copyJson(previous.toJson());
            JSONObject added = payload.toJson();
            for (Iterator<String> keys = added.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JsonUtils.putValueSafe(json, key, added.opt(key));
            }
            return json;
        };
    }

    public void setActionEvent(JsonSerializable actionEvent) {
        // Joins the same layered layout as setPayload rather than replacing it, whereas setLayout
        // discards every earlier layer.
        setPayload(actionEvent);
    }

    /** The description of the event (its sensor data). */
    public void setDescription(JsonSerializable description) {
        // Writes the same field as setSensorData; EventSynchronizer.mergeEvent rebuilds it when it
        // is an EventBuilder.
        this.sensorData = description;
    }

    /** Process metrics of the event, sent with its attributes. */
    public void setMetrics(MetricsRecord metrics) {
        // Also stored as the "metrics" attribute through putAttribute, so a null record clears the
        // field but leaves any earlier attribute, and a String already under that key gets the
        // record's string form appended.
        this.metrics = metrics;
        putAttribute("metrics", metrics);
    }

    public MetricsRecord getMetrics() {
        return metrics;
    }

    public void setCompressionParams(CompressionParams compressionParams) {
        this.compressionParams = compressionParams;
    }

    public CompressionParams getCompressionParams() {
        return compressionParams;
    }

    public void setRects(Collection<Rect> rects) {
        // Stores the caller's collection itself, so later addRects calls add into that collection.
        this.rects = rects;
    }

    public void setEventType(String eventType) {
        // Writes eventName exactly like setEventName; the category is not touched.
        this.eventName = eventType;
    }
}
