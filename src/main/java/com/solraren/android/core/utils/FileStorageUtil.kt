package com.solraren.android.core.utils

/**
 * File access of the SDK's storages (e.g. SrmFileStorage, which only holds it so far).
 */
class FileStorageUtil
