package com.solraren.android.sdk

internal enum class AppState {
    FOREGROUND,
    BACKGROUND,
}
