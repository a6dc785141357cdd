/*
 * Recursively converts plain Kotlin values, including nested maps, into kotlinx.serialization JSON
 * elements.
 */
package com.solraren.android.sdk

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object JsonConverter {

    /**
     * Enums become their toString text, and any other type, lists included, fails through error
     * with IllegalStateException.
     */
    fun toJsonElement(o: Any?): JsonElement {
        return when (o) {
            null -> JsonNull
            is Map<*, *> -> {
                // Each key is cast to String, so a non-String key throws ClassCastException, and
                // values recurse into nested objects.
                o.asIterable()
                    .associate { (key, value) -> (key as String) to toJsonElement(value) }
                    .run(::JsonObject)
            }
            is Boolean -> JsonPrimitive(o)
            is Number -> JsonPrimitive(o)
            is String -> JsonPrimitive(o)
            is Enum<*> -> JsonPrimitive(o.toString())
            else -> error("Can't serialize unknown type: $o")
        }
    }
}
