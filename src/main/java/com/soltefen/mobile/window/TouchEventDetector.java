package com.soltefen.mobile.window;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.hooks.ViewInfo;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the touch events of one window (or popup) into taps, long presses, scrolls, swipes and zooms,
 * reported to a {@link TouchEventListener} with screen coordinates.
 */
public class TouchEventDetector {

    public static final Logger LOG = LogFactory.getLogger(TouchEventDetector.class);

    /** Receives the detected touches and gestures. */
    public interface TouchEventListener {
        void onTouchEvent(Object source, EventCoordinates coordinates, ActionType action, View targetView);

        void onGestureEvent(Object source, EventCoordinates start, EventCoordinates end, ActionType action, View targetView);
    }

    public final ViewInfo target;
    public final TouchEventListener listener;
    public final int touchSlop;
    public final int minFlingVelocity;
    public final long longPressTimeout;

    public EventCoordinates start;
    public EventCoordinates last;
    public long downTime;
    public int maxPointers;
    public boolean moved;

    public TouchEventDetector(Context context, ViewInfo target, TouchEventListener listener) {
        this.target = target;
        this.listener = listener;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downTime = event.getEventTime();
                start = coordinatesOf(event);
                last = start;
                maxPointers = 1;
                moved = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (start != null && event.getPointerCount() > maxPointers) {
                    // a new finger: the gesture starts again from the current positions
                    maxPointers = event.getPointerCount();
                    start = coordinatesOf(event);
                }
                last = coordinatesOf(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (start != null) {
                    EventCoordinates current = coordinatesOf(event);
                    if (event.getPointerCount() == maxPointers) {
                        last = current;
                    }
                    if (distance(start.get(0), current.get(0)) > touchSlop) {
                        moved = true;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (start != null && event.getPointerCount() == maxPointers) {
                    last = coordinatesOf(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (start != null) {
                    EventCoordinates end = maxPointers > 1 ? last : coordinatesOf(event);
                    report(end, event.getEventTime() - downTime);
                }
                start = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                start = null;
                break;
            default:
        }
    }

    public final void report(EventCoordinates end, long duration) {
        View targetView = target != null ? target.getDecorRootView() : null;
        try {
            if (maxPointers > 1 && start.size() > 1 && end.size() > 1) {
                double before = distance(start.get(0), start.get(1));
                double after = distance(end.get(0), end.get(1));
                if (Math.abs(after - before) > touchSlop) {
                    listener.onGestureEvent(this, start, end, after > before ? ActionType.ZoomIn : ActionType.ZoomOut, targetView);
                    return;
                }
            }
            if (!moved && distance(start.get(0), end.get(0)) <= touchSlop) {
                listener.onTouchEvent(this, start, duration >= longPressTimeout ? ActionType.LongPress : ActionType.Tap, targetView);
                return;
            }
            double velocity = duration > 0 ? distance(start.get(0), end.get(0)) * 1000d / duration : Double.MAX_VALUE;
            listener.onGestureEvent(this, start, end, velocity >= minFlingVelocity ? ActionType.Swipe : ActionType.Scroll, targetView);
        } catch (Exception e) {
            LOG.log('e', "Failed reporting touch event", e);
        }
    }

    /** Screen positions of the pointers. */
    public static EventCoordinates coordinatesOf(MotionEvent event) {
        float dx = event.getRawX() - event.getX();
        float dy = event.getRawY() - event.getY();
        List<Point> points = new ArrayList<>();
        for (int i = 0; i < event.getPointerCount(); i++) {
            points.add(new Point(Math.round(event.getX(i) + dx), Math.round(event.getY(i) + dy)));
        }
        return new EventCoordinates(event.getEventTime(), points);
    }

    public static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }
}
