package com.soltefen.mobile.agent;

/** Starts recording once the configuration says the session is monitored. */
public interface SessionStarter {

    void start();
}
