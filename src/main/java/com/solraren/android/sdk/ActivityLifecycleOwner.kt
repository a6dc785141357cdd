/*
 * Exposes a Lifecycle that moves to CREATED the first time any activity of the app is created
 * after this owner is built. The init block registers an application-wide activity callback and
 * then builds the registry.
 */
package com.solraren.android.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

class ActivityLifecycleOwner(context: Context) : LifecycleOwner {

    private lateinit var registry: LifecycleRegistry
    /**
     * Set on the first activity creation, so ON_CREATE is sent once per owner and later activity
     * creations leave the registry untouched.
     */
    private var created = false
    override fun getLifecycle(): Lifecycle {
        return registry
    }

    init {
        (context.applicationContext as Application?)?.registerActivityLifecycleCallbacks(object :
            ActivityCreatedCallback {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (!created) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
                    created = true
                }
            }
        })
        this.registry = LifecycleRegistry(this)
    }
}
