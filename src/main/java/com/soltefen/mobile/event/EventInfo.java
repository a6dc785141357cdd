/*
 * Carries one app event's name, a mutable property map and optional UI context (activity class,
 * views, page and fragment names, event kind) between producers and listeners of EventBus. Static
 * factories and constructors preset the name and context for dialogs, page unloads, views and
 * fragment loads, while putProperty and getProperty write and read the map by key, usually with
 * EventKeys constants. Typed getters for the type and view ids fall back to a default when the
 * property is absent or not an Integer.
 */
package com.soltefen.mobile.event;

import android.app.Activity;
import android.view.View;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.screen.PageUnloadMetrics;

import java.util.HashMap;
import java.util.Map;

public class EventInfo {

    private static final Logger LOG = LogFactory.getLogger(EventInfo.class);
    private final String name;
    private final Map<String, Object> properties;
    private Class<? extends Activity> activityClass;
    private EventBus.EventKind eventType;
    private View view;
    private View anchorView;
    private String pageName;
    private String fragmentName;

    /**
     * One shared instance named NULLABLE; its properties map is shared by every user, so anything
     * put into it is seen by all.
     */
    public static final EventInfo NULLABLE_INSTANCE = new EventInfo("NULLABLE");

    public EventInfo(String name) {
        this(name, new HashMap<String, Object>());
    }

    public EventInfo(String name, Map<String, Object> properties) {
        this.name = name;
        // The map is kept by reference, not copied, so putProperty writes into the caller's map.
        this.properties = properties;
    }

    public static EventInfo forDialog(View anchor) {
        EventInfo eventInfo = new EventInfo("Dialog");
        eventInfo.setAnchorView(anchor);
        return eventInfo;
    }

    public static EventInfo forPageUnload(String pageName, PageUnloadMetrics pageUnloadMetrics) {
        // Unlike the (Class, String) constructor, this factory also sets the PageUnload kind and
        // stores the metrics under PAGE_UNLOAD_METRICS.
        EventInfo eventInfo = new EventInfo(EventKeys.PAGE_UNLOAD);
        eventInfo.setPageName(pageName);
        eventInfo.setEventType(EventBus.EventKind.PageUnload);
        eventInfo.putProperty(EventKeys.PAGE_UNLOAD_METRICS, pageUnloadMetrics);
        return eventInfo;
    }

    public EventInfo(View root) {
        this("View");
        this.view = root;
    }

    public EventInfo(View root, String name) {
        this(name);
        this.view = root;
    }

    public EventInfo(Class<? extends Activity> activity, String pageName) {
        // Uses the PAGE_UNLOAD name but leaves the event kind unset and stores no metrics.
        this(EventKeys.PAGE_UNLOAD);
        this.activityClass = activity;
        this.pageName = pageName;
    }

    public EventInfo(Class<? extends Activity> activityClass, String fragmentName, String pageName, View anchorView, View view) {
        this(EventKeys.FRAGMENT_LOADED);
        this.activityClass = activityClass;
        this.pageName = pageName;
        this.fragmentName = fragmentName;
        this.anchorView = anchorView;
        this.view = view;
    }

    private void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public int getType() {
        Object type = properties.get("type");
        // Returns 0 when "type" is missing or not an Integer; for example a Long 3 gives 0.
        return type instanceof Integer ? (int)type : 0;
    }

    public String getPageName() {
        return pageName;
    }

    public void setView(View view) {
        this.view = view;
    }

    public int getComposeViewId(){
        Object composeViewId = properties.get(EventKeys.COMPOSE_VIEW_ID);
        // -1 means no Compose view id was stored as an Integer.
        return composeViewId instanceof Integer ?  (int)composeViewId : -1;
    }

    public int getFlutterViewId(){
        Object flutterViewId = properties.get(EventKeys.FLUTTER_VIEW_ID);
        return flutterViewId instanceof Integer ? (int)flutterViewId : -1;
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    public String getFragmentName() {
        return fragmentName;
    }

    public String getName() {
        return name;
    }

    public EventBus.EventKind getEventType() {
        return eventType;
    }

    public Class getActivityClass() {
        return activityClass;
    }

    public void setEventType(EventBus.EventKind Type) {
        eventType = Type;
    }

    public void setActivityClass(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
    }

    public void putProperty(String propertyKey, Object propertyValue) {
        properties.put(propertyKey, propertyValue);
    }

    public <T> T getProperty(String propertyKey) {
        return getTypedProperty(propertyKey);
    }

    /**
     * Returns the type correlating to the propertyKey if has been added via putProperty && if
     * type is not different
     *
     * @param propertyKey to look for.
     * @param <T> returned object type.
     * @return type if found and exists, null if found but not match type.
     */
    private <T> T getTypedProperty(String propertyKey) {
        T propertyValue = null;
        try {
            // Returns null when the key is absent; the cast is unchecked, so the declared T is not
            // verified at this point.
            propertyValue = (T) properties.get(propertyKey);
        } catch (ClassCastException cce) {
            LOG.log('e', "Can't cast object %s for propertyKey %s. returning null", cce, propertyKey);
        }
        return propertyValue;
    }

    public Map<String, Object> getProperties() {
        // Returns the live map, so changes made through it are visible to getProperty.
        return properties;
    }

    public View getView() {
        return view;
    }

    public View getAnchorView() { return anchorView; }
}
