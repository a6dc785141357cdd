package com.solraren.android.sdk

import com.solraren.android.core.features.logging.Logger
import com.solraren.android.core.utils.FileStorageUtil
import com.solraren.android.core.utils.SystemInstantiable
import java.io.File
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

    companion object {
        internal fun returnFilesPath(): String {
            return "srm${File.separator}files"
        }
    }
}
