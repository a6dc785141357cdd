/*
 * Declares an event exposing its session id and an integer size.
 */
package com.soltefen.mobile.events;

public interface SizedEvent {
    String getSessionId();
    int getSize();
}
