/*
 * Declares a single yes-or-no query, isOpen, for implementers to answer.
 */
package com.soltefen.mobile.agent;

public interface Gate {

    boolean isOpen();
}
