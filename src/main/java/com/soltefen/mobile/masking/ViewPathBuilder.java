package com.soltefen.mobile.masking;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.soltefen.mobile.util.CollectionUtils;
import com.soltefen.mobile.view.PluginViewInterface;
import com.soltefen.mobile.view.ViewUtils;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base class to create a path based on view hierarchy.
 * Inheriting classes should implement abstract methods which returns fields from current view/node.
 */
public abstract class ViewPathBuilder<Node> {

    public static final String EMPTY = "";
    public static final String OPEN_BRACKET = "[";
    public static final String CLOSE_BRACKET = "]";
    public static final String ARROW_STRING = ">";
    public static final char ARROW = '>';
    public static final char OPEN_BRACKET_CHAR = '[';

    /**
     * Upper bound for each digit count. The last entry, Integer.MAX_VALUE, caps the result at 10.
     */
    public static final int[] DIGIT_LIMITS = {9, 99, 999, 9999, 99999, 999999, 9999999, 99999999, 999999999, Integer.MAX_VALUE};
    public final ArrayDeque<ViewAttributes> nodeStack;
    /**
     * The path text, kept next to nodeStack so it can be updated on each push and pop
     */
    public final StringBuilder pathBuilder;
    /**
     * true if {@link #pathBuilder} will be kept up to date when adding/removing views.
     * true is needed when the child is pushed, not when a parent is pushed and children are computed from the top.
     */
    public final boolean managePaths;

    /**
     * true if generated path will contain any views or just views with anchors
     */
    public final boolean optimizeByAnchors;
    /**
     * true if child is pushed on top of the view stack
     */
    public final boolean insertFromChild;
    /**
     * Indicates the number of required anchors in a path to skip building class name anchors
     */
    public int minimumAnchors = 1;
    /**
     * Lists the anchors by priority to use, the first to be used is the first in the list
     */
    public List<String> anchorPriority = Arrays.asList("id", "hint", "content_description", "class_name");

    /**
     * Allowed combinations: managePaths requires insertFromChild, and managePaths cannot be
     * combined with optimizeByAnchors. With optimizeByAnchors, at least one anchor and
     * minimumAnchors >= 1 are required.
     */
    public ViewPathBuilder(boolean managePaths, boolean insertFromChild, boolean optimizeByAnchors, SelectorBuilderSettings settings) {
        this.nodeStack = new ArrayDeque<>();
        this.pathBuilder = new StringBuilder(4000);
        if (managePaths && !insertFromChild) {
            throw new IllegalArgumentException("Paths management is not supported if insertion is done from child view");
        } else if (settings != null) {
            minimumAnchors = settings.getMinimumAnchors();
            anchorPriority = settings.getAnchors();
        }
        if (optimizeByAnchors && minimumAnchors < 1) {
            throw new IllegalArgumentException("minimum Anchors In Path must be >= 1");
        }
        if (optimizeByAnchors && CollectionUtils.isNullOrEmpty(anchorPriority)) {
            throw new IllegalArgumentException("anchor priority list must contain at least 1 anchor");
        }
        if (optimizeByAnchors && managePaths) {
            throw new IllegalArgumentException("optimize By Anchors available only when not managing path while insertion");
        }
        this.managePaths = managePaths;
        this.optimizeByAnchors = optimizeByAnchors;
        this.insertFromChild = insertFromChild;
    }

    /**
     * @param number int
     * @return number of digits in given int (2 -> 1 , 11->2)
     */
    public static int countDigits(int number) {
        // Any value up to 9, including zero and negatives, counts as 1 digit. 1000 counts as 4.
        int digitNumber = 0;
        for (int digitsLimit : DIGIT_LIMITS) {
            ++digitNumber;
            if (number <= digitsLimit) break;
        }
        return digitNumber;
    }

    /**
     * None of these factories enable managePaths, so their paths are always rebuilt from the stack
     * in getPath.
     */
    public static <NODE> ViewPathBuilder<NODE> create(SelectorBuilderSettings settings) {
        return (ViewPathBuilder<NODE>) new ViewHierarchyPathBuilder(false, false, true, settings);
    }

    public static String stripIndexes(String path) {
        return path.replaceAll("\\$+.*?.\\[+", OPEN_BRACKET);
    }

    public static <NODE> ViewPathBuilder<NODE> createDefault() {
        return (ViewPathBuilder<NODE>) new ViewHierarchyPathBuilder(false, false, true, null);
    }

