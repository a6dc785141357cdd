/*
 * Wraps a window callback to observe key presses, touches, focus changes, panel preparation and
 * detachment, and records each one under the activity name with a genuine- or repeated-events
 * suffix. Every call is always passed on to the wrapped callback. For key, panel, focus and detach
 * calls, a call counts as genuine only when StackTraces.countStackClasses finds this class at most
 * once on the stack. Touches are judged instead against static last-touch state shared by all
 * instances. Only genuine calls reach the touch detector and the registered listeners.
 */
package com.soltefen.mobile.window;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.soltefen.mobile.agent.LifecycleListeners;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.util.StackTraces;

import java.util.ArrayList;
import java.util.List;

public class TouchWindowCallback extends WindowCallbackWrapper {

    public final static String DISPATCH_TOUCH_EVENT_NAME = "dispatchTouchEvent";
    public final static String ON_WINDOW_FOCUS_CHANGED_NAME = "onWindowFocusChanged";
    public final static String ON_PREPARE_PANEL_NAME = "onPreparePanel";
    public final static String DISPATCH_KEY_EVENT_NAME = "dispatchKeyEvent";
    public static final String ON_DETACHED_FROM_WINDOW_NAME = "onDetachedFromWindow";
    public static final String REPEATED_EVENTS_KEY = "repeatedEvents";
    public static final String GENUINE_EVENTS_KEY = "genuineEvents";
    public static final Logger LOG = LogFactory.getLogger(TouchWindowCallback.class);
    /**
     * Static last-touch values are shared by every instance, so an identical touch arriving again,
     * through any wrapper, is judged a repeat. resetTouchState returns them to zero.
     */
    public static float lastTouchY;
    public static float lastTouchX;
    public static int lastTouchAction;
    public final TouchEventDetector touchDetector;
    public final KeyEventFilter keyEventFilter;
    public static long lastTouchTime;
    public final int callbackId;
    public final String activityName;
    public final EventRecorder eventRecorder;
    /**
     * Listeners are notified only on genuine calls; the add methods ignore null.
     */
    public final List<LifecycleListeners.ObjectEventListener> lifecycleListeners = new ArrayList<>();
    public final List<LifecycleListeners.ObjectVisibilityListener> keyListeners = new ArrayList<>();


    public TouchWindowCallback(Window.Callback callback, TouchEventDetector touchDetector, String activityName,
                               int id, EventRecorder recorder) {
        //noinspection all
        super(callback);
        // A missing detector fails at construction instead of on the first touch.
        if (touchDetector == null) {
            throw new NullPointerException("TouchEventDetector can't be null");
        }
        callbackId = id;
        this.touchDetector = touchDetector;
        this.keyEventFilter = new KeyEventFilter();
        this.activityName = activityName;
        this.eventRecorder = recorder;
        LOG.log('d', "Create window callback for a window associated with Activity %s", activityName);
    }

    /**
     * True only for ACTION_DOWN of Back or Menu, so the key-up of the same press does not notify
     * listeners a second time.
     */
    public static class KeyEventFilter {

        public boolean isBackOrMenuKey(KeyEvent keyEvent) {
            return (keyEvent.getAction() == KeyEvent.ACTION_DOWN
                    && (KeyEvent.KEYCODE_BACK == keyEvent.getKeyCode()
                    || KeyEvent.KEYCODE_MENU == keyEvent.getKeyCode()));
        }
    }

    public static void resetTouchState(){
        lastTouchY = 0;
        lastTouchX = 0;
        lastTouchAction = 0;
        lastTouchTime = 0;
    }

