/*
 * Source-only annotation holding gesture codes. TAP, LONG_PRESS, DRAG and FLICK have the same
 * values as ActionEvent's constants.
 */
package com.solraren.android.core.communication.analytics.model

import kotlin.annotation.AnnotationRetention

@Retention(AnnotationRetention.SOURCE)
internal annotation class FingerAction {
    companion object {
        const val NONE = -1
        const val TAP = 6
        const val LONG_PRESS = 8
        const val DRAG = 9
        const val FLICK = 10
    }
}
