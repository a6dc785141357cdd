package com.soltefen.mobile.events;

import java.util.Collection;

/**
 * KeyedEventQueue keeps the first countFitting elements and requeues the rest.
 */
public interface BatchPolicy <S>{

    /**
     * Counts how many of the leading events pass the policy.
     * @return number of events passing the policy.
     */
    int countFitting(Collection<S> bucket);
}
