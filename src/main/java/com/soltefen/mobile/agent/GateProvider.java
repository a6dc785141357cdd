/*
 * Declares three ways to get a Gate: plain, with a create flag, or from events and an open flag.
 */
package com.soltefen.mobile.agent;

import com.soltefen.mobile.events.Event;

import java.util.List;

public interface GateProvider {

    Gate getGate();

    Gate getGate(boolean create);

    Gate getGate(List<Event> events, boolean open);
}
