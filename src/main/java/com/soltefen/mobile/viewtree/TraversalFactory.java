/*
 * Supplies walk strategies over a generic node tree, plus lazily created shared factories for
 * Android views and for string-keyed maps. Each strategy drives a NodeAccessor: it asks for child
 * counts and children, calls visit on each node, and obeys the returned TraversalResult. Stop ends
 * the whole walk, IgnoreChildren skips that node's subtree, and Continue descends when canDescend
 * allows. Depth-first and breadth-first extend TreeTraverser, so their visits receive cached view
 * paths, while reverse depth-first and parent-chain call visit with null paths. PredicateTraversal
 * is a visitor, not a strategy: it records whether a predicate matched and then stops the walk.
 */
package com.soltefen.mobile.viewtree;

import static com.soltefen.mobile.viewtree.ViewTraversal.TraversalResult.Continue;
import static com.soltefen.mobile.viewtree.ViewTraversal.TraversalResult.IgnoreChildren;
import static com.soltefen.mobile.viewtree.ViewTraversal.TraversalResult.Stop;

import android.view.View;

import com.soltefen.mobile.util.Predicate;
import com.soltefen.mobile.viewtree.ViewTraversal.TraversalResult;

import java.util.LinkedList;
import java.util.Map;

/**
 * Provides implementations of ViewTraversal
 */
public class TraversalFactory<Node> {

    /**
     * Shared instances, created on the first call to the matching getter below; being public, they
     * can also be replaced directly.
     */
    public static TraversalFactory<View> viewFactory;
    public static TraversalFactory<Map<String, Object>> mapFactory;

    /**
     * Creates the view factory on the first call and returns the same instance on every later
     * call.
     */
    public static TraversalFactory<View> getViewFactory() {
        if (viewFactory == null) {
            viewFactory = new TraversalFactory<>();
        }
        return viewFactory;
    }

    public static TraversalFactory<Map<String, Object>> getMapFactory() {
        if (mapFactory == null) {
            mapFactory = new TraversalFactory<>();
        }
        return mapFactory;
    }

    /**
     * Each call returns a new object, which matters because TreeTraverser keeps its options and
     * path caches in fields for the duration of one walk.
     */
    public ViewTraversal<Node> breadthFirst() {
        return new BreadthFirstTraversal<>();
    }

    /**
     * Returns a visitor rather than a traversal: pass it as the NodeAccessor to a View traversal,
     * then read isMatched once the walk returns.
     */
    public PredicateTraversal filtered(Predicate<View> filter) {
        return new PredicateTraversal(filter);
    }

    public ViewTraversal<Node> depthFirst() {
        return new DepthFirstTraversal<>();
    }

    public ViewTraversal<Node> defaultTraversal() {
        return depthFirst();
    }

    public ViewTraversal<Node> parentChain() {
        return new ParentTraversal<>();
    }

    public ViewTraversal<Node> reverseDepthFirst() {
        return new ReverseDepthFirstTraversal<>();
    }

    public static class PredicateTraversal extends ViewTraversal.AbstractViewVisitor {

        public final Predicate<View> filter;
        /**
         * Overwritten on every visit, so after a walk it is true only if the view where traversal
         * stopped matched the filter.
         */
        public boolean matched;

        public PredicateTraversal(Predicate<View> filter) {
            this.filter = filter;
        }

        public boolean isMatched() {
            return matched;
        }

        @Override
        public TraversalResult visitView(View view) {
            matched = filter.test(view);
            if (matched) {
                return Stop;
            }
            return Continue;
        }
    }

    /**
     * Visits the start node itself, then each ancestor in turn through getParent, with null paths
     * because no cache is kept.
     */
    public static class ParentTraversal<Node> implements ViewTraversal<Node> {

        @Override
        public void traverse(Node view, NodeAccessor<Node> nodeAccessor) {
            if (view == null) {
                return;
            }
            TraversalResult result = nodeAccessor.visit(null, null, view);
            if (result == Stop) {
                return;
            }
            Object parent;
            // Climbing ends at the first parent that is null, is not a node, or is the current
            // node itself, so a node that reports itself as its parent cannot loop forever.
            while ((parent = nodeAccessor.getParent(view)) != null) {
                if (nodeAccessor.isNode(parent) && parent != view) {
                    if (nodeAccessor.visit(null, null, (Node) parent) == Stop) {
                        return;
                    }
                    view = (Node) parent;
                } else {
                    return;
                }

            }
        }
    }

