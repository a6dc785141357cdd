package com.solraren.android.sdk

import android.content.res.Resources
import android.view.View

/**
 * The resource names of views' ids.
 */
internal object ViewIdResolver {

    /**
     * The entry name of [view]'s id (`R.id.<name>`), or [default] when the view has no id or the id no resource.
     */
    fun resolveResourceEntryName(view: View, default: String): String {
        if (view.id == View.NO_ID) return default
        return try {
            view.resources.getResourceEntryName(view.id)
        } catch (e: Resources.NotFoundException) {
            default
        }
    }
}
