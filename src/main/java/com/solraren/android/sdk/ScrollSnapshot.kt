/*
 * Describes one step of a scroll capture as a sealed hierarchy with one case per kind of
 * container, so a when over it can list every case. The cases are: no data, an origin point tied
 * to a weakly held view, a RecyclerView page, a ScrollView page, a Compose lazy list page, and a
 * Compose pageable scrollable. Most cases carry a snapshot id plus counters or indices that place
 * the step within the capture.
 */
package com.solraren.android.sdk

import android.graphics.Point
import android.graphics.Rect
import android.view.View
import com.solraren.android.core.communication.compose.ComposeLazyScroller
import com.solraren.android.core.communication.compose.ComposePageScroller
import com.solraren.android.core.communication.compose.ViewNode
import java.lang.ref.WeakReference

internal sealed class ScrollSnapshot {

    /**
     * A single shared instance that stands for the case with no scroll data.
     */
    object EmptyScrollData: ScrollSnapshot()

    /**
     * The view is held weakly so that the snapshot does not keep a detached view alive.
     */
    data class Origin(val viewRef: WeakReference<View>, val point: Point): ScrollSnapshot()

    /**
     * Stores the item views alongside their rectangles, the indices of this snapshot, and how many
     * items have been processed so far.
     */
    data class RecyclerView(
        val snapshotId: String,
        val itemRectangles: List<Rect>,
        val itemViews: List<View>,
        val scrollContainerRect: Rect,
        val snapshotIndices: List<Int>,
        val numberOfSnapshots: Int,
        val numberOfProcessedItems: Int,
        val config: ScrollConfig,
        val pageRect: Rect,
    ): ScrollSnapshot()

    data class ScrollView(
        val snapshotId: String,
        val coordinates: Point,
        val scrollContainerRect: Rect,
        val snapshotIndex: Int,
        val numberOfSnapshots: Int,
        val config: ScrollConfig,
    ): ScrollSnapshot()

    /**
     * Holds the ViewNodes still to process together with item counts and a flag that marks the
     * final page of the lazy list.
     */
    data class ComposeLazy(
        val snapshotId: String,
        val scroller: ComposeLazyScroller,
        val itemCount: Int,
        val processedItemCount: Int,
        val scrollContainerRect: Rect,
        val itemsToProcess: List<ViewNode>,
        val pageRect: Rect,
        val isLastPage: Boolean
    ) : ScrollSnapshot()

    data class ComposeScrollable(
        val snapshotId: String,
        val snapshotIndex: Int,
        val scroller: ComposePageScroller
    ) : ScrollSnapshot()
}