    public static <NODE> ViewPathBuilder<NODE> createOptimized(SelectorBuilderSettings settings) {
        return (ViewPathBuilder<NODE>) new ViewHierarchyPathBuilder(false, true, true, settings);
    }

    public static String nullToEmpty(String aString) {
        return aString != null ? aString : EMPTY;
    }

    public static <NODE> ViewPathBuilder<NODE> createFromChild() {
        return (ViewPathBuilder<NODE>) new ViewHierarchyPathBuilder(false, true, true, null);
    }

    /**
     * Matching ignores case. Names other than the four known anchors return null.
     */
    public final String getAnchorValue(String name, Node node) {
        if (TextUtils.isEmpty(name) || node == null) {
            return null;
        }
        String result = null;
        name = name.toLowerCase();
        switch (name) {
            case "class_name":
                result = getClassName(node);
                break;
            case "id":
                result = getId(node);
                break;
            case "hint":
                result = getHint(node);
                break;
            case "content_description":
                result = getContentDescription(node);
                break;
        }
        return result;
    }

    /**
     * @return true if class name anchors should be skipped in the path, which is the case
     * when the path has at least {@link #minimumAnchors} other anchors
     */
    public final boolean shouldSkipClassNames() {
        // Both iterator choices start at the leaf, and the leaf is skipped. Only the entries above
        // it are counted.
        if (optimizeByAnchors && !nodeStack.isEmpty()) {
            Iterator<ViewAttributes> iterator;
            if (insertFromChild) {
                iterator = nodeStack.iterator();
            } else {
                iterator = nodeStack.descendingIterator();
            }
            // Safe because the stack was checked to be non-empty.
            iterator.next();
            int count = 0;
            while (iterator.hasNext()) {
                if (!"class_name".equalsIgnoreCase(iterator.next().getValue())) {
                    ++count;
                }
            }
            /** if has anchors return true */
            if (count >= minimumAnchors) {
                return true;
            }
        }
        return false;
    }

    public final boolean endsWithArrow() {
        return pathBuilder.length() > 0 && ARROW == pathBuilder.charAt(pathBuilder.length() - 1);
    }

    /**
     * @return the node's anchor attributes: the anchor found first by priority, its position in the parent
     * and whether it is in a list view
     */
    public final ViewAttributes buildAnchor(Node node) {
        // If no anchor yields a value, the result keeps the last key tried with a null or empty
        // value. An empty priority list leaves both null.
        String pathKey = null, pathValue = null;
        for (String key : anchorPriority) {
            pathKey = key;
            pathValue = getAnchorValue(key, node);
            if (!TextUtils.isEmpty(pathValue)) {
                break;
            }
        }
        return new ViewAttributes(pathValue, pathKey, getPosition(node), isInListView(node));
    }

    /**
     * @return the built path, builds the pathBuilder if managePaths is disabled.
     */
    public String getPath() {
        // get path from path builder if its managed.
        if (managePaths && pathBuilder.length() > 0) {
            // The trailing arrow is trimmed in place. popNode checks endsWithArrow, so its length
            // arithmetic still matches afterwards.
            if (endsWithArrow()) {
                // removes arrow char
                pathBuilder.setLength(pathBuilder.length() - 1);
            }
            // build the created path
        } else {
            boolean skipClassNames = shouldSkipClassNames();
            // Iteration always runs from root to leaf, whichever end of the deque children were
            // pushed to.
            pathBuilder.setLength(0);
            Iterator<ViewAttributes> iterator;
            if (insertFromChild) {
                iterator = nodeStack.descendingIterator();
            } else {
                iterator = nodeStack.iterator();
            }
            while (iterator.hasNext()) {
                ViewAttributes delayedState = iterator.next();
                // skip views anchored only by class name, except the last one, so the path keeps at least one anchor
                if (optimizeByAnchors && skipClassNames && iterator.hasNext() && "class_name".equalsIgnoreCase(delayedState.getValue()) && !delayedState.isVisible()) {
                    continue;
                }
                pathBuilder.append(delayedState.getKey());
                // dont add position if we are skipping views
                if (!optimizeByAnchors || !skipClassNames || "class_name".equalsIgnoreCase(delayedState.getValue()) || delayedState.isVisible()) {
                    pathBuilder.append(OPEN_BRACKET).append(delayedState.getLevel()).append(CLOSE_BRACKET);
                }
                // add an arrow '>', except for last element
                if (iterator.hasNext()) {
                    pathBuilder.append(ARROW_STRING);
                }
            }
        }
        return pathBuilder.toString();
    }

