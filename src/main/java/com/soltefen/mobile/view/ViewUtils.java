package com.soltefen.mobile.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsSeekBar;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.utils.ReflectionUtils;
import com.soltefen.mobile.util.CollectionUtils;
import com.soltefen.mobile.util.LocaleUtils;
import com.soltefen.mobile.util.Predicate;
import com.soltefen.mobile.util.ReflectionFactory;
import com.soltefen.mobile.util.Reducer;
import com.soltefen.mobile.viewtree.ViewPagerReflector;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A helper class for dealing with {@link View} objects.
 */
@SuppressWarnings({
        "PMD.GodClass",
        "PMD.ShortMethodName"
})
public class ViewUtils {
    private static final String EMPTY_STRING = "";
    private static final Logger logger = LogFactory.getLogger(ViewUtils.class);
    // Checked for null at its use in isKindOfListView, so the class may be unavailable.
    private static final Class<?> ANDROID_X_SCROLLING_VIEW_CLASS = ReflectionFactory.findScrollingViewClass();
    private static final ViewPagerReflector viewPager1Helper = new ViewPagerReflector();
    public static Map<Integer, String> inputTypeToNameMap;

    private static Class<?> V7_RECYCLER_VIEW;

    static {
        try {
            // The support library may be absent at runtime. Throwable is caught so class-loading
            // errors cannot fail static initialization, and the field then stays null, which
            // isKindOfListView checks.
            V7_RECYCLER_VIEW = Class.forName("android.support.v7.widget.RecyclerView");
        } catch (Throwable t) {
            logger.log('e', "Error trying to create v7 RecyclerView class: %s", t.getMessage());
        }

        inputTypeToNameMap = new HashMap<>();
        // TYPE_NULL is present but maps to null, so callers get null for it just as for an unnamed
        // type.
        inputTypeToNameMap.put(InputType.TYPE_NULL, null);
        inputTypeToNameMap.put(InputType.TYPE_CLASS_TEXT, "text");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, "textUri");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "textEmailAddress");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT, "textEmailSubject");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE, "textShortMessage");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE, "textLongMessage");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, "textPersonName");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, "textPostalAddress");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "textPassword");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, "textVisiblePassword");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT, "textWebEditText");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER, "textFilter");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PHONETIC, "textPhonetic");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS, "textWebEmailAddress");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD, "textWebPassword");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_NUMBER, "number");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, "numberPassword");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_PHONE, "phone");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_DATETIME, "datetime");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, "date");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME, "time");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, "textCapCharacters");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, "textCapWords");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, "textCapSentences");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT, "textAutoCorrect");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE, "textAutoComplete");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, "textMultiLine");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE, "textImeMultiLine");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, "textNoSuggestions");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, "numberSigned");
        inputTypeToNameMap.put(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, "numberDecimal");
    }

    public static String charSeqToString(CharSequence charSeq) {
        return charSeq != null ? charSeq.toString() : null;
    }


    public static boolean checkHasClickListenerByReflection(View view) {
        boolean res = false;
        try {
            // Reads private framework fields. Any failure on the way, including a missing field on
            // some Android version, is logged and reported as false.
            Object mListenerInfo = ReflectionUtils.getInstance().getFieldFromObject(view, "android.view.View", "mListenerInfo");
            Object mOnClickListener = ReflectionUtils.getInstance().getFieldFromObject(mListenerInfo, "android.view.View$ListenerInfo", "mOnClickListener");
            res = mOnClickListener != null;
        } catch (Throwable t) {
            logger.log('e', "Reflection error when trying to find hasOnClickListeners", t, new Object[0]);
        }
        return res;
    }

    private static String detectMultipleInputTypeNames(int inputType) {
        if (inputType == InputType.TYPE_NULL) {
            return null;
        }
        StringBuilder str = new StringBuilder();
        for (Integer type : inputTypeToNameMap.keySet()) {
            // Only entries whose bits all appear in inputType are kept. TYPE_NULL is excluded
            // because 0 & x == 0 holds for every input, and its mapped value is null. For example,
            // TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_MULTI_LINE | TYPE_TEXT_FLAG_CAP_SENTENCES yields
            // "text", "textMultiLine" and "textCapSentences". They are joined in HashMap iteration
            // order, not in insertion order.
            if (((type & inputType) == type) && (type != InputType.TYPE_NULL)) {
                str.append(inputTypeToNameMap.get(type)).append('|');
            }
        }
        // Nothing matched, so return null instead of an empty string.
        if (str.length() == 0) {
            return null;
        }
        // Drops the trailing '|' left after the last appended name.
        str.deleteCharAt(str.length() - 1);
        return str.toString();
    }

    /**
     * Returns the first child of the content view of the given view, if any.
     *
     * @param parent The hosting parent
     * @return the first child of the content view or null if none is found
     */
    public static View getContentIdViewIfExists(/* NULL ALLOWD */ View parent) {
        View result = null;
        ViewGroup contentView = getContentView(parent);
        if (contentView != null) {
            int childCount = contentView.getChildCount();
            if (childCount > 0) {
                // Only the first child is returned, even when the content frame holds several.
                result = contentView.getChildAt(0);
            }
        }
        return result;
    }

    public static ViewGroup getContentView(/* NULL ALLOWD */ View parent) {
        /* NULL ALLOWD */
        if (parent != null) {
            // findViewById also matches parent itself. android.R.id.content is the frame that
            // holds the layout set with setContentView.
            View contentView = parent.findViewById(android.R.id.content);
            if (contentView instanceof ViewGroup) {
                return (ViewGroup) contentView;
            }
        }

        return null;
    }

    /**
     * Returns the global visible bounds of a view, falling back to its full
     * on-screen bounds when no part of it is visible.
     *
     * @param view The view.
     * @return The rectangle of the view.
     */
    public static Rect getGlobalBounds(/* NULL ALLOWED */ View view) {
        // Plugin views supply their own bounds, and no fallback is applied.
        if (view instanceof PluginViewInterface) {
            return ((PluginViewInterface) view).getVisibleBounds();
        }
        if (view != null) {
            final Rect visibleFrame = new Rect();
            // getGlobalVisibleRect returns false when no part of the view is visible. The full
            // location-and-size bounds are used instead.
            if (!view.getGlobalVisibleRect(visibleFrame)) {
                // fallback to full bounds.
                getVisibleBounds(view, visibleFrame);
            }
            return visibleFrame;
        }
        return new Rect();
    }

    /**
     * Returns the global visible bounds of a view.
     *
     * @param view          The view.
     * @param globalVisible if true, falls back to the full on-screen bounds when no part of the view is visible.
     * @return The rectangle of the view.
     */
    public static Rect getGlobalBounds(/* NULL ALLOWED */ View view, boolean globalVisible) {
        if (view instanceof PluginViewInterface) {
            return ((PluginViewInterface) view).getVisibleBounds();
        }
        if (view != null) {
            final Rect visibleFrame = new Rect();
            // When globalVisible is false, the rect is returned exactly as getGlobalVisibleRect
            // left it.
            if (!view.getGlobalVisibleRect(visibleFrame) && globalVisible) {
                // fallback to full bounds.
                getVisibleBounds(view, visibleFrame);
            }
            return visibleFrame;
        }
        return new Rect();
    }

    /**
     * Search a resource and return its identifier or -1 if nothing found
     *
     * @param context        a non null {@link Context} to retrieve
     * @param identifierType the identifier type, can be layout, id etc.
     * @param identifierName the identifier name
     * @return The resource identifier or -1 if nothing found
     */
    public static int getIdentifier(Context context, String identifierType, String identifierName) {

        // Fails with a clear message instead of a bare dereference later.
        if (context == null) {
            throw new NullPointerException("Context must be non null");
        }
        Resources res = context.getResources();
        int id = res.getIdentifier(identifierName, identifierType, context.getPackageName());
        // Resources.getIdentifier returns 0 when nothing is found, and that is mapped to -1.
        if (id > 0) {
            return id;
        }
        return -1;
    }

    /**
     * Return a list of all the names of the input types presented by the specified integer
     * since we can have OR relations between the input types
     *
     * @param iType defines the {@link View} input types
     * @return a string type of all the relevant input types
     */
    public static String getInputTypeName(int iType) {
        // A null here means either no exact entry or TYPE_NULL itself; both go to the bitwise
        // search, which returns null for TYPE_NULL.
        String inputType = inputTypeToNameMap.get(iType);
        if (inputType == null) {
            return detectMultipleInputTypeNames(iType);
        }
        return inputType;
    }

    /**
     * Returns the parent view which is a view group of the given view.
     *
     * @param view The view.
     * @return The parent view group or null if the child is the root view.
     */
    public static ViewGroup getParentViewGroup(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            return (ViewGroup) view.getParent();
        }
        return null;
    }

    public static View getParentViewGroupByCondition(View view, int hierarchyLevel, Predicate<View> condition) {
        int counter = 0;
        // Stops at the first view that satisfies the condition, after hierarchyLevel steps up, or
        // when there is no parent ViewGroup. With hierarchyLevel 2, up to three views are tested:
        // the view, its parent and its grandparent. The condition may run twice on the final view,
        // so it must be side-effect free.
        while (counter < hierarchyLevel && view != null && !condition.test(view)) {
            view = getParentViewGroup(view);
            counter++;
        }

        // The last reached view may not have been tested yet, so check it before returning it.
        if (view != null && condition.test(view)) {
            return view;
        }

        return null;
    }

    /**
     * Return the decorator view of a {@link Window}.<br/>
     *
     * @param window the view window
     * @return View the window top decorator view
     */
    public static View getRootView(Window window) {
        if (window == null) {
            return null;
        }
        final View decorView = window.getDecorView();
        if (decorView != null) {
            // getRootView climbs from the decor view to the topmost view of its hierarchy.
            return decorView.getRootView();
        }
        return null;
    }

    /**
     * Retrieve the text represented in a given object, return the text as string, May return null
     *
     * @param view the object we want to retrieve the text from.
     * @return null or not null depending on the return value of view object
     */
    public static String getTextField(Object view) {
        CharSequence textField = null;
        if (view instanceof TextView) {
            textField = ((TextView) view).getText();
        }
        // Views other than TextView, and a null view, give null.
        return (textField != null) ? textField.toString() : null;
    }

    public static Point getTopLeftViewCoordinate(Rect rect) {
        return (rect != null) ? new Point(rect.left, rect.top) : null;
    }

    /**
     * Returns the top parent view group.
     *
     * @param view The view.
     * @return The topmost ancestor view group, the view itself if it has no parent view group, or null if the view is null.
     */
    public static /* NULL ALLOWED */ View getTopMostViewGroup(/* NULL ALLOWED */ View view) {
        ViewGroup parent;
        View result = view;
        // Climbs through ViewGroup parents only, and stops at the first parent that is not a
        // ViewGroup, such as the window root.
        while (view != null) {
            parent = getParentViewGroup(view);
            view = parent;
            if (parent != null) {
                result = parent;
            }
        }
        return result;
    }

    /**
     * Retrieves the view of a the specified className from a given view group.
     *
     * @param viewGroup The view
     * @param className The class name
     * @param depth     The max drill down
     * @return the view of the specified type or null if doesnt exists inside the view
     */
    public static View getViewByTypeRecursively(ViewGroup viewGroup, String className, int depth) {
        // Each child is tested before its own subtree is searched, and siblings are visited in
        // order, so the first match in pre-order wins.
        if (viewGroup == null || viewGroup.getChildCount() <= 0) {
            return null;
        }
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            final View childView = viewGroup.getChildAt(i);
            if (ReflectionUtils.getInstance().instanceOf(className, childView)) {
                return childView;
            } else if (childView instanceof ViewGroup && depth >= 0) {
                final View childFound = getViewByTypeRecursively((ViewGroup) childView, className, depth - 1);
                if (childFound != null) {
                    return childFound;
                }
            }
        }
        return null;
    }

    /**
     * Calculates the screen coordinates of the center of given view.
     *
     * @param view The view.
     * @return Point that represents the center of the view.
     */
    public static Point getViewCenter(View view) {
        if (view != null) {
            int[] loc = new int[2];
            getLocationOnScreen(view, loc);
            // Integer division truncates, so a width of 101 adds 50.
            int x = loc[0] + view.getWidth() / 2;
            int y = loc[1] + view.getHeight() / 2;
            return new Point(x, y);
        }
        return null;
    }

    /**
     * Return the resolved identifier for a String
     *
     * @param context      an android {@link Context}
     * @param idIdentifier the id identifier must be of type "Id"
     * @return the resolved identifier id
     */
    public static int getViewID(Context context, String idIdentifier) {
        return getIdentifier(context, "id", idIdentifier);
    }

    /**
     * Get the view id, in order to support new views implemented as xml plugin
     * view we will calculate an id per {@link PluginViewInterface}
     * as the use know to locate its custom views as plugin views usually with
     * the same id
     *
     * @param v the view object we would like to retrieve its id
     * @return the resolved view Id
     */
    public static int getViewID(View v) {

        // A plugin view with a non-null identifier gets that string's hashCode, so the same
        // identifier always gives the same id. Otherwise this falls back to the Android id, and v
        // must be non-null.
        if (v instanceof PluginViewInterface) {
            if (((PluginViewInterface) v).getIdentifier() != null) {
                return ((PluginViewInterface) v).getIdentifier().hashCode();
            }
        }
        return v.getId();
    }

    public static String getViewIDName(View v) {
        if (v instanceof PluginViewInterface) {
            return ((PluginViewInterface) v).getIdentifier();
        }
        // Views without an id or without a context have no resource name to look up.
        if (!(v.getId() == View.NO_ID) && v.getContext() != null) {
            final Resources resources = v.getContext().getResources();
            try {
                // Resource names have the form "package:type/entry", so "pkg:id/submit" yields
                // "submit".
                String resourceFullName = resources.getResourceName(v.getId());
                String[] parts = resourceFullName.split("/");
                // 2 parts is ok, 1 part means no name, 3+ parts means a weird view id resource.
                if (parts.length == 2) {
                    return parts[1];
                }
            } catch (Resources.NotFoundException e) {
                // ignore
            }
        }
        return null;
    }

    /**
     * Returns the position of the view among the siblings of the same class in its parent view group.<br/>
     *
     * @param view   The view.
     * @param parent The parent view.
     * @return The position of the view in its parent or -1 if the parent is not a view group.
     */
    public static int getViewPositionInParent(View view, ViewParent parent) {
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            return getViewPositionInParentViewGroup(view, group);
        } else {
            return -1;
        }
    }

    /**
     * Returns the position of the view among the siblings of the same class in its parent view group.<br/>
     *
     * @param view   The view.
     * @param parent The parent view.
     * @return The number of preceding children of the same class as the view.
     */
    public static int getViewPositionInParentViewGroup(View view, ViewGroup parent) {
        // Counts same-class siblings before the view. Classes must match exactly, so subclasses
        // are not counted. For children [TextView, Button, TextView(view)] the result is 1. If the
        // view is not a child, every same-class child is counted. parent must be non-null.
        int nodeIdx = 0;
        for (int i = 0; i < parent.getChildCount(); ++i) {
            View child = parent.getChildAt(i);
            if (child.equals(view)) {
                break;
            }
            if (child.getClass().equals(view.getClass())) {
                ++nodeIdx;
            }
        }
        return nodeIdx;
    }

    /**
     * {@link View#getLocationOnScreen}, also for the SDK's worker threads: the framework sums the location up in a
     * scratch array that the view's window shares with the UI thread (where an EditText's Editor asks for its location
     * on every frame), so a worker could read the UI thread's sums. The view's transform to the screen is built instead.
     */
    public static void getLocationOnScreen(View view, int[] location) {
        // transformMatrixToGlobal exists only from Android 10 (API 29), so older versions still
        // use the framework call and its shared scratch array.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            view.getLocationOnScreen(location);
            return;
        }
        // The matrix starts as identity and accumulates every transform from the view up to the
        // screen, including translation, scale and rotation of ancestors.
        Matrix toScreen = new Matrix();
        view.transformMatrixToGlobal(toScreen);
        float[] origin = {0, 0};
        // Mapping the local origin gives the screen position of the view's top-left corner.
        // Rounding rather than truncating keeps (10.6, 20.4) as (11, 20).
        toScreen.mapPoints(origin);
        location[0] = Math.round(origin[0]);
        location[1] = Math.round(origin[1]);
    }

    /**
     * Returns the on-screen bounding box of the view, based on its location and size.
     *
     * @param view The view.
     * @return The rectangle of the view.
     */
    public static Rect getVisibleBounds(View view) {
        // NULL ALLOWD
        if (view instanceof PluginViewInterface) {
            return ((PluginViewInterface) view).getVisibleBounds();
        }
        Rect visibleBounds = new Rect();
        if (view != null) {
            getVisibleBounds(view, visibleBounds);
        }
        return visibleBounds;
    }

    /**
     * @param view          the view for which we want to check the visible bounds
     * @param visibleBounds the rectangle with the visible bound result
     */
    private static void getVisibleBounds(final View view, final Rect visibleBounds) {
        // NULL ALLOWD for View
        if (view instanceof PluginViewInterface) {
            // With a null target rect, a plugin view falls through, and the next check does
            // nothing either.
            if (visibleBounds != null) {
                visibleBounds.set(((PluginViewInterface) view).getVisibleBounds());
                return;
            }
        }
        if (view != null && visibleBounds != null) {
            int[] containerLoc = new int[2];
            getLocationOnScreen(view, containerLoc);
            // Size plus screen location, ignoring clipping. Location (10, 20) with 100x50 gives
            // (10, 20, 110, 70).
            int h = view.getHeight();
            int w = view.getWidth();
            int left = containerLoc[0];
            int top = containerLoc[1];
            visibleBounds.set(left, top, left + w, top + h);
        }
    }

    public static Window getWindowFromView(final View view) {
        if (view != null) {
            final Context context = view.getContext();
            // Only a context that is itself an Activity yields a window. A wrapper around an
            // Activity logs an error and returns null.
            if (context != null && context instanceof Activity) {
                return ((Activity) context).getWindow();
            }
        }
        logger.log('e', "Error retrieving Window from view: %s", view);
        return null;
    }

    /**
     * Checks whether a view has click listeners or not.<br/>
     * See also {@link ViewUtils#checkHasClickListenerByReflection(View)}<br/>
     *
     * @param view The view.
     * @return true if the view has click listeners.
     */
    public static boolean hasClickListener(View view) {
        // Uses the public API, unlike the reflection-based check above.
        return view.hasOnClickListeners();
    }

    /**
     * @param input an input in the input format
     * @return a case-insensitive 32 bit hash of the input
     */
    public static int hashCode(char[] input) {
        int hash = 0;
        for (char anInput : input) {
            // Lowercasing each char makes "Ab" and "ab" hash alike. The 31 multiplier matches
            // String.hashCode, and overflow wraps silently. For "Ab", 97*31 + 98 = 3105. An empty
            // array gives 0.
            char a = Character.toLowerCase(anInput);
            hash = hash * 31 + a;
        }
        return hash;
    }

    /**
     * Iterate over a given {@link View} to check the view transparency
     *
     * @param view the view object we would like to check if its visible
     * @return true if the view is visible, otherwise false
     */
    private static boolean isAlphaVisible(View view) {
        // Walks up through View parents. It returns false on any ancestor with alpha exactly 0 or
        // on a detached view. It returns true on reaching a non-View parent such as the window
        // root, or a plugin view group, without looking past it.
        while (view != null) {
            if (view.getAlpha() == 0.f) {
                return false;
            }
            ViewParent parent = view.getParent();
            if (parent == null) {
                return false;
            }
            if (parent instanceof View && !isPluginViewGroup(parent)) {
                view = (View) parent;
            } else {
                return true;
            }
        }
        return false;
    }

    public static boolean isClickable(View view) {
        ViewParent parent = view.getParent();
        ViewGroup viewParent = null;
        if (parent instanceof ViewGroup) {
            viewParent = (ViewGroup) parent;
        }
        // The view itself must be VISIBLE. Any child of a list-like parent counts as clickable,
        // with or without a listener.
        return view.getVisibility() == View.VISIBLE
                && (
                view instanceof WebView ||
                        view instanceof EditText ||
                        view instanceof AbsSeekBar ||
                        view instanceof Button ||
                        isPluginButtonView(view) ||
                        ViewUtils.hasClickListener(view) ||
                        viewParent != null && isKindOfListView(viewParent)
        );
    }

    /**
     * Checks whether the view is a container view
     * which means that the view can hold sub views.<br/>
     *
     * @param object The view.
     * @return true if the view can holds sub views.
     */
    public static boolean isContainerView(Object object) {
        return (object instanceof ViewGroup);
    }

    /**
     * Checks whether the view class item type name is from a customer or belong to Android Framework.<br/>
     * <pre>
     * The test is based on package name. (e.g. com.android.phone.MMIDialogActivity). </pre>
     *
     * @param viewClassItem The view/dialog/window instance
     * @return true if the instance type is defined by a third party author.
     */
    private static boolean isCustom(Object viewClassItem) {
        final String className = viewClassItem.getClass().getName();
        // A substring test, so any class name containing "android." counts as framework. For
        // example, "com.google.android.material.button.MaterialButton" does, while "androidx."
        // names do not contain it.
        return !className.contains("android.");
    }

    /**
     * Checks whether the dialog is a custom dialog or not.<br/>
     *
     * @param dialog The dialog.
     * @return true if it's a third party dialog.
     */
    public static boolean isCustomDialog(Dialog dialog) {
        final String className = dialog.getClass().getName();
        // Unlike isCustom, this only checks the prefix.
        return !className.startsWith("android.");
    }

    /**
     * Checks whether the view is a custom view or not.<br/>
     *
     * @param view The view.
     * @return true if it's a custom view.
     */
    public static boolean isCustomView(View view) {
        return isCustom(view);
    }

    /**
     * Checks whether the view is a list view like box.<br/>
     * <p>
     * The following are considered as "list views":<br/>
     * {@link AdapterView}<br/>
     * the AndroidX scrolling view<br/>
     * the support v7 RecyclerView<br/>
     *
     * @param vParent The parent view.
     * @return true if the view is some kind of scroller list like view.
     */
    public static boolean isKindOfListView(ViewGroup vParent) {
        boolean isListView = (vParent instanceof AdapterView);
        // Either class reference may be null when the class could not be found, and the view then
        // simply does not match it.
        boolean isScrollView = (ANDROID_X_SCROLLING_VIEW_CLASS != null) && (ANDROID_X_SCROLLING_VIEW_CLASS.isInstance(vParent));
        boolean isV7Scroller = (V7_RECYCLER_VIEW != null) && (V7_RECYCLER_VIEW.isInstance(vParent));
        return (isListView || isScrollView || isV7Scroller);
    }

    public static boolean isKindOfListView(ViewParent viewParent) {
        if (viewParent instanceof ViewGroup) {
            return isKindOfListView((ViewGroup) viewParent);
        } else {
            return false;
        }
    }

    /**
     * This will indicate if specified object is a plugin view and the specified view type.
     *
     * @param object view instance
     * @return true or false
     */
    public static boolean isPluginButtonView(Object object) {
        return isPluginViewTypeOf(object, 6);
    }

    public static boolean isPluginScrollView(Object object) {
        return isPluginViewTypeOf(object, 5);
    }

    public static boolean isPluginViewGroup(Object object) {
        return isPluginViewTypeOf(object, 4);
    }

    public static boolean isPluginViewInstance(final Object view) {
        return view instanceof PluginViewInterface;
    }

    public static boolean isPluginViewTypeOf(final Object view, final int type) {
        // Non-plugin objects are never of any plugin type.
        return isPluginViewInstance(view) && ((PluginViewInterface) view).typeId() == type;
    }

    public static boolean isScrollable(ViewGroup viewGroup) {
        return (viewGroup instanceof ScrollView)
                ||
                (ViewUtils.isKindOfListView(viewGroup))
                ||
                isPluginScrollView(viewGroup);
    }

    /**
     * Checks whether the visible bounds of the view are contained in any of the given rectangles.<br/>
     *
     * @param vFrame The view.
     * @param rects  Collection of rectangles to check if the view is contained in.
     * @return Whether the view is contained in one of the rectangles.
     */
    public static boolean isViewContainedInRects(View vFrame, Collection<Rect> rects) {
        boolean res = false;
        // A null view yields an empty Rect here rather than failing.
        final Rect bounds = getVisibleBounds(vFrame);
        if (!CollectionUtils.isNullOrEmpty(rects)) {
            // ORs the results over the rectangles. Once true, the short-circuit skips further
            // contains calls, and null rectangles are skipped.
            Boolean reduce = CollectionUtils.fold(rects, new Reducer<Rect, Boolean>() {
                @Override
                public Boolean reduce(Boolean contained, Rect rect) {
                    return contained || rect != null && rect.contains(bounds);
                }
            }, Boolean.FALSE);
            // A null fold result is treated as not contained.
            if (reduce != null) {
                res = reduce;
            }
        }
        return res;
    }

    public static boolean isViewPager1(View view) {
        return viewPager1Helper.isSupported(view);
    }

    public static boolean isViewPager1Idle(View view) {
        return viewPager1Helper.isIdle(view);
    }

    /**
     * Checks whether a view is visible or not taking into account all its ancestors visibility and opacity.
     *
     * @param view The view.
     * @return true if the view is visible(self and all its ancestors).
     */
    public static boolean isViewVisible(View view) {
        return (view != null && view.getVisibility() == View.VISIBLE && ViewUtils.isAlphaVisible(view));
    }

    /**
     * Checks whether the view is visible at the given screen.<br/>
     * <p>
     *
     * @param vFrame The frame that supposedly contains the view.
     * @param rect   The screen rectangle.
     * @return Whether the view is visible or not.
     */
    public static boolean isVisibleInScreen(View vFrame, Rect rect) {
        if (vFrame == null) {
            return false;
        }
        // isShown already requires the view and all its ancestors to be VISIBLE and attached.
        boolean visibleInScreen = vFrame.isShown() && vFrame.getVisibility() == View.VISIBLE;
        if (visibleInScreen) {
            Rect globalVisibleBounds = getGlobalBounds(vFrame);
            // intersect overwrites globalVisibleBounds with the overlap when it returns true,
            // which is harmless because the rect is local. rect must be non-null.
            return globalVisibleBounds.intersect(rect) || rect.contains(globalVisibleBounds);
        }
        return false;
    }

    public static String rectToString(Rect currentRect) {
        return currentRect.flattenToString();
    }

    public static View safeGetParent(View view) {
        // view must be non-null. A non-View parent, such as the window root, gives null.
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            return (View) parent;
        }
        return null;
    }

    /**
     * Helper <b>View-to-String</b> method.<br/>
     *
     * @param view The view of interest.
     * @return An empty string.
     */
    public static String toString(View view) {
        // Always returns the empty string, whatever the view.
        return EMPTY_STRING;
    }

    public static String toStringOnProd(View view) {
        if (view == null) {
            return "NULL";
        }
        CharSequence cs = null;
        if (view instanceof TextView) {
            cs = ((TextView) view).getText();
        }
        String text = "";
        if (cs != null) {
            text = cs.toString();
        }
        // The US locale keeps %d digits the same regardless of device locale.
        return String.format(LocaleUtils.getUsLocale(),
                "[Class %s; ID %s; text %s; hashId %d; contentDesc %s]",
                view.getClass().getSimpleName(),
                ViewUtils.getViewIDName(view),
                text,
                view.hashCode(),
                view.getContentDescription());
    }

}
