/*
 * Runs as one stage of the event processing chain and hands EditText views to the view adapter
 * registry for adapting. A touch event adapts the touched view when its class is EditText or a
 * subclass of it. An activity event adapts the currently focused view of the top tracked element,
 * but only when the "sdkType" setting is not "ReactNative". Every other event type is ignored.
 * Every path that returns gives Processed, so the chain always moves on to the next stage.
 */
package com.soltefen.mobile.masking;

import android.view.View;
import android.widget.EditText;

import com.soltefen.mobile.adapters.ViewAdapterRegistry;
import com.soltefen.mobile.service.ServiceSettings;
import com.soltefen.mobile.events.EventHandler;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.errors.GlassboxStateException;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.viewelement.ActivityTracker;
import com.soltefen.mobile.viewelement.ServiceLocator;
import com.soltefen.mobile.viewtree.ViewInfo;

public class EditTextProcessor extends EventProcessor {

    public static final Logger LOG = LogFactory.getLogger(EditTextProcessor.class);
    public static final String NAME = "a";

    public final ActivityTracker viewSource;
    public final ViewAdapterRegistry adapter;
    /**
     * Computed once in the constructor and never re-read, so a later change to "sdkType" has no
     * effect on this instance.
     */
    public final boolean adaptOnActivity;

    public EditTextProcessor(ServiceLocator locator, ActivityTracker viewSource) {
        super(locator);
        this.viewSource = viewSource;
        adapter = (ViewAdapterRegistry) locator.getService(8);
        ServiceSettings configStore = (ServiceSettings) locator.getService(3);
        // The literal is the receiver of equals, so a null setting gives true and adapting stays
        // on; only the exact string "ReactNative" turns it off.
        adaptOnActivity = !"ReactNative".equals(configStore.getValue("sdkType"));
    }

    @Override
    public ProcessResult process(EventInfo event, EventHandler.EventType eventType) {
        // Event types other than Touch and Activity fall through untouched and still return
        // Processed.
        switch (eventType) {
            case Touch:
                processTouch(event);
                break;
            case Activity:
                if (adaptOnActivity) {
                    adaptFocusedView();
                } else {
                    LOG.log('d', "Avoid adapting focused view due to startup condition");
                }
                break;
        }
        return ProcessResult.Processed;
    }

    public final void processTouch(EventInfo event) {
        ViewInfo viewInfo = event.getContext();
        if (null == viewInfo) {
            LOG.log('e', "Event trigger is touch and view info is null, unexpected state...");
            // A touch with no view info throws instead of returning Discard, so the failure
            // reaches the caller rather than stopping the chain through the normal path.
            throw new GlassboxStateException("View info for trigger method Touch is null");
        }
        if (EditText.class.isAssignableFrom(viewInfo.getViewClass())) {
            LOG.log('d', "The touch action was preformed on an EditText View!");

            if (adapter.adaptView(event.getHostView())) {
                LOG.log('d', "successfully adapted edit text");
            }
        }
    }

    public final void adaptFocusedView() {
        View focused = viewSource.getTopElement().getFocusedView();
        // A null focused view fails the instanceof test, so nothing is adapted when no view has
        // focus.
        if (focused instanceof EditText && adapter.adaptView(focused)) {
            LOG.log('d', "successfully adapted edit text");
        }
    }

    @Override
    public String toString() {
        return NAME;
    }
}
