package com.solraren.android.sdk

import com.solraren.android.core.features.logging.Logger

/**
 * The Compose support of the SDK, reached by reflection: an instance of [className] (its no-argument constructor) when
 * the app ships the SDK's Compose module, else null.
 */
internal class ComposeProvider<T : Any>(private val className: String) {

    @Suppress("UNCHECKED_CAST")
    val instance: T? by lazy {
        try {
            Class.forName(className).getDeclaredConstructor().newInstance() as T
        } catch (e: ReflectiveOperationException) {
            Logger("ComposeProvider").d("No Compose support: $className not found")
            null
        }
    }

    companion object {
        /** The [com.solraren.android.core.communication.compose.ComposeInterface] of the SDK's Compose module. */
        const val COMPOSE_INTERFACE = "com.solraren.android.compose.ComposeInterfaceImpl"
    }
}
