/*
 * Logs the class name of each visited view at level 'd'. Each name is indented by one space per
 * internalTraverse frame on the current call stack, so nested views appear deeper. The buffer is
 * reset for every view, and traversal always continues.
 */
package com.soltefen.mobile.log;

import android.view.View;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.util.StackTraces;
import com.soltefen.mobile.viewtree.ViewTraversal;

public class ViewTreeLogger extends ViewTraversal.AbstractViewVisitor {

    public final StringBuilder buffer = new StringBuilder();
    public final Logger logger;

    public ViewTreeLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public ViewTraversal.TraversalResult visitView(View view) {
        buffer.setLength(0);
        final int depth = StackTraces.countStackMethods("internalTraverse");
        for (int d = 0; d < depth; ++d) {
            buffer.append(" ");
        }
        buffer.append(view.getClass().getName());
        logger.log('d', buffer.toString());
        return ViewTraversal.TraversalResult.Continue;
    }
}
