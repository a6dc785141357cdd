/*
 * A sliding-window filter over a deque of event snapshots that the caller supplies and that is
 * changed in place. `accepts` first drops snapshots that are too old relative to the newest one.
 * Once at least `frameSize` remain, it hands the decision to the subclass's `evaluate` and keeps a
 * run counter of consecutive acceptances. Snapshots hold their view only weakly.
 */
package com.soltefen.mobile.masking;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.view.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.Deque;
import java.util.Iterator;
import java.util.Locale;

public abstract class AbstractEventFilter
        implements StruggleDetector.StruggleTask {

    /**
     * The logger is keyed to `StruggleDetector`, so this class's messages appear under that tag.
     */
    public static final Logger logger = LogFactory.getLogger(StruggleDetector.class);
    public final Deque<EventSnapshot> events;
    public final int frameSize;
    public final int timeRange;

    public int acceptCounter;

    public AbstractEventFilter(Deque<EventSnapshot> events, int frameSize, int timeRange) {
        this.events = events;
        this.frameSize = frameSize;
        this.timeRange = timeRange;
        acceptCounter = 0;
    }

    public int getAcceptCounter() {
        return acceptCounter;
    }

    @Override
    public boolean accepts(EventInfo eventInfo) {
        removeStaleEvents();

        // `accepts` never adds `eventInfo` to the deque; it only judges what is already there,
        // whether passed in through the constructor or reached through `getEvents`.
        if (events.size() >= frameSize) {
            boolean isAccepted = evaluate();
            // The first acceptance of a run jumps straight to `frameSize`, later ones count up,
            // and any rejection resets to 0. With `frameSize` 3 the sequence accept, accept,
            // reject gives 3, 4, 0, so `isFrameReached` is true only on the first acceptance after
            // a reset.
            acceptCounter = (isAccepted) ? (acceptCounter == 0 ? frameSize : acceptCounter + 1) : 0;
            logger.log('d', "isAccepted = %b, acceptCounter = %d", isAccepted, acceptCounter);
            return isAccepted;
        }
        // reset the accept counter if the collection does not have the required number of items
        acceptCounter = 0;
        return false;
    }

    public abstract boolean evaluate();

    public Deque<EventSnapshot> getEvents() {
        return events;
    }

    public final int getFrameSize() {
        return frameSize;
    }

    public final long getTimeRange() {
        return timeRange;
    }

    public void removeStaleEvents() {
        if (!events.isEmpty()) {
            // Age is measured against the last element's timestamp, not the clock. With
            // `timeRange` 500 and a last event at 1000, an entry at 400 (duration 600) is removed,
            // while one at 500 (duration exactly 500) is kept.
            long lastEventTimeStamp = EventSnapshot.getTimeStamp(events.getLast());
            // remove all elements older than the last event time - timeRange
            Iterator<EventSnapshot> iterator = events.iterator();
            while (iterator.hasNext()) {
                EventSnapshot next = iterator.next();
                long duration = lastEventTimeStamp - next.getTimeStamp();
                if (getTimeRange() < duration) {
                    logger.log('d', "removeInvalidEvents - view duration = %d", duration);
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public String toString() {
        return String.format(
                "events=%s ,frame=%d ,timeRange=%d ,acceptCounter=%d",
                events,
                frameSize,
                timeRange,
                acceptCounter);
    }

    public boolean isFrameReached() {
        return acceptCounter == getFrameSize();
    }

    /**
     * Small snapshot of the event data - used as source to evaluate if the
     * event is valid for struggle detection.
     */
    public static class EventSnapshot {
        public final long timeStamp;
        public final Point location;
        /**
         * A weak reference, so a snapshot does not keep its view alive; `getView` and
         * `getViewBounds` return null once the view is collected.
         */
        public final WeakReference<View> weakView;

        public EventSnapshot(EventInfo event) {
            timeStamp = event.getStartTime();
            location = event.getPosition();
            weakView = new WeakReference<>(event.getHostView());
        }

        /**
         * A static twin of the instance getter, used by `removeStaleEvents` on the deque's last
         * element.
         */
        public static long getTimeStamp(EventSnapshot view) {
            return view.timeStamp;
        }

        public Point getLocation() {
            return location;
        }

        /**
         * The rectangle comes from `getLeft`/`getTop`/`getRight`/`getBottom`, so it is in the
         * parent's coordinates, not the screen's.
         */
        public Rect getViewBounds() {
            View view = weakView.get();
            if (view != null)
                return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            return null;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        public View getView() {
            return weakView.get();
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(),
                    "[timeStamp : %d; location : %s; weakView : %s]",
                    timeStamp,
                    location,
                    ViewUtils.toString(weakView.get()));
        }
    }
}
