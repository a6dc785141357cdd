/*
 * Turns each captured EventInfo into a JSON-ready description and attaches it to the event, or
 * tells the caller to discard the event when nothing can be built. process is the entry point:
 * PayLoad events pass through untouched, Debug events become a LogMessage, and every other type
 * goes through buildEventDescription, which hands view-based events to buildViewEvent. Redacted
 * views are reported with MASK or null in place of text, tag and description. The screenChanged
 * flag is shared state: process raises it on Activity and Fragment events, and buildViewEvent
 * consumes it on the next tap or long press to mark that event forced.
 */
package com.soltefen.mobile.masking;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.session.StringBuilders;
import com.soltefen.mobile.events.EventHandler;
import com.soltefen.mobile.events.EventHandler.EventType;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.events.TextInfo;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.payload.EventBuilder;
import com.soltefen.mobile.payload.LogMessage;
import com.soltefen.mobile.json.JsonSerializable;
import com.soltefen.mobile.util.CollectionUtils;
import com.soltefen.mobile.util.OrientationUtils;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.viewtree.AssignableClassMap;
import com.soltefen.mobile.viewtree.ViewInfo;
import com.soltefen.mobile.hybrid.DomEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class responsible for creating an {@link EventBuilder} based on an {@link EventInfo}.
 */
public class EventDescriber extends EventProcessor {

    public static final String BUTTON_TYPE = "Button";
    public static final String CHECKBOX_TYPE = "CheckBox";
    public static final String RADIO_BUTTON_TYPE = "RadioButton";
    public static final String DATE_SELECTOR_TYPE = "DateSelector";
    public static final String ACTIVITY_TYPE = "Activity";
    public static final String ALERT_DIALOG_TYPE = "AlertDialog";
    public static final String WEB_VIEW_TYPE = "WebView";
    public static final String IMAGE_VIEW_TYPE = "ImageView";
    public static final String MASK = "*****";
    public static final String LABEL_TYPE = "Label";

    public static final String INPUT_TYPE = "Input";
    public static final Logger LOGGER = LogFactory.getLogger(EventDescriber.class);
    public static final AssignableClassMap<String> TYPE_NAMES = new AssignableClassMap<>();

    static {
        // mapping the Android types to common type name
        TYPE_NAMES.put(TextView.class, LABEL_TYPE);
        TYPE_NAMES.put(EditText.class, INPUT_TYPE);
        TYPE_NAMES.put(Button.class, BUTTON_TYPE);
        TYPE_NAMES.put(CompoundButton.class, CHECKBOX_TYPE);
        // RadioButton is itself a CompoundButton, so both entries are kept, giving radio buttons
        // their own type name.
        TYPE_NAMES.put(RadioButton.class, RADIO_BUTTON_TYPE);
        TYPE_NAMES.put(DatePicker.class, DATE_SELECTOR_TYPE);
        TYPE_NAMES.put(Activity.class, ACTIVITY_TYPE);
        TYPE_NAMES.put(Dialog.class, ALERT_DIALOG_TYPE);
        TYPE_NAMES.put(WebView.class, WEB_VIEW_TYPE);
        TYPE_NAMES.put(ImageView.class, IMAGE_VIEW_TYPE);
    }

    /**
     * Fallback order for getAttributesFor when ATTRIBUTES_BY_CLASS has no list for the view class;
     * the first attribute with a non-empty value becomes the event name.
     */
    public static final List<ViewAttribute> DEFAULT_ATTRIBUTES = new ArrayList<>(Arrays.asList(
            ViewAttribute.Tag,
            ViewAttribute.Text,
            ViewAttribute.ContentDescription,
            ViewAttribute.Id,
            ViewAttribute.Class
    ));

    /**
     * Per-class attribute lists; the order in each list is the priority order that
     * getFirstAttributeValue walks.
     */
    public static final AssignableClassMap<List<ViewAttribute>> ATTRIBUTES_BY_CLASS = new AssignableClassMap<>();

