/*
 * Predicate that hands each view to isDerivedInstanceOf with the name "AppBarLayout"; the
 * companion holds one shared instance for reuse.
 */
package com.solraren.android.sdk

import android.view.View
import com.solraren.android.core.utils.isDerivedInstanceOf

internal class AppBarLayoutFilter : (View) -> Boolean {

    override fun invoke(view: View): Boolean = view.isDerivedInstanceOf("AppBarLayout")

    companion object {
        val instance = AppBarLayoutFilter()
    }
}
