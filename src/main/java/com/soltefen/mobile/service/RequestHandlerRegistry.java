package com.soltefen.mobile.service;

import android.content.Context;

import com.soltefen.mobile.crawl.ReportStoreFactory;
import com.soltefen.mobile.dispatch.BaseEventRequest;
import com.soltefen.mobile.dispatch.DispatchEventsRequest;
import com.soltefen.mobile.dispatch.DispatchResult;
import com.soltefen.mobile.dispatch.EventRequest;
import com.soltefen.mobile.events.Event;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes a request type to its handler. Types without an entry are answered with a not-accepted
 * result instead of an exception.
 */
public class RequestHandlerRegistry implements EventSender {
    public static final Logger logger = LogFactory.getLogger(RequestHandlerRegistry.class);

    public final Map<Integer, EventRequest> requestHandlers;

    public RequestHandlerRegistry(Map<Integer, EventRequest> requestHandlers) {
        this.requestHandlers = requestHandlers;
    }

    public static RequestHandlerRegistry create(Context context, ConfigRequest configRequest) {
        Map<Integer, EventRequest> handlerMap = new HashMap<Integer, EventRequest>();
        logger.log('d', "populate request handlers map");
        // Requests 0 and 5 share one batching flusher, since both carry events, only by different
        // routes. Request 1 gets its own flusher that asks for an immediate flush.
        EventHandler eventHandler = new EventHandler(context, false);
        handlerMap.put(0, new DispatchEventsRequest<Event>(context, configRequest, eventHandler));
        handlerMap.put(5, new DispatchEventsRequest<Event>(context, configRequest, eventHandler));
        EventHandler immediateEventHandler = new EventHandler(context, true);
        handlerMap.put(1, new DispatchEventsRequest<Event>(context, configRequest, immediateEventHandler));
        return new RequestHandlerRegistry(handlerMap);
    }

    public static class EventHandler implements DispatchEventsRequest.BatchFlusher<Event> {

        public final Context context;
        public final boolean immediate;

        public EventHandler(Context context, boolean immediate) {
            this.context = context;
            this.immediate = immediate;
        }

        @Override
        public boolean needsFlush() {
            return immediate;
        }

        @Override
        public void flush(Iterable<Event> batch) {
            // A new store is created for each flushed batch.
            new ReportStoreFactory(context).createStore().append(batch);
        }
    }

    @Override
    public DispatchResult submit(ServiceRequest request) {
        EventRequest handler = requestHandlers.get(request.getRequestType());
        if (handler != null) {
            return handler.submit(request);
        }
        logger.log('w', "No handler for request handler %s", request.getRequestType());
        return new DispatchResult(false);
    }

    @Override
    public EventRequest getHandler(int type) {
        return requestHandlers.get(type);
    }

    /**
     * Returns null when the type has no handler or its handler is not a BaseEventRequest.
     */
    @Override
    public BaseEventRequest getBaseHandler(int type) {
        EventRequest handler = getHandler(type);
        if(handler instanceof BaseEventRequest){
            return (BaseEventRequest) handler;
        }
        return null;
    }
}
