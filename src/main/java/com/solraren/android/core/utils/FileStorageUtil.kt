package com.solraren.android.core.utils

import java.io.File

/**
 * File access of the SDK's storages (e.g. SrmFileStorage).
 */
class FileStorageUtil {

    fun write(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
    }

    fun read(file: File): ByteArray = file.readBytes()

    /** The files of [directory]. */
    fun list(directory: File): List<File> = directory.listFiles()?.filter { it.isFile }?.sortedBy { it.name }.orEmpty()
}