    static {
        // override default attributes for several view classes
        ATTRIBUTES_BY_CLASS.put(TextView.class, new ArrayList<>(Arrays.asList(
                ViewAttribute.Tag,
                ViewAttribute.Text,
                ViewAttribute.ContentDescription,
                ViewAttribute.Id,
                ViewAttribute.Class
        )));

        ATTRIBUTES_BY_CLASS.put(CompoundButton.class, new ArrayList<>(Arrays.asList(
                ViewAttribute.Tag,
                ViewAttribute.Id,
                ViewAttribute.Text,
                ViewAttribute.Class
        )));

        ATTRIBUTES_BY_CLASS.put(EditText.class, new ArrayList<>(Arrays.asList(
                ViewAttribute.Tag,
                ViewAttribute.Hint,
                ViewAttribute.ContentDescription,
                ViewAttribute.Id,
                ViewAttribute.Class
        )));

        // Web DOM events get only Tag and ContentDescription, so their name never falls back to Id
        // or the class name.
        ATTRIBUTES_BY_CLASS.put(DomEvent.class, new ArrayList<>(Arrays.asList(
                ViewAttribute.Tag,
                ViewAttribute.ContentDescription
        )));

        ATTRIBUTES_BY_CLASS.put(Dialog.class, new ArrayList<>(Arrays.asList(
                ViewAttribute.Tag,
                ViewAttribute.ContentDescription,
                ViewAttribute.Text
        )));
    }

    /**
     * Returned by toString as this processor's short name.
     */
    public static final String NAME = "s";

    // set when an Activity or Fragment event arrives, cleared by the next tap or long press
    public final AtomicBoolean screenChanged;

    /**
     * The AtomicBoolean is held by reference, so whoever passes it in sees the flag raised and
     * reset by this describer.
     */
    public EventDescriber(AtomicBoolean screenChanged) {
        this.screenChanged = screenChanged;
    }

    /**
     * Returns a unless it is null; for example buildViewEvent passes a null view id and "0" and
     * gets "0".
     */
    public static <T> T firstNonNull(T a, T b) {
        return a == null ? b : a;
    }

    /**
     * Generates a human readable description of the view data.
     * Respects redactions.
     *
     * @param viewInfo wanted to describe
     * @return human readable description of the event.
     */
    public static String describeValue(ViewInfo viewInfo) {
        // A redacted view exposes no value at all; callers such as buildViewEvent substitute MASK
        // themselves.
        if (viewInfo.isRedacted()) {
            return null;
        } else {
            Class viewClass = viewInfo.getViewClass();
            // RadioButton extends CompoundButton, so it must be tested first; otherwise radio
            // buttons would report ON/OFF instead of their label.
            if (RadioButton.class.isAssignableFrom(viewClass)) {
                return viewInfo.getText();
            } else if (CompoundButton.class.isAssignableFrom(viewClass)) {
                // Other compound buttons report a state word rather than their text: ON when
                // isSensitive is true, OFF otherwise.
                return viewInfo.isSensitive() ? "ON" : "OFF";
            } else {
                return viewInfo.getText();
            }
        }
    }

