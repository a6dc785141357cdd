package com.soltefen.mobile.viewtree;

import android.view.View;
import android.view.ViewGroup;

import com.soltefen.mobile.masking.SelectorBuilderSettings;

/**
 * Traverses an immutable view tree performing a generic visit of a node and decision regarding whether a walker continue/ignore-children or stop
 * traversing.
 * It is usually preferable that a walker always visit the parent tree nodes first, a behavior common to derivations of this abstraction
 * Depth first : Walks the tree visiting first the root, then the root's first child, which in turn is followed by that child's first child, until a
 * node is reached that has no children and so on, Breadth first : Walks the tree visiting the root first and then it's children before grandchildren so
 * opposed to depth first a larger tree of nodes is visited
 */
public interface ViewTraversal<Node> {

    /**
     * Walks a node hierarchy in a specific implementation based order.
     *
     * @param node    - a root node in the tree or an intrinsic type
     * @param visitor - the visitor
     */
    void traverse(Node node, NodeAccessor<Node> visitor);

    /**
     * The accessor and visitor used to traverse the tree.
     *
     * @param <Node> - the node type
     */
    interface NodeAccessor<Node> {
        /**
         * Visits a view where the implementer may cache information about the state of the view
         *
         * @param primaryPath the default view path
         * @param secondaryPath the (possibly different) view path built with similar settings to the default
         * @param node    - a node in the tree or an intrinsic tree type
         * @return whether to CONTINUE traversal, IGNORE current tree children or STOP all traversal
         */
        TraversalResult visit(final String primaryPath,
                              final String secondaryPath,
                              final Node node);

        /**
         * Whether a node can descend
         *
         * @param node - a root node in the tree or an intrinsic type
         * @return whether a node allows walking the nodes children
         */
        boolean canDescend(Node node);

        /**
         * Returns a node's direct children count
         *
         * @param node - a root node in the tree or an intrinsic type
         * @return the number of children within
         */
        int getChildCount(Node node);

        /**
         * Returns a child at some index
         *
         * @param node  - a mutually identical type to the traversal ViewTraversal
         * @param index - the index relative to the current nodes direct children
         * @return the child node or null
         */
        Node getChild(Node node, int index);

        /**
         * Return true if an object is a node
         *
         * @param o - some child
         * @return true if a node
         */
        boolean isNode(Object o);

        /**
         * Return parent of child node
         *
         * @param node - must be an intrinsic tree type
         * @return the parent node or null
         */
        Object getParent(Node node);

        /**
         * Returns the attribute configuration used while building the view path
         *
         * @return the selector builder settings
         */
        SelectorBuilderSettings getAttributeConfig();

        /**
         * Returns options view traversal can use
         *
         * @return TraversalOptions
         */
        TraversalOptions getOptions();
    }

    /**
     * Defines traversal result enabling a visitor to select preferred traversal behavior
     */
    enum TraversalResult {
        /**
         * Continue carries on. IgnoreChildren skips the visited node's subtree but goes on with
         * its siblings. Stop ends the whole traversal.
         */
        Continue,
        Stop,
        IgnoreChildren
    }

    /**
     * Selects which view paths TreeTraverser builds. A path that is turned off reaches the visitor
     * as an empty string, and no cache work is done for it.
     */
    class TraversalOptions {
        public final boolean primary;
        public final boolean secondary;

        public TraversalOptions(boolean primary, boolean secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }

        public boolean usesSecondary() {
            return secondary;
        }

        public boolean usesPrimary() {
            return primary;
        }

        public static class TraversalOptionsBuilder {
            public boolean primary;
            public boolean secondary;

            /**
             * A fresh builder has both paths turned off until enableAll or primaryOnly is called.
             */
            public static TraversalOptionsBuilder create() {
                return new TraversalOptionsBuilder();
            }

            public TraversalOptionsBuilder enableAll() {
                primary = true;
                secondary = true;
                return this;
            }

            public TraversalOptions build() {
                return new TraversalOptions(primary, secondary);
            }

            public TraversalOptionsBuilder primaryOnly() {
                primary = true;
                secondary = false;
                return this;
            }
        }
    }

    /**
     * Adapts Android Views. Only a ViewGroup has children or can be descended into; any other view
     * reports 0 children and null from getChild.
     */
    abstract class ViewNodeAdapter implements NodeAccessor<View> {

        @Override
        public int getChildCount(View view) {
            if (view instanceof ViewGroup) {
                return ((ViewGroup) view).getChildCount();
            }
            return 0;
        }

        @Override
        public View getChild(View vg, int index) {
            if (vg instanceof ViewGroup) {
                return ((ViewGroup) vg).getChildAt(index);
            }
            return null;
        }

        @Override
        public Object getParent(View v) {
            // The parent can be a ViewParent that is not a View. isNode rejects it, and
            // ParentTraversal stops there.
            return v.getParent();
        }

        @Override
        public boolean canDescend(View view) {
            return view instanceof ViewGroup;
        }

        @Override
        public boolean isNode(Object o) {
            return o instanceof View;
        }
    }

    abstract class AbstractViewVisitor extends ViewNodeAdapter {
        /**
         * Built with both paths turned off, so a TreeTraverser builds no paths for these visitors
         * and passes them empty strings.
         */
        public final TraversalOptions options = TraversalOptions.TraversalOptionsBuilder.create().build();

        @Override
        public TraversalResult visit(String primaryPath, String secondaryPath, View view) {
            return visitView(view);
        }

        public abstract TraversalResult visitView(View view);

        @Override
        public SelectorBuilderSettings getAttributeConfig() {
            return null;
        }

        @Override
        public TraversalOptions getOptions() {
            return options;
        }
    }
}
