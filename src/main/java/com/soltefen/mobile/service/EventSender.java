/*
 * Request handler that also looks up a base or plain handler by int type.
 */
package com.soltefen.mobile.service;

import com.soltefen.mobile.dispatch.BaseEventRequest;
import com.soltefen.mobile.dispatch.EventRequest;

public interface EventSender extends EventRequest {

    BaseEventRequest getBaseHandler(int type);

    EventRequest getHandler(int type);
}
