/*
 * Sends a batch of events one by one through the shared transport, stopping at the first rejected
 * event. Each event sends itself and adds to one DispatchTotals shared across the batch; events of
 * payload kind 1 also feed the duration and size figures that are logged and returned at the end.
 * Only a fully sent batch reaches the BatchFlusher, and only when it asks for a flush. apply lets
 * the class serve as a function from a list of events to the collection that gets sent.
 */
package com.soltefen.mobile.dispatch;

import android.content.Context;

import com.soltefen.mobile.events.EventConfig;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.service.ConfigRequest;
import com.soltefen.mobile.session.StringBuilders;
import com.soltefen.mobile.util.ThrowingFunction;

import java.util.Collection;
import java.util.List;

public class DispatchEventsRequest<D extends EventConfig> extends BaseEventRequest<D>  implements ThrowingFunction {
    public static final Logger logger = LogFactory.getLogger(DispatchEventsRequest.class);
    public final BatchFlusher<D> flusher;


    public DispatchEventsRequest(Context context, ConfigRequest transport, BatchFlusher<D> flusher) {
        super(context,transport);
        this.flusher = flusher;
        }

    public DispatchResult sendEvents(Collection<D> events){
        DispatchTotals totals = new DispatchTotals();
        logger.log('d', StringBuilders.create("DispatchEventsRequest : events total num: ").append(events.size()).toString());
        int loops = 0;
        long duration1 = 0;
        long duration2 = 0;
        int size = 0;
        int sizeNew = 0;
        for (D event : events) {
            long startTime = System.currentTimeMillis();
            // On the first rejection the result carries loops, the count of events already
            // accepted, and the flusher is skipped; a failure on the fourth event returns accepted
            // false with count 3.
            if(!sendEvent(event,totals)){
             logger.log('w',"Failed sending event %s to server",event);
             return new DispatchResult(false, loops);
            }
            if(event.getPayloadKind() == 1){
                duration1 += System.currentTimeMillis() - startTime;
                // Adds the current value of the totals object, which every send in this batch
                // writes to, rather than a figure for this event alone.
                duration2 += totals.getDuration();
                size += event.getWeight();
                sizeNew += totals.getSize();
              }
            loops++;
            // Pause briefly after every 10 events
            if(loops % 10 == 0){
             pause(500);
            }
        }
        if(flusher.needsFlush()){
            flusher.flush(events);
        }
        logger.log('d',"sending event new duration %s , old duration %s,  new size %s , old size %s",duration2,duration1,sizeNew,size);
        // The summed duration is cast from long to int to fit the result.
        return new DispatchResult(true,loops,sizeNew,(int) duration2);
    }

    @Override
    public DispatchResult submitEvents(List<D> events) {
        return sendEvents(events);
    }


    @Override
    public Object apply(Object o) throws Exception {
        // The cast is unchecked: a non-List argument throws ClassCastException here, while wrong
        // element types surface only later.
        return toCollection((List<D>)o);
    }

    public final boolean sendEvent(D event, DispatchTotals totals) {
        boolean accepted = event.send(transport,totals);
        if(!accepted){
            logger.log('e',"Failed sending Message event object to soltefen server");
        }
        return accepted;
    }

    /**
     * Returns the same list, not a copy.
     */
    public Collection<D> toCollection(List<D> events) {
        return events;
    }

    /**
     * Flushes dispatched events after a batch has been sent
     * @param <D> EventConfig type
     */
    public interface BatchFlusher<D extends EventConfig>{

        /**
         *@return true if flushing is required
        **/
        boolean needsFlush();

        /**
         * Flush the given collection of {D extends EventConfig}
         * @param configs collection to flush
         */
        void flush(Iterable<D> configs);
    }
}
