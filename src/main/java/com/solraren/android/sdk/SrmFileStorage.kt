/*
 * Persists static resources as separate files under filesLocation/cs/srm/files and reads them all
 * back. Each store wraps one resource in a StaticResources message and writes it to a new file.
 * load parses every listed file and flattens all their resource lists into one list.
 */
package com.solraren.android.sdk

import com.solraren.android.core.features.logging.Logger
import com.solraren.android.core.utils.FileStorageUtil
import com.solraren.android.core.utils.SystemInstantiable
import com.solraren.proto.srm.v1.SrmPutV1
import com.solraren.proto.srm.v1.staticResources
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

internal class SrmFileStorage(private val fileStorageUtil: FileStorageUtil, filesLocation: String) {

    private val systemInstantiable = SystemInstantiable()
    private val logger = Logger("SrmFileStorage")
    private val counter = AtomicInteger()
    private val baseLocation = filesLocation +
        File.separator +
        "cs" +
        File.separator +
        SrmFileStorage.returnFilesPath()

    /** Keeps [resource] in a file of its own. */
    fun store(resource: SrmPutV1.StaticResource) {
        // The name joins the time in ms with a per-instance counter, for example 5000_0 and then
        // 5000_1, so two stores in the same millisecond get distinct files.
        val file = File(baseLocation, "${systemInstantiable.currentTimeMillis()}_${counter.getAndIncrement()}")
        try {
            fileStorageUtil.write(file, staticResources { resources.add(resource) }.toByteArray())
        } catch (e: IOException) {
            // A failed write is only logged, and that resource is not kept.
            logger.e(e, "Could not store the static resource ${resource.hash}")
        }
    }

    /** The resources kept. */
    fun load(): List<SrmPutV1.StaticResource> = fileStorageUtil.list(File(baseLocation)).flatMap {
        SrmPutV1.StaticResources.parseFrom(fileStorageUtil.read(it)).resourcesList
    }

    companion object {
        internal fun returnFilesPath(): String {
            return "srm${File.separator}files"
        }
    }
}
