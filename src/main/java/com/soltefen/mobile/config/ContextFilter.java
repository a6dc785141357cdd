package com.soltefen.mobile.config;

import android.content.Context;

/**
 * Filter interface limiting logic to match Android Context.
 *
 */
public interface ContextFilter {

    /**
     * Tests whether or not the specified context matches the requirement.
     *
     * @param ctx the context to be tested
     * @return returns if the {@link Context} is a match or not
     */
    boolean accepts(Context ctx);
}
