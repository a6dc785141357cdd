/*
 * Debug helper that logs a ViewGroup's hierarchy at debug level: the root's description, then each
 * descendant on its own line, indented one space per nesting level and tagged when ViewUtils
 * reports a custom view. Descriptions come from one shared static ViewDescriber, a
 * ViewInfoProcessor set up with a ServiceLocator that returns null for every request and with the
 * parent-chain and depth-first traversals.
 */
package com.soltefen.mobile.util;

import android.view.View;
import android.view.ViewGroup;

import com.soltefen.mobile.masking.ViewInfoProcessor;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.viewelement.ServiceLocator;
import com.soltefen.mobile.viewtree.TraversalFactory;
import com.soltefen.mobile.viewtree.ViewInfo;

public class ViewTreeLogger {

    public static final Logger LOG = LogFactory.getLogger(ViewTreeLogger.class);
    /**
     * Mutable static shared by every call in the process.
     */
    public static ViewDescriber DESCRIBER = new ViewDescriber(new NullLookup());

    public static class ViewDescriber extends ViewInfoProcessor {
        public ViewDescriber(final ServiceLocator viewElementLookup) {
            super(viewElementLookup, TraversalFactory.getViewFactory().parentChain(), TraversalFactory.getViewFactory().depthFirst(), null, false, false);
        }

        public ViewInfo describeView(final View view) {
            // Builds the description for a single view.
            return buildViewInfo(view, null, false);
        }
    }

    public static void dumpViewTree(View view) {
        // A view that is not a ViewGroup produces no output.
        if (view instanceof ViewGroup)
        {
            LOG.log('d', "============================================================");
            LOG.log('d', DESCRIBER.describeView(view).describe());
            StringBuilder sb = new StringBuilder();
            appendChildren((ViewGroup)view, 0, sb);
            LOG.log('d', sb.toString());
            LOG.log('d', "============================================================");
        }
    }

    /**
     * Depth-first recursion: the root's direct children get no indent, grandchildren get one
     * space, and so on.
     */
    public static void appendChildren(ViewGroup view, int indent, StringBuilder sb) {
        for (int i = 0; i < view.getChildCount(); i++)
        {
            View child = view.getChildAt(i);
            for (int j = 0; j < indent; j++)
                sb.append(' ');
            sb.append(DESCRIBER.describeView(child).describe());
            if (ViewUtils.isCustomView(child))
                sb.append(" custom view");
            sb.append('\n');
            if (child instanceof ViewGroup)
                appendChildren((ViewGroup)child, indent + 1, sb);
        }
    }

    public static class NullLookup implements ServiceLocator {

        @Override
        public <T> T getService(int requestType) {
            // Every lookup returns null, whatever the request type.
            return null;
        }
    }
}
