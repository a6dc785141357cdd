package com.solraren.android.sdk

import android.view.View

/**
 * Where a capture measures from: views stand relative to [origin] (the captured container when null); with
 * [clipToOrigin], views that don't show on screen are left out.
 */
internal class ViewLayoutParams(val origin: View?, val clipToOrigin: Boolean)
