/*
 * Forms a singly linked chain of processing stages that share one event. A caller links the stages
 * with setNext and then calls dispatch on the first stage. Each stage runs its own process, logs
 * how long that took when debug logging is on, and then forwards the same event and type to its
 * next stage. A Discard result ends the chain by throwing. A null next marks the last stage.
 */
package com.soltefen.mobile.masking;

import com.soltefen.mobile.events.EventHandler;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.errors.ProcessingAbortedException;
import com.soltefen.mobile.errors.EventProcessingException;
import com.soltefen.mobile.errors.GlassboxBaseException;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.viewelement.ServiceLocator;

public abstract class EventProcessor implements ProcessingStage {

    public static final Logger LOG = LogFactory.getLogger(EventProcessor.class);

    public enum ProcessResult {
        Discard,
        Processed
    }

    public ProcessingStage next;

    public boolean verbose;

    public ServiceLocator context;

    public EventProcessor() {
    }

    public EventProcessor(ServiceLocator context) {
        this.context = context;
    }

    public abstract ProcessResult process(EventInfo lastEvent, EventHandler.EventType eventType) throws EventProcessingException;

    @Override
    public ProcessingStage getNext() {
        return next;
    }

    @Override
    public void dispatch(EventHandler.EventType eventType, EventInfo lastEvent) throws GlassboxBaseException {
        // The measured time covers only this stage's process call, not the later stages dispatched
        // below.
        long start = System.currentTimeMillis();
        ProcessResult result = process(lastEvent, eventType);
        boolean isDebugMode = LOG.isDebugEnabled();
        if (verbose && isDebugMode) {
            LOG.log('d', "==================================================================");
        }
        if(isDebugMode) {
            LOG.log('d', "Processor %s processing time took %d", toString(), System.currentTimeMillis() - start);
        }
        if (result == ProcessResult.Discard) {
            // Stages after this one never see the event, and the exception propagates out through
            // every earlier dispatch call.
            throw new ProcessingAbortedException(String.format("Event aborted at processor %s", this));
        }
        ProcessingStage next = this.next;
        if (next != null) {
            // Forwarding is recursive, so each stage's dispatch returns only after all later
            // stages have finished.
            next.dispatch(eventType, lastEvent);
        }
    }

    @Override
    public void setNext(ProcessingStage next) {
        this.next = next;
    }

    public void enableVerbose() {
        verbose = true;
    }
}
