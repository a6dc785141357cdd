package com.solraren.android.sdk

import com.solraren.android.core.features.logging.Logger

/** Reports a failure the SDK recovers from to the given logger. */
internal object ErrorReporter {
    fun report(logger: Logger, message: String, throwable: Throwable) {
        logger.e(throwable, message)
    }
}
