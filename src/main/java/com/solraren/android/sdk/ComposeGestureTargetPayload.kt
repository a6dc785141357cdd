package com.solraren.android.sdk

import com.solraren.android.core.communication.compose.ViewNode

/**
 * As a data class, two payloads holding equal nodes compare equal.
 */
internal data class ComposeGestureTargetPayload(val node: ViewNode) : GestureTarget.GestureKind

/** The name the gesture tracking gives [ComposeGestureTargetPayload]. */
internal typealias ComposeGestureTarget = ComposeGestureTargetPayload
