/*
 * Contract shared by the CPU samplers: sample records a reading, getSamples lists recent results.
 */
package com.soltefen.mobile.cpu;

import java.util.List;

public interface SessionState {
    void sample();

    boolean isSupported();

    List<Integer> getSamples();
}
