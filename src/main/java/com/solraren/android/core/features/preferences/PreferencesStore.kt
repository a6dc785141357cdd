package com.solraren.android.core.features.preferences

import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's persisted values, in a shared preferences file of its own.
 */
class PreferencesStore(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun getBoolean(key: PreferencesKey, defaultValue: Boolean): Boolean =
        preferences.getBoolean(key.name, defaultValue)

    fun putBoolean(key: PreferencesKey, value: Boolean) {
        preferences.edit().putBoolean(key.name, value).apply()
    }

    fun getInt(key: PreferencesKey, defaultValue: Int): Int = preferences.getInt(key.name, defaultValue)

    fun putInt(key: PreferencesKey, value: Int) {
        preferences.edit().putInt(key.name, value).apply()
    }

    fun getStringSet(key: PreferencesKey, defaultValues: Set<String>?): Set<String>? =
        preferences.getStringSet(key.name, defaultValues)

    fun putStringSet(key: PreferencesKey, values: Set<String>) {
        // SharedPreferences keeps the given instance: store a copy of the caller's mutable set
        preferences.edit().putStringSet(key.name, values.toSet()).apply()
    }

    private companion object {
        const val FILE_NAME = "solraren_preferences"
    }
}
