package com.solraren.android.sdk

/** The session-replay event of entering a screen, [ScreenViewEvent2]. */
internal typealias ScreenEnteredEvent = ScreenViewEvent2
