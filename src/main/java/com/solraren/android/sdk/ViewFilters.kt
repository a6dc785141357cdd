package com.solraren.android.sdk

import android.view.View
import androidx.core.util.Predicate

/**
 * The views the gesture and bridge lookups consider.
 */
internal object ViewFilters {

    /** The views set visible: an invisible or gone view hides its descendants from the lookups. */
    val defaultFilter: Predicate<View> = Predicate { it.visibility == View.VISIBLE }
}
