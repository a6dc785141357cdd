package com.solraren.android.sdk

import android.view.View
import androidx.core.util.Predicate

internal class TouchTargetDetector internal constructor(private val viewFilter: Predicate<View>)
