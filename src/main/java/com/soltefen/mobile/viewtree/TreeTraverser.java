package com.soltefen.mobile.viewtree;

import com.soltefen.mobile.masking.SelectorBuilderSettings;
import com.soltefen.mobile.masking.ViewPathBuilder;

import java.util.Arrays;

/**
 * A ViewTraversal which additionally provides base caching of the current relevant view path, or view hierarchy, as the traversal walks a view tree.
 */
public abstract class TreeTraverser<Node> implements ViewTraversal<Node> {

    public TraversalOptions options;
    public ViewPathBuilder<Node> primaryCache;
    public ViewPathBuilder<Node> secondaryCache;

    public TreeTraverser() {
        primaryCache = ViewPathBuilder.createFromChild();
        secondaryCache = ViewPathBuilder.createFromChild();
    }

    public void flushCaches() {
        if (options.usesPrimary()) {
            primaryCache.popNode();
        }
        if (options.usesSecondary()) {
            secondaryCache.popNode();
        }
    }

    public void cacheNode(Node node) {
        if (options.usesPrimary()) {
            primaryCache.pushNode(node);
        }
        if (options.usesSecondary()) {
            secondaryCache.pushNode(node);
        }
    }

    /**
     * Fresh caches are built on every call, so state left by an earlier traversal, even one that
     * threw, does not carry over. options must be set here before walk runs, because the cache
     * helpers read it.
     */
    @Override
    public void traverse(Node node, NodeAccessor<Node> visitor) {
        options = visitor.getOptions();
        primaryCache = ViewPathBuilder.createOptimized(new SelectorBuilderSettings(Integer.MAX_VALUE, Arrays.asList("id", "class_name")));
        secondaryCache = ViewPathBuilder.createOptimized(visitor.getAttributeConfig());
        walk(node, visitor);
        clearCaches();
    }

    public final void clearCaches() {
        primaryCache.reset();
        secondaryCache.reset();
    }

    /**
     * Derivations should use this method to walk a view tree.
     *
     * @param node    - a node in the tree or an intrinsic tree type
     * @param visitor - the visitor
     */
    public abstract void walk(Node node, NodeAccessor<Node> visitor);

    /**
     * Pushes the node before visiting, so its path ends with the node itself; callers pop it with
     * flushCaches. A path that is turned off is passed as an empty string.
     */
    public TraversalResult visit(final Node node, final NodeAccessor<Node> visitor) {
        cacheNode(node);
        return visitor.visit(
                options.usesPrimary() ? primaryCache.getPath() : "",
                options.usesSecondary() ? secondaryCache.getPath() : "",
                node);
    }
}
