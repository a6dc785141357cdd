/*
 * Submits a service request's events and reports the outcome as a DispatchResult.
 */
package com.soltefen.mobile.dispatch;

import com.soltefen.mobile.events.EventConfig;
import com.soltefen.mobile.service.ServiceRequest;

public interface EventRequest<D extends EventConfig> {
    DispatchResult submit(ServiceRequest<D> request);
}
