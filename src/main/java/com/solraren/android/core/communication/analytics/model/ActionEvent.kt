/*
 * Defines an analytics event whose fields are copied once from a Builder when the event is
 * constructed, plus a random UUID for each instance. Subclasses provide a concrete Builder whose
 * build() returns their own type, and they implement printInfoWhenPushed. Builder setters return
 * the builder so calls can be chained. Each builder property has a default, so an event can be
 * built without calling any setter. The companion object holds the integer action codes and a
 * logger shared by all events.
 */
package com.solraren.android.core.communication.analytics.model

import android.os.SystemClock
import com.solraren.android.core.features.logging.Logger
import com.solraren.android.core.system.ConnectionType
import com.solraren.android.core.system.DeviceInfo
import java.util.UUID
import kotlin.annotation.AnnotationRetention
import org.json.JSONObject

abstract class ActionEvent internal constructor(builder: Builder<*>) {

    /**
     * A new UUID is made for each instance, so two events built from the same builder still get
     * different ids.
     */
    val uuid: String = UUID.randomUUID().toString()

    @EventAction
    val eventAction: Int = builder.eventAction

    val url: String = builder.url

    val screenCount: Int = builder.screenCount

    val connectionType: ConnectionType = builder.connectionType

    val carrierId: String = builder.carrierId

    val orientation: DeviceInfo.Orientation = builder.orientation

    val originVersion: JSONObject = builder.originVersion

    val sessionNumber: Int = builder.sessionNumber

    /**
     * Wall-clock time in milliseconds, while uptime below comes from SystemClock.uptimeMillis,
     * which counts from boot and leaves out deep sleep.
     */
    val timestamp: Long = builder.timestamp

    val uptime: Long = builder.uptime

    abstract fun printInfoWhenPushed()

    abstract class Builder<T : ActionEvent?> internal constructor(val eventAction: Int) {
        var url: String = ""
            private set
        var screenCount = 0
            private set
        // The default is CONNECTIVITY_ERROR, not an unknown state, until setConnectionType is
        // called.
        var connectionType = ConnectionType.CONNECTIVITY_ERROR
            private set
        var carrierId: String = ""
            private set
        var orientation = DeviceInfo.Orientation.PORTRAIT
            private set
        var originVersion: JSONObject = JSONObject()
            private set
        var sessionNumber: Int = 0
            private set
        // Timestamp and uptime are read when the builder is created, not when build() runs. A
        // reused builder keeps the old times unless they are set again.
        var timestamp = System.currentTimeMillis()
            private set
        var uptime = SystemClock.uptimeMillis()
            private set

        // Each setter returns Builder<T>, so the chain still ends in a build() of the concrete
        // event type.
        fun setUrl(url: String): Builder<T> {
            this.url = url
            return this
        }

        fun setScreenCount(screenCount: Int): Builder<T> {
            this.screenCount = screenCount
            return this
        }

        fun setConnectionType(connectionType: ConnectionType): Builder<T> {
            this.connectionType = connectionType
            return this
        }

        fun setCarrierId(carrierId: String): Builder<T> {
            this.carrierId = carrierId
            return this
        }

        fun setOrientation(orientation: DeviceInfo.Orientation): Builder<T> {
            this.orientation = orientation
            return this
        }

        fun setOriginVersion(originVersion: JSONObject): Builder<T> {
            this.originVersion = originVersion
            return this
        }

        fun setSessionNumber(sessionNumber: Int): Builder<T> {
            this.sessionNumber = sessionNumber
            return this
        }

        fun setTimestamp(timestamp: Long): Builder<T> {
            this.timestamp = timestamp
            return this
        }

        fun setUptime(uptime: Long): Builder<T> {
            this.uptime = uptime
            return this
        }

        abstract fun build(): T
    }

    /**
     * SOURCE retention drops the annotation at compile time, so nothing checks eventAction values
     * at runtime.
     */
    @Retention(AnnotationRetention.SOURCE)
    internal annotation class EventAction

    internal companion object {
        /**
         * Mutable and shared across all events, so replacing it changes logging for every event.
         */
        var sLogger: Logger = Logger()

        /**
         * These negative codes sit outside the nonnegative action codes below. Those codes are not
         * contiguous: 3 and 7, for example, are unused.
         */
        const val NO_EVENT = -1
        const val HEAP_SESSION_START = -2

        const val APP_START: Int = 0
        const val APP_SHOW: Int = 1
        const val APP_HIDE: Int = 2
        const val SCREEN_ROTATE_RESIZE = 5
        const val SCREEN_VIEW = 4
        const val END_OF_SCREEN_VIEW = 24
        const val TAP: Int = 6
        const val LONG_PRESS: Int = 8
        const val DRAG: Int = 9
        const val FLICK = 10
        const val TRANSACTION: Int = 16
        const val DYNAMIC_STRING: Int = 18
        const val DYNAMIC_LONG: Int = 19
        const val NETWORK_REQUEST_METRIC: Int = 21
        const val SCROLL_VIEW = 23
        const val USER_IDENTIFIER = 22
        const val CUSTOM_ERROR: Int = 25
        const val JAVASCRIPT_ERROR: Int = 26
        const val ACTIVITY_EVENT: Int = 30
        const val ETR_SESSION: Int = 28
        const val ETR_SCREEN: Int = 29
    }
}
