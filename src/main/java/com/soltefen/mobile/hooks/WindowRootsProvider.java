/*
 * Collects root objects from a WindowManagerGlobal instance passed as a plain Object.
 */
package com.soltefen.mobile.hooks;

import com.soltefen.mobile.errors.GlassboxUnsupportedException;

import java.util.List;

public interface WindowRootsProvider {
    List<Object> collectRootViews(Object windowManagerGlobal) throws GlassboxUnsupportedException;
}
