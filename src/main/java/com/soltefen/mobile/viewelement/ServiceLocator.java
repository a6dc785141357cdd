package com.soltefen.mobile.viewelement;

/** Gives the agent's parts to each other by service id. */
public interface ServiceLocator {

    <T> T getService(int id);
}
