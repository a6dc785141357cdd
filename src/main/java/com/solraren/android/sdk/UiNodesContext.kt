package com.solraren.android.sdk

import com.solraren.android.core.communication.compose.ComposeInterface

/**
 * What the nodes of a UI tree ([ViewUiNode]) share: the Compose support, null when the app has none.
 */
internal class UiNodesContext(val composeInterface: ComposeInterface?)
