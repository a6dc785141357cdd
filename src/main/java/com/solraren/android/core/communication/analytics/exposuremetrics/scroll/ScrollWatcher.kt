package com.solraren.android.core.communication.analytics.exposuremetrics.scroll

import com.solraren.android.core.utils.Debouncer

/**
 * Class used to track scroll event.
 * Specializations should call [notifyScrollListener] each time one of the value returned
 * by [getViewScrollX] or [getViewScrollY] has changed.
 */
abstract class ScrollWatcher(
    private val debouncer: Debouncer,
) {

    /**
     * Represents whether the scrollable view is the main scrollable view within the activity or not.
     */
    var isMain: Boolean = false
        private set

    private var scrollListener: ((scrollX: Int, scrollY: Int, durationMs: Long) -> Unit)? = null

    internal var lastViewScrollXNotified: Int = 0

    internal var lastViewScrollYNotified: Int = 0

    internal var startScrollTime: Long = 0

    abstract fun getViewScrollX(): Int

    abstract fun getViewScrollY(): Int

    val viewScrollX: Int
        @JvmName("viewScrollX") get() = getViewScrollX()

    val viewScrollY: Int
        @JvmName("viewScrollY") get() = getViewScrollY()

    /**
     * To be invoked by specializations each time one of the value returned by [getViewScrollX]
     * or [getViewScrollY] has changed.
     */
    open fun notifyScrollListener() {
        scrollListener?.let { listener ->
            val scrollX = getViewScrollX()
            val scrollY = getViewScrollY()
            val deltaScrollX = scrollX - lastViewScrollXNotified
            val deltaScrollY = scrollY - lastViewScrollYNotified
            // Unchanged positions never reach the listener.
            if (deltaScrollX != 0 || deltaScrollY != 0) {
                // Zero means no change is pending, so the first change starts the timer.
                if (startScrollTime == 0L) {
                    startScrollTime = System.currentTimeMillis()
                }
                // Time since the first unreported change. Changes at 1000 ms and 1300 ms give 300,
                // and the first change alone gives 0.
                val delayMs = System.currentTimeMillis() - startScrollTime
                // The last positions and the timer reset only inside this block. If the debouncer
                // skips a run, its deltas carry into the next report.
                debouncer.run {
                    listener.invoke(deltaScrollX, deltaScrollY, delayMs)
                    lastViewScrollXNotified = scrollX
                    lastViewScrollYNotified = scrollY
                    startScrollTime = 0L
                }
            }
        }
    }

    open fun clear() {}

    /**
     * Set the listener to be notified about scroll changes of the watched view.
     */
    fun setOnScrollListener(listener: (scrollX: Int, scrollY: Int, delayMs: Long) -> Unit) {
        scrollListener = listener
        // The last positions start at 0, so an offset already present when the listener is set is
        // reported right away.
        notifyScrollListener()
    }

    fun setMain(isMain: Boolean) {
        this.isMain = isMain
    }

    override fun toString(): String =
        "${this::class.java.simpleName}(viewScrollX=${getViewScrollX()}, " +
            "viewScrollY=${getViewScrollY()}, isMain=$isMain)"
}
