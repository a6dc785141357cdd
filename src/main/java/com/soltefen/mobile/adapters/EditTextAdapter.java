/*
 * Hooks EditText views so that leaving a field with changed text is reported as an event. adapt
 * wraps the view's existing focus listener in a FocusListenerProxy, which starts a timer and
 * snapshots the text; on focus gain it restarts timing, on focus loss it dispatches
 * ViewFocusedChanged if the text differs from the snapshot, and then it forwards the call to the
 * wrapped listener. restore runs the same check for a view that still holds focus.
 */
package com.soltefen.mobile.adapters;

import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.soltefen.mobile.event.EventBus;
import com.soltefen.mobile.event.EventInfo;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.util.ElapsedTimer;
import com.soltefen.mobile.util.StackTraces;
import com.soltefen.mobile.util.Stopwatch;
import com.soltefen.mobile.viewelement.ActivityTracker;

public class EditTextAdapter extends AbstractViewAdapter {

    public static final Logger LOGGER = LogFactory.getLogger(EditTextAdapter.class);
    public final EventBus eventDispatcher;
    public final ActivityTracker contextSource;

    public EditTextAdapter(EventBus eventDispatcher, ActivityTracker contextSource) {
        super(EditText.class);
        this.eventDispatcher = eventDispatcher;
        this.contextSource = contextSource;
    }

    @Override
    /**
     * Wraps the view's focus listener with a proxy that reports focus changes.
     */
    public boolean adapt(View target) {
        if (target == null) {
            return false;
        }

        // check if target view already has the proxy listener
        View.OnFocusChangeListener previousListener = target.getOnFocusChangeListener();
        boolean originalListenerExists = previousListener != null;
        // A view that already carries a proxy is left alone, so adapting twice never stacks
        // proxies or reports twice.
        if (originalListenerExists && previousListener instanceof FocusListenerProxy) {
            LOGGER.log('d', "edit text wasn't injected as it's already have a trackly listener.");
            return false;
        }
        // The activity name is read once here, so every later event from this field reports the
        // activity current at adaptation.
        target.setOnFocusChangeListener(new FocusListenerProxy(previousListener, new ElapsedTimer(), contextSource.getActivityName(), target));
        LOGGER.log('d', "editText injected with trackly focus listener proxy, edit text had listener : %b", originalListenerExists);
        return true;
    }

    @Override
    public boolean restore(View v) {
        if (v == null) {
            return false;
        }
        View.OnFocusChangeListener listener = v.getOnFocusChangeListener();
        // restore keeps the proxy in place and sends a pending focus-lost event as if focus had
        // left; nothing is sent if the text is unchanged.
        if (listener instanceof FocusListenerProxy) {
            ((FocusListenerProxy)listener).sendFocusEvent(v);
            return true;
        }
        return false;
    }

    public class FocusListenerProxy implements View.OnFocusChangeListener {
        public final View.OnFocusChangeListener delegate;
        public final Stopwatch focusTimer;
        public final String contextName;
        public final CharSequence emptyText = Editable.Factory.getInstance().newEditable(" ");
        public CharSequence lastText;

        public FocusListenerProxy(View.OnFocusChangeListener delegate, Stopwatch focusTime, String context, View target) {
            this.delegate = delegate;
            this.focusTimer = focusTime;
            focusTime.start();
            contextName = context;
            captureText(target);
        }

        /**
         * Precondition: target must be an EditText or the cast throws. TextUtils.equals compares
         * contents, so a snapshot "abc" against a field holding "abc" gives false, against "abcd"
         * true; a single space counts as empty.
         */
        public final boolean hasUserText(View target) {
            Editable text = ((EditText)target).getText();

            return !TextUtils.isEmpty(text)
                    && !TextUtils.equals(emptyText, text)
                    && !TextUtils.equals(lastText, text);
        }

        // reports a focus-lost event when the text changed since it was last captured
        public void sendFocusEvent(View target) {
            if(hasUserText(target)) {
                // Re-capturing before dispatch makes the new text the baseline, so a second focus
                // loss without edits sends nothing.
                captureText(target);
                EventInfo ei = new EventInfo(target);
                ei.putProperty("Focus", Boolean.FALSE);
                ei.putProperty("FocusTime", focusTimer.end());
                ei.putProperty("Context", contextName);
                eventDispatcher.dispatch(EventBus.EventKind.ViewFocusedChanged, ei);
            }
        }

        public final void captureText(View target) {
            if (target instanceof TextView) {
                CharSequence targetText = ((TextView) target).getText();
                // toString() keeps a fixed copy; storing the live Editable would make every later
                // comparison equal.
                lastText = targetText != null ? targetText.toString() : null;
            } else {
                lastText = "";
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // A count above one from StackTraces.countStackClasses is treated as possible
            // recursion, and the call returns without timing, reporting or calling the wrapped
            // listener.
            if (StackTraces.countStackClasses(this.getClass().getName()) > 1) {
                LOGGER.log('w', "detecting possible recursion call state. aborting...");
                return;
            }
            if(hasFocus) {
                focusTimer.start();
            }
            if(!hasFocus) {
                sendFocusEvent(v);
            }

            LOGGER.log('d', "view %s has focus %b", ViewUtils.getViewIDName(v), hasFocus);
            // The original listener, if any, is called after the proxy has sent its event.
            if (delegate != null) {
                delegate.onFocusChange(v, hasFocus);
            }
        }
    }
}
