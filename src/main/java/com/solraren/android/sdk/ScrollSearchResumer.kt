package com.solraren.android.sdk

import kotlin.coroutines.Continuation

/** Resumes a scroll-search continuation with a result or an error. */
internal class ScrollSearchResumer(
    private val continuation: Continuation<ScrollSearchOutcome>,
) {
    fun resumeWithResult(result: ScrollSearchResult) {
        continuation.resumeWith(Result.success(result))
    }

    /**
     * The suspended caller receives this message as a thrown IllegalStateException.
     */
    fun resumeWithError(error: String) {
        continuation.resumeWith(Result.failure(IllegalStateException(error)))
    }
}
