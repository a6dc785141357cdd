package com.solraren.android.sdk

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solraren.android.internal.features.initialize.CsApplicationModule
import java.lang.ref.WeakReference

/**
 * The items of a scroll container and which of them are visible. The items of a RecyclerView are its children,
 * identified by their stable id (their adapter position without stable ids); those of another container are the
 * children of its content that have a view id.
 */
internal class RecyclerScrollHandler(container: ViewGroup) {

    /** An item: its [id], its [view] and its [rect] in the container's content. */
    class ItemInfo(val id: Long, val view: View, val rect: Rect)

    private val containerRef = WeakReference(container)

    /** Name of the container: its view id's name, or its class. */
    val containerName: String = container.id.takeIf { it != View.NO_ID }
        ?.let { runCatching { container.resources.getResourceEntryName(it) }.getOrNull() }
        ?: container.javaClass.simpleName

    /** The ids of the items visible when the last event was dispatched (at first: when the container was found). */
    var visibleItemIds: Set<Long> = visibleItems().mapTo(HashSet()) { it.id }
        private set

    fun visibleItems(): List<ItemInfo> {
        val container = containerRef.get() ?: return emptyList()
        val content = if (container is RecyclerView) container else container.getChildAt(0) as? ViewGroup ?: return emptyList()
        val viewport = Rect(container.scrollX, container.scrollY, container.scrollX + container.width, container.scrollY + container.height)
        return (0 until content.childCount).map(content::getChildAt).mapNotNull { child ->
            val id = itemId(container, child) ?: return@mapNotNull null
            val rect = Rect(0, 0, child.width, child.height).also { container.offsetDescendantRectToMyCoords(child, it) }
            ItemInfo(id, child, rect).takeIf { Rect.intersects(rect, viewport) && !ExposureMetrics.exposureHelper.isExcluded(child) }
        }
    }

    /**
     * Completes [event] with this container and the items that became visible since the last event, and emits it
     * into the SDK's event pipeline.
     */
    fun dispatchEvent(event: ScrollRequestHandler.ScrollInfoBuilder) {
        val items = visibleItems()
        event.container = containerName
        event.newItemIds = items.filterNot(ItemViewFilter(this)).map { it.id }
        visibleItemIds = items.mapTo(HashSet()) { it.id }
        CsApplicationModule.getInstance()?.eventPipeline?.emitActionEventBuilder(event)
    }

    private fun itemId(container: ViewGroup, child: View): Long? = when {
        container is RecyclerView -> container.getChildItemId(child).takeIf { it != RecyclerView.NO_ID }
            ?: container.getChildAdapterPosition(child).takeIf { it != RecyclerView.NO_POSITION }?.toLong()
        child.id != View.NO_ID -> child.id.toLong()
        else -> null
    }
}
