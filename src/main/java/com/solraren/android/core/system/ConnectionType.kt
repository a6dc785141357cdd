package com.solraren.android.core.system

/**
 * Network connection of the device when an event happened.
 */
enum class ConnectionType {
    WIFI,
    CELLULAR,
    ETHERNET,
    NONE,
    CONNECTIVITY_ERROR,
}
