/*
 * Wraps the app review calls in Result, so network and parsing failures come back as values
 * instead of being thrown.
 */
package com.drasaren.app.data.repository

import com.drasaren.app.data.remote.drasaren.AppReviewBody
import com.drasaren.app.data.remote.drasaren.DrasarenApi
import javax.inject.Inject
import javax.inject.Singleton

/** Avis de l'utilisateur sur l'application. */
@Singleton
class AppReviewRepository @Inject constructor(
    private val api: DrasarenApi,
) {
    /**
     * A missing hasReviewed counts as not reviewed.
     */
    suspend fun hasReviewed(): Result<Boolean> = runCatching { api.myAppReview().hasReviewed == true }

    /** A blank comment is sent as null. */
    suspend fun submit(rating: Int, comment: String): Result<Unit> = runCatching {
        // Trimming runs first, so "  ok " is sent as "ok".
        api.submitAppReview(AppReviewBody(rating, comment.trim().ifBlank { null }))
    }
}
