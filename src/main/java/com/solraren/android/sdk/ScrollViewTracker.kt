package com.solraren.android.sdk

import android.view.View
import android.view.ViewTreeObserver
import com.solraren.android.core.utils.Debouncer

/**
 * Tracks the scroll of a view that scrolls its own content (ScrollView, HorizontalScrollView, NestedScrollView):
 * each scroll in its view tree dispatches a [ScrollUpdate], which notifies when the view's own position changed.
 */
internal class ScrollViewTracker(
    view: View,
    debouncer: Debouncer,
) : ScrollTracker<View>(view, debouncer) {

    private val scrollListener = ViewTreeObserver.OnScrollChangedListener { dispatch(ScrollUpdate(this)) }

    init {
        view.viewTreeObserver.addOnScrollChangedListener(scrollListener)
    }

    override fun getViewScrollX() = viewRef.get()?.scrollX ?: lastViewScrollXNotified

    override fun getViewScrollY() = viewRef.get()?.scrollY ?: lastViewScrollYNotified

    override fun clear() = forView {
        viewTreeObserver.removeOnScrollChangedListener(scrollListener)
    }
}
