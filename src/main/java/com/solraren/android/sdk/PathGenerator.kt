/*
 * Builds a screen path URI for an activity with the package name as authority, the activity name
 * as the first segment, an id for the dominant view under the content root as the second, and an
 * optional title query. The dominant view is found by walking down one level at a time through the
 * biggest child that viewUtil reports, stopping at a list, a Compose host or a child that is not a
 * group.
 */
package com.solraren.android.sdk

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import com.solraren.android.core.features.logging.Logger
import java.util.concurrent.ArrayBlockingQueue

internal class PathGenerator(
    private val application: Application,
    private val viewUtil: ViewUtils
) {

    private val logger = Logger("PathGenerator")

    @Suppress("ComplexMethod")
    fun buildPath(activity: Activity?, pageTitle: String): String {
        val uriBuilder = Uri.parse("$SCHEME${application.packageName}").buildUpon()

        // Every "Activity" substring is removed, so MainActivity becomes Main.
        val className = activity?.javaClass
            ?.simpleName
            ?.replace("Activity", "")
            ?: "WebView" // if the activity is null let's assume this is a WebView

        // This is null when activity is null, so a WebView path gets no view segment.
        var rootView: View? = activity?.findViewById<ViewGroup>(android.R.id.content)

        uriBuilder.appendPath(className)
        if (rootView != null) {
            // A capacity of one is enough because each pass polls the single entry before at most
            // one child is added.
            val viewQueue = ArrayBlockingQueue<View>(1)
            viewQueue.add(rootView)

            viewUtil.logger.d("Finding the biggest segment in $rootView")
            var biggest: View? = null

            while (biggest == null && viewQueue.isNotEmpty()) {
                // The cast holds because the root is looked up as a ViewGroup and only ViewGroup
                // children are queued.
                val current = viewQueue.poll() as ViewGroup

                // This defaults to the current group, so a child that is not a group, or no child
                // at all, ends the walk on the parent.
                biggest = current
                val parent = current

                val child = viewUtil.findBiggestChild(parent)
                if (child != null) {
                    if (child is AdapterView<*>) {
                        viewUtil.logger.d("Found an AdapterView, returning as biggest: $child")
                        biggest = child
                        continue
                    }
                    // RecyclerView and AndroidComposeView are matched by class name, not by type.
                    if (child.javaClass.toString().contains("RecyclerView")) {
                        viewUtil.logger.d("Found a RecyclerView, returning as biggest: $child")
                        biggest = child
                        continue
                    }
                    if (child.javaClass.toString().contains("AndroidComposeView")) {
                        viewUtil.logger.d("Found an AndroidComposeView, returning as biggest: $child")
                        biggest = child
                        continue
                    }
                    if (child is ViewGroup) {

                        viewUtil.logger.d("Adding child for processing: $child")
                        viewQueue.add(child)
                        // Clearing biggest keeps the loop going one level deeper.
                        biggest = null
                        continue
                    }

                    viewUtil.logger.d("Found biggest child, returning parent: $biggest")
                } else {
                    viewUtil.logger.d("No biggest child, returning: $biggest")
                }
            }

            if (biggest != null) {
                rootView = biggest
            }
            // The second argument is "id_" plus the simple class name, for example
            // "id_FrameLayout".
            val viewId = ViewIdResolver.resolveResourceEntryName(rootView, "id_" + rootView.javaClass.simpleName)
            uriBuilder.appendPath(viewId)
        }

        if (pageTitle.isNotEmpty()) {
            uriBuilder.appendQueryParameter("title", pageTitle)
        }

        return uriBuilder.toString().also {
            logger.d("Complete Path: $it")
        }
    }

    companion object {
        private const val SCHEME = "app-and://"
    }
}
