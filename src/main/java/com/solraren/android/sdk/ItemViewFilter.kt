/*
 * Predicate that keeps items whose id is in the owner's current visibleItemIds.
 */
package com.solraren.android.sdk

internal class ItemViewFilter(private val owner: RecyclerScrollHandler) : (RecyclerScrollHandler.ItemInfo) -> Boolean {

    override fun invoke(itemView: RecyclerScrollHandler.ItemInfo): Boolean = itemView.id in owner.visibleItemIds
}
