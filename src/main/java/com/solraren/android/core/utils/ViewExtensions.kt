package com.solraren.android.core.utils

import android.view.View

/**
 * Whether this view's class or one of its superclasses is named [simpleClassName].
 */
fun View.isDerivedInstanceOf(simpleClassName: String): Boolean =
    generateSequence<Class<*>>(javaClass) { it.superclass }.any { it.simpleName == simpleClassName }