    public static class ReverseDepthFirstTraversal<Node> implements ViewTraversal<Node> {

        @Override
        public void traverse(Node node, NodeAccessor<Node> visitor) {
            traverseReverse(node, visitor);
        }

        /**
         * Visits children from the last index to the first and recurses into each child's subtree
         * right after visiting it; the node passed in is never visited. Example: a root with
         * children A(a1, a2) and a leaf B is visited as B, A, a2, a1.
         */
        public final TraversalResult traverseReverse(Node node, NodeAccessor<Node> visitor) {
            // Recursive calls are only made for children that can descend, so this early Stop only
            // happens for the top-level node, and traverse discards it.
            if (!visitor.canDescend(node)) {
                return Stop;
            }

            TraversalResult result;
            // Traverse in reverse order if the view has child views
            final int count = visitor.getChildCount(node);
            for (int i = count - 1; i >= 0; i--) {
                final Node child = visitor.getChild(node, i);
                result = visitor.visit(null, null, child);
                if (result == Stop) {
                    return result;
                }
                // descend unless the visitor asked to skip this child's subtree
                if (result != IgnoreChildren && visitor.canDescend(child)) {
                    TraversalResult r = traverseReverse(child, visitor);
                    if (r == Stop) {
                        return r;
                    }
                }
            }
            return Continue;
        }
    }

    public static class DepthFirstTraversal<Node> extends TreeTraverser<Node> {

        @Override
        public void walk(Node node, NodeAccessor<Node> visitor) {
            traverseForward(node, visitor);
        }

        /**
         * Visits children from first to last and descends into each child's subtree straight after
         * visiting it; the node passed in is not visited itself. Example: a root with children
         * A(a1) and a leaf B is visited as A, a1, B.
         */
        public TraversalResult traverseForward(Node node, NodeAccessor<Node> visitor) {
            if (!visitor.canDescend(node)) {
                return Stop;
            }

            TraversalResult result;
            // Traverse the child views in order
            final int count = visitor.getChildCount(node);
            for (int i = 0; i < count; i++) {
                final Node cur = visitor.getChild(node, i);
                // A null child is neither visited nor descended into.
                if (cur != null) {
                    // Continue traversal here if we're not stopped by the visitor.
                    result = visit(cur, visitor);
                    if (result == Stop) {
                        return result;
                    }
                    // skip the subtree when the visitor ignores children
                    if (result != IgnoreChildren && visitor.canDescend(cur)) {
                        // recurse
                        TraversalResult r = traverseForward(cur, visitor);
                        if (r == Stop) {
                            return r;
                        }
                    }
                }
                // Runs once per child index after that child's subtree is finished, so the path
                // segment that visit pushed for a non-null child is popped before the next
                // sibling.
                flushCaches();
            }
            return Continue;
        }
    }

    public static class BreadthFirstTraversal<Node> extends TreeTraverser<Node> {

        @Override
        public void walk(Node node, NodeAccessor<Node> visitor) {
            // A root that cannot descend produces no visits at all.
            if (!visitor.canDescend(node)) {
                return;
            }

            final LinkedList<Node> nodes = new LinkedList<>();
            nodes.add(node);

            // the root is not pushed onto the caches
            boolean addRoot = true;

            // The FIFO queue gives level-order visits: all children of a dequeued node are visited
            // together, and the descendable ones are queued for later. Example: a root with
            // children A(a1) and a leaf B is visited as A, B, a1.
            while (!nodes.isEmpty()) {
                node = nodes.poll();
                if (node == null) {
                    continue;
                }
                final int count;
                // Every dequeued node except the root is pushed onto the caches before its
                // children are visited, so the paths of those children are built with it in place.
                if (!addRoot) {
                    cacheNode(node);
                } else {
                    addRoot = false;
                }

                if ((count = visitor.getChildCount(node)) > 0) {
                    for (int i = 0; i < count; i++) {
                        Node child = visitor.getChild(node, i);
                        TraversalResult visit = visit(child, visitor);
                        if (visit == Stop) {
                            return;
                        }
                        // Stop returns at once and leaves the rest of the queue unvisited; a child
                        // answering IgnoreChildren, or one that cannot descend, is never queued.
                        if (visit != IgnoreChildren && visitor.canDescend(child)) {
                            nodes.add(child);
                        }
                        flushCaches();
                    }
                }
            }
        }
    }
}
