package com.solraren.android.sdk

import com.solraren.android.core.communication.compose.ViewNode

data class ComposeGestureTargetPayload(val node: ViewNode) : GestureTarget.GestureKind
