/*
 * Callback that records a gesture target into a shared reference when its view sits directly under
 * the container's root view.
 */
package com.solraren.android.sdk

import android.view.View
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref

internal class ParentViewCapture(
    private val holder: ParentHolder,
    private val result: Ref.ObjectRef<GestureTarget?>
) : Function2<View, GestureTarget, Unit> {
    override fun invoke(view: View, json: GestureTarget) {
        if (view.parent == holder.container.rootView) {
            // A later match overwrites an earlier one.
            result.element = json
        }
    }
}
