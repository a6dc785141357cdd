/*
 * Attaches a user-event description to each event, falling back to a generic View description for
 * touches and discarding events that cannot be described at all.
 */
package com.soltefen.mobile.masking;

import com.soltefen.mobile.events.EventHandler.EventType;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.payload.EventBuilder;
import com.soltefen.mobile.window.EventCoordinates;

import java.util.concurrent.atomic.AtomicBoolean;

public class UserEventDescriber extends EventDescriber {

    public static Logger LOG = LogFactory.getLogger(UserEventDescriber.class);

    public UserEventDescriber() {
        super(new AtomicBoolean());
    }

    @Override
    public ProcessResult process(EventInfo info, EventType eventType) {
        EventBuilder eventDesc = buildEventDescription(eventType, info);

        // If no description could be built for a touch event, describe it as a plain view
        if (eventDesc == null && EventType.Touch == eventType) {
            // The fallback uses only the touch coordinates and screen name; the path type stays
            // null when the event has no context.
            EventCoordinates coords = info.getViewData();
            String pathType = info.getContext() != null ? info.getContext().getPathType() : null;
            eventDesc = EventBuilder.newBuilder(info.getActionType(), info.getScreenName()).setX(coords.getX()).setPathType(pathType).setY(coords.getY()).setViewType( "View").build();

        }
        // Non-touch events reach here whenever buildEventDescription returns null, since only
        // touches have a fallback.
        if (eventDesc == null) {
            LOG.log('w', "Could not build a ViewDescription for "+info.getContext());
            return ProcessResult.Discard;
        }

        if (LOG.isDebugEnabled()) {
            LOG.log('i', "user Event %s", eventDesc);
        }
        info.setDescription(eventDesc);
        return ProcessResult.Processed;
    }
}
