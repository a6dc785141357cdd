package com.solraren.android.sdk

import org.json.JSONObject

/**
 * Resolves the given items and stores their results according to each item's type:
 * some are collected into lists, others replace one of the JSON objects.
 */
internal class ActionRunner {

    val primaryItems = arrayListOf<Any?>()
    val secondaryItems = arrayListOf<Any?>()
    var headerInfo = JSONObject()
    var bodyInfo = JSONObject()
    var pageInfo = JSONObject()
    var metaInfo = JSONObject()

    suspend fun processAll(items: ArrayList<ActionItem>) {
        primaryItems.clear()

        items.forEach { item ->
            when (item.agentType.ordinal) {
                0, 3 -> {
                    primaryItems.add(item.buildJson())
                }

                1 -> {
                    secondaryItems.add(item.buildJson())
                }

                2 -> headerInfo = item.buildJson() as JSONObject
                4 -> bodyInfo = item.buildJson() as JSONObject
                5 -> pageInfo = item.buildJson() as JSONObject
                6 -> metaInfo = item.buildJson() as JSONObject
            }
        }
    }
}