    @Override
    public ProcessResult process(EventInfo arg, EventHandler.EventType type) {
        // PayLoad events need no description here
        if (EventHandler.EventType.PayLoad == type) {
            return ProcessResult.Processed;
        }
        // The flag is raised before the description is built so the next tap or long press, even
        // in a later call, is marked forced.
        if (EventHandler.EventType.Activity == type || EventHandler.EventType.Fragment == type) {
            screenChanged.set(true);
        }
        JsonSerializable eventDescription = EventHandler.EventType.Debug == type ?
                buildViewDescription(arg) :
                buildEventDescription(type, arg);

        // Null comes from buildEventDescription when a Touch, View or Dialog event has no ViewInfo
        // context.
        if (eventDescription == null) {
            LOGGER.log('w', StringBuilders.create("Could not build a ViewDescription for ").append(arg.getContext()).toString());
            // we were unable to describe a view, so we don't send it.
            // this can happen when event description is expected to have context but none was provided.
            return ProcessResult.Discard;
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.log('i', "event %s", eventDescription);
            }
            arg.setDescription(eventDescription);
            return ProcessResult.Processed;
        }
    }

    /**
     * Walks the class's attribute list in order and returns the first non-empty value. Example for
     * an EditText list (Tag, Hint, ...): empty resource name, hint "Email" gives "Email". Returns
     * null if every attribute is empty.
     */
    public final String getFirstAttributeValue(ViewInfo viewInfo) {
        String value = null;
        List<ViewAttribute> attributes = getAttributesFor(viewInfo.getViewClass());
        for (ViewAttribute attribute : attributes) {
            value = getAttributeValue(viewInfo, attribute);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    public final String getAttributeValue(ViewInfo viewInfo, ViewAttribute myAttribute) {
        String value;
        switch (myAttribute) {
            case Text:
                // Text and ContentDescription yield null for redacted views, so
                // getFirstAttributeValue skips past them to Id or Class.
                value = viewInfo.isRedacted() ? null : viewInfo.getText();
                break;
            case ContentDescription:
                value = viewInfo.isRedacted() ? null : viewInfo.getDesc();
                break;
            case Hint:
                // Hint, Id, Tag and Class are not affected by redaction.
                value = viewInfo.getHint();
                break;
            case Id:
                value = viewInfo.getId();
                break;
            case Rect:
                value = ViewUtils.rectToString(viewInfo.getVisibleBounds());
                // falls through: the resource name replaces the rect string
            case Tag:
                value = viewInfo.getResourceName();
                break;
            case Class:
                value = viewInfo.getViewClass().getSimpleName();
                break;
            default:
                value = null;
                break;
        }
        return value;
    }

    /**
     * attempts to recognize the given <code>type</code> name.
     *
     * @param type wanted to figure the name for.
     * @return a <code>String</code> representing the given <code>type</code>.
     */
    public final String getTypeName(Class<?> type) {
        // Falls back to the class's simple name when no mapping exists or the mapped name is
        // empty.
        String typeName = TYPE_NAMES.get(type);
        return TextUtils.isEmpty(typeName) ? type.getSimpleName() : typeName;
    }

    /**
     * Moves the texts of entries whose isRender() is false out of the given collection: they are
     * returned and removed in place, so the caller's collection shrinks and its iterator must
     * support remove. Example: three entries where only the second is not rendered returns [its
     * text] and leaves two. Null or empty input returns null; if all are rendered an empty list is
     * returned.
     */
    public final Collection<String> takeUnhandledNames(Collection<TextInfo> textInfos) {
        if (CollectionUtils.isNullOrEmpty(textInfos)) {
            return null;
        }
        final List<String> unhandledText = new ArrayList<>(textInfos.size());
        for (Iterator<TextInfo> it = textInfos.iterator(); it.hasNext(); ) {
            TextInfo textInfo = it.next();
            if (!textInfo.isRender()) {
                unhandledText.add(textInfo.getText());
                it.remove();
            }
        }
        return unhandledText;
    }

    public EventBuilder buildEventDescription(EventType event, EventInfo eventInfo) {
        String resourceId = eventInfo.getTargetName();
        // Used by the screen, key, tilt, web, background and default cases; view-based cases build
        // their own builder in buildViewEvent.
        EventBuilder.Builder builder = EventBuilder.create(eventInfo.getActionType(), eventInfo.getScreenName());
        switch (event) {
            case Touch:
            case View:
            case Dialog:
                ViewInfo viewInfo = eventInfo.getContext();
                // Returning null makes process log a warning and discard the event.
                if (viewInfo == null) {
                    LOGGER.log('w',"View Info is null, there won't be a EventDescription associated with last User event");
                    return null;
                } else {
                  return buildViewEvent(eventInfo);
                }

            case Activity:
            case Fragment:
            case PageUnload:
            case StartScreenName:
                Class<?> type = eventInfo.getTargetClass();
                String name = eventInfo.getScreenName();
                // Without a target class the type stays unset and the name remains the event's
                // screen name.
                if (type != null) {
                    builder.setType(getTypeName(type));
                    if (TextUtils.isEmpty(name)) {
                        name = type.getSimpleName();
                    }
                }

                // Name precedence: the event's screen name, else the class simple name; an
                // Activity's Screen name overrides both when non-empty.
                if ((event == EventType.Activity) && !TextUtils.isEmpty(eventInfo.getScreen().getName())) {
                    name = eventInfo.getScreen().getName();
                }
                // Fragments overwrite the type set above with "Fragment" and are named by the
                // screen title, or its path when the title is empty.
                if (event == EventType.Fragment) {
                    builder = builder.setType("Fragment").setFragment(true);
                    name = TextUtils.isEmpty(eventInfo.getScreen().getTitle()) ? eventInfo.getScreen().getPath() : eventInfo.getScreen().getTitle();
                }
                if (!TextUtils.isEmpty(resourceId)) {
                    builder.setTargetName(resourceId);
                }
                // Name and label are the same value chosen above.
                builder.setName(name)
                        .setScreenName(eventInfo.getScreen().getName())
                        .setLabel(name)
                        .setUnhandledTexts(takeUnhandledNames(eventInfo.getExtras()));
                break;
            case Key:
                builder.setName(eventInfo.getActionType().toString())
                        .setUnhandledTexts(takeUnhandledNames(eventInfo.getExtras()))
                        .setType("Hardware Key");
                break;
            case Tilt:
                // The event index is read as an orientation value and turned into its name.
                builder.setName(OrientationUtils.toOrientationName(eventInfo.getIndex())).setType("Device");
                break;
            case Web:
                // Web events read their DomEvent from getScreenState and take every field from it,
                // not from the view attribute lists.
                DomEvent domEvent = eventInfo.getScreenState();
                builder.setName(domEvent.getIdentifier())
                        .setType(domEvent.getClassName())
                        .setText(domEvent.getInput())
                        .setTag(domEvent.getVisualName())
                        .setBeaconValue(domEvent.getBeaconValue())
                        .setSensitive(domEvent.isSensitive());
                break;
            case AppBackground:
                builder.setName("AppBackground")
                        .setType(eventInfo.getActionType().toString());
                break;
            // Unlisted types still produce an event with only the action type and screen name from
            // create.
            default:
                break;
        }
        return builder.build();
    }

    /**
     * Maps the debug fields of the event onto the LogMessage fields: source index as id, source
     * name as message and source URL as error message.
     */
    public final JsonSerializable buildViewDescription(EventInfo arg) {
        return LogMessage.builder()
                .setId(arg.getSourceIndex())
                .setTimestamp(arg.getStartTime())
                .setMessage(arg.getSourceName())
                .setErrorMessage(arg.getSourceUrl())
                .setPrevious(arg.getItems())
                .build();
    }

    public final List<ViewAttribute> getAttributesFor(Class<?> viewClass) {
        List<ViewAttribute> viewAttributes = ATTRIBUTES_BY_CLASS.get(viewClass);
        return viewAttributes == null ? DEFAULT_ATTRIBUTES : viewAttributes;
    }

    /**
     * Prefers the test tag, else the class simple name.
     */
    public final String getViewName(ViewInfo viewInfo) {
        return TextUtils.isEmpty(viewInfo.getTestTag()) ? viewInfo.getViewClass().getSimpleName() : viewInfo.getTestTag();
    }

    public final EventBuilder buildViewEvent(EventInfo eventInfo) {
        ViewInfo viewInfo = eventInfo.getContext();
        if (viewInfo == null) {
            return null;
        }

        Point topLeft = ViewUtils.getTopLeftViewCoordinate(viewInfo.getVisibleBounds());
        EventBuilder.Builder builder = EventBuilder.builder();
        // An explicit touch point wins; otherwise the top-left corner of the view's visible bounds
        // is used.
        builder.setLocation(eventInfo.getPoint() != null ? eventInfo.getPoint() : topLeft);
        final String text;
        final String tag;
        if (viewInfo.isRedacted()) {
            text = MASK;
            tag = MASK;
        } else {
            text = describeValue(viewInfo);
            tag = viewInfo.getTag();
        }

        int depth = viewInfo.getDepth();
        // A negative depth leaves the index unset on the builder.
        if (depth >= 0) {
            builder.setIndex(depth);
        }

        boolean forced = false;
        // getAndSet consumes the flag, so only the first tap or long press after a screen change
        // is forced; other action types leave the flag raised.
        if (ActionType.isTapOrLongPress(eventInfo.getActionType())) {
            forced = screenChanged.getAndSet(false);
        }
        Class<?> viewClass = viewInfo.getViewClass();
        return builder
                .setActionType(eventInfo.getActionType())
                .setForced(forced)
                .setTag(tag)
                .setText(text)
                .setType(getTypeName(viewClass))
                .setViewName(getViewName(viewInfo))
                .setName(getFirstAttributeValue(viewInfo))
                .setLabel(eventInfo.getScreenName())
                .setScreenName(eventInfo.getScreen().getName())
                .setIdentifier(firstNonNull(viewInfo.getId(), "0"))
                .setEventInfo(eventInfo)
                .setInfo(eventInfo)
                .setSelector(viewInfo.getSelector())
                .setViewId(viewInfo.getViewId())
                .setUnhandledTexts(takeUnhandledNames(eventInfo.getExtras()))
                .setDescription(viewInfo.isRedacted() && viewInfo.getDesc() != null ? MASK : viewInfo.getDesc())
                .build();
    }

    /**
     * Attribute kinds read by getAttributeValue; their priority comes from the list order in
     * DEFAULT_ATTRIBUTES and ATTRIBUTES_BY_CLASS, not from this declaration order.
     */
    public enum ViewAttribute {
        ContentDescription,
        Text,
        Hint,
        Id,
        Class,
        Rect,
        Tag
    }

    @Override
    public String toString() {
        return NAME;
    }
}