    public abstract String getContentDescription(Node node);

    public abstract String getHint(Node node);

    public abstract String getId(Node currentView);

    public abstract int getPosition(Node currentView);

    public abstract String getClassName(Node node);

    public abstract boolean isInListView(Node node);

    /**
     * Pops UP the path builder by one level
     */
    public ViewAttributes popNode() {
        // On an empty stack this returns null and leaves the path unchanged.
        if (!nodeStack.isEmpty()) {
            ViewAttributes node = nodeStack.pop();
            if (managePaths) {
                String key = node.getKey();
                int digits = countDigits(node.getLevel());
                /** length of key + opening bracket + length of digits */
                int removeSize = key.length() + 1 + digits;
                /** closing bracket, plus the trailing arrow if there is one */
                if (endsWithArrow()) {
                    removeSize += 2;
                } else {
                    removeSize += 1;
                }
                pathBuilder.setLength(pathBuilder.length() - removeSize);
            }
            return node;
        }
        return null;
    }

    public void reset() {
        pathBuilder.setLength(0);
        nodeStack.clear();
    }

    /**
     * Pushes a new node, appending it to the path when paths are managed
     */
    public void pushNode(Node node) {
        if (node != null) {
            ViewAttributes attributes = buildAnchor(node);
            nodeStack.push(attributes);
            if (managePaths) {

                // An arrow is restored only when getPath has trimmed it. Each push appends
                // "key[level]>", e.g. "a[0]>" becomes "a[0]>id[3]>".
                if (pathBuilder.length() > 0 && !endsWithArrow()) {
                    pathBuilder.append(ARROW_STRING);
                }
                pathBuilder.append(attributes.getKey()).append(OPEN_BRACKET).append(attributes.getLevel()).append(CLOSE_BRACKET).append(ARROW_STRING);
            }
        }
    }

    public static class MapPathBuilder extends ViewPathBuilder<Map<String, Object>> {

        public MapPathBuilder(boolean managePaths, boolean insertFromChild, boolean addAnchors, SelectorBuilderSettings settings) {
            super(managePaths, insertFromChild, addAnchors, settings);
        }

        @Override
        public String getContentDescription(Map<String, Object> delayedState) {
            return null;
        }

        @Override
        public String getHint(Map<String, Object> delayedState) {
            return null;
        }

        public String getId(Map<String, Object> delayedState) {
            return (String) delayedState.get("id");
        }

        /**
         * Map nodes carry no position, so every level is 0.
         */
        public int getPosition(Map<String, Object> delayedState) {
            return 0;
        }

        @Override
        public String getClassName(Map<String, Object> delayedState) {

            return (String) delayedState.get("a");
        }

        @Override
        public boolean isInListView(Map<String, Object> node) {
            return false;
        }
    }

    public static class ViewHierarchyPathBuilder extends ViewPathBuilder<View> {
        public ViewHierarchyPathBuilder(boolean managePaths, boolean insertFromChild, boolean addAnchors, SelectorBuilderSettings settings) {
            super(managePaths, insertFromChild, addAnchors, settings);
        }

        @Override
        public boolean isInListView(View node) {
            // Uses the parent's type, so a node is "in a list" when its direct parent is a
            // list-like view.
            return ViewUtils.isKindOfListView(node.getParent());
        }

        public String getContentDescription(View currentView) {
            CharSequence description = currentView.getContentDescription();
            if(!TextUtils.isEmpty(description)){
                return description.toString();
            }
            return null;
        }

        @Override
        public String getHint(View view) {
            if (view instanceof TextView) {
                CharSequence hint = ((TextView) view).getHint();
                if (!TextUtils.isEmpty(hint)) {
                    return hint.toString();
                }
            }
            return null;
        }

        public String getId(View currentView) {
            return ViewUtils.getViewIDName(currentView);
        }

        public int getPosition(View currentView) {
            return ViewUtils.getViewPositionInParent(currentView, currentView.getParent());
        }

        /**
         * Plugin views supply their own name. Other views use the simple class name.
         */
        public String getClassName(View view) {
            String viewName;
            if (view instanceof PluginViewInterface) {
                viewName = ((PluginViewInterface) view).getPluginViewName();
            } else {
                viewName = view.getClass().getSimpleName();
            }
            return viewName;
        }
    }
}