    public final void notifyKeyPressed(int keyCode) {
        for (LifecycleListeners.ObjectVisibilityListener l : keyListeners) {
            // Menu maps to onObjectShown and Back to onObjectHidden; any other key is ignored.
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    l.onObjectShown(this);
                    break;
                case KeyEvent.KEYCODE_BACK:
                    l.onObjectHidden(this);
                    break;
                default:
                    // Do Nothing
            }
        }
    }

    public void addKeyListener(LifecycleListeners.ObjectVisibilityListener listener) {
        if (listener != null) {
            keyListeners.add(listener);
        }
    }

    public void addLifecycleListener(LifecycleListeners.ObjectEventListener listener) {
        if (listener != null) {
            lifecycleListeners.add(listener);
        }
    }

    public final void recordEvent(String name, boolean duplicate) {
        // true selects the genuineEvents suffix. For example, activity "Main" with a genuine touch
        // records "dispatchTouchEvent_genuineEvents".
        final String sufix = duplicate ? GENUINE_EVENTS_KEY : REPEATED_EVENTS_KEY;
        eventRecorder.record(activityName, name + "_" + sufix);
    }


    public int getCallbackId() {
        return callbackId;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            LOG.log('d', "dispatchKeyEvent keyEvent = %s  this.hash() = %s", event.getEventTime(), this.hashCode());
            // A count of at most one means this wrapper is not being called from within another
            // frame of this class, so the call is treated as the outermost, genuine one.
            boolean duplicateFramework = StackTraces.countStackClasses(TouchWindowCallback.class.getName()) <= 1;
            if (duplicateFramework) {//check if event came from framework
                LOG.log('d', "dispatchKeyEvent not duplicate!! keyEvent = %s  this.hash() = %s", event.getEventTime(), this.hashCode());
                recordEvent(DISPATCH_KEY_EVENT_NAME, true);
                if (keyEventFilter.isBackOrMenuKey(event)) {
                    notifyKeyPressed(event.getKeyCode());
                }
            } else {
                recordEvent(DISPATCH_KEY_EVENT_NAME, false);
            }
        } catch (Throwable thr) {
            LOG.log('e', "failed to dispatchKeyEvent", thr);
        }
        // super is called outside the try, so the wrapped callback receives the event even when
        // recording or a listener throws.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        try {
            LOG.log('d', "dispatchTouchEvent motionEvent EventTime = %s this.hash() =  %s", motionEvent.getEventTime(), this.hashCode());
            // The same event time, coordinates and action mean a repeat; a repeat leaves the
            // stored state unchanged, so a third identical call is a repeat too.
            if ( lastTouchTime == motionEvent.getEventTime() && motionEvent.getX() == lastTouchX &&
                    motionEvent.getY() == lastTouchY && motionEvent.getAction() == lastTouchAction) {
                recordEvent(DISPATCH_TOUCH_EVENT_NAME, false);
            } else {
                recordEvent(DISPATCH_TOUCH_EVENT_NAME, true);
                lastTouchTime = motionEvent.getEventTime();
                lastTouchX = motionEvent.getX();
                lastTouchY = motionEvent.getY();
                lastTouchAction = motionEvent.getAction();
                LOG.log('d', "dispatchTouchEvent not duplicate!! motionEvent EventTime = %s this.hash() =  %s", motionEvent.getEventTime(), this.hashCode());
                // Only genuine touches reach the detector, so one physical touch is analysed once.
                touchDetector.onTouchEvent(motionEvent);
            }
        } catch (Throwable thr) {
            LOG.log('e', "failed to handle touch event", thr);
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * Focus gained maps to onThirdEvent, blur to onFirstEvent, and detachment to onSecondEvent.
     */
    public final void notifyWindowFocused() {
        for (LifecycleListeners.ObjectEventListener l : lifecycleListeners) {
            l.onThirdEvent(this);
        }
    }

    public final void notifyWindowBlurred() {
        for (LifecycleListeners.ObjectEventListener l : lifecycleListeners) {
            l.onFirstEvent(this);
        }
    }

    public final void notifyWindowDetached() {
        for (LifecycleListeners.ObjectEventListener l : lifecycleListeners) {
            l.onSecondEvent(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        try {
            LOG.log('d', "onDetachedFromWindow " + " this.hash() = %s", this.hashCode());
            boolean duplicateFramework = StackTraces.countStackClasses(TouchWindowCallback.class.getName()) <= 1;
            if (duplicateFramework) {//check if event came from framework
                LOG.log('d', "onDetachedFromWindow not duplicate!! " + " this.hash() = %s", this.hashCode());
                recordEvent(ON_DETACHED_FROM_WINDOW_NAME, true);
                notifyWindowDetached();
            } else {
                recordEvent(ON_DETACHED_FROM_WINDOW_NAME, false);
            }
        } catch (Throwable thr) {
            LOG.log('e', "failed to onDetachedFromWindow", thr);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onPreparePanel(int featureId, View v, Menu menu) {
        try {
            LOG.log('d', "onPreparePanel view = %s  menu = %s this.hash() = %s", v, menu, this.hashCode());
            boolean duplicateFramework = StackTraces.countStackClasses(TouchWindowCallback.class.getName()) <= 1;
            if (duplicateFramework) {//check if event came from framework
                LOG.log('d', "onPreparePanel not duplicate!! view = %s  menu = %s this.hash() = %s", v, menu, this.hashCode());
                recordEvent(ON_PREPARE_PANEL_NAME, true);
                // Preparing a panel notifies listeners of blur, the same as losing focus.
                notifyWindowBlurred();
            } else {
                recordEvent(ON_PREPARE_PANEL_NAME, false);
            }
        } catch (Throwable thr) {
            LOG.log('e', "failed to handle prepare panel", thr);
        }
        return super.onPreparePanel(featureId, v, menu);
    }

    @Override
    public void onWindowFocusChanged(boolean b) {
        try {
            LOG.log('d', "onWindowFocusChanged b = %s this.hash() = %s", b, this.hashCode());
            boolean duplicateFramework = StackTraces.countStackClasses(TouchWindowCallback.class.getName()) <= 1;
            if (duplicateFramework) {//check if event came from framework
                LOG.log('d', "onWindowFocusChanged not duplicate!! b = %s this.hash() = %s", b, this.hashCode());
                recordEvent(ON_WINDOW_FOCUS_CHANGED_NAME, true);
                // false means focus was lost and true means it was gained; each is forwarded to
                // the matching notify method.
                if (!b) {
                    LOG.log('d', "Window lost focus");
                    notifyWindowBlurred();
                } else {
                    LOG.log('d', "Window gained focus");

                    notifyWindowFocused();
                }
            } else {

                recordEvent(ON_WINDOW_FOCUS_CHANGED_NAME, false);
            }
        } catch (Throwable thr) {
            LOG.log('e', "failed to handle focus lost", thr);
        }
        super.onWindowFocusChanged(b);
    }
}
