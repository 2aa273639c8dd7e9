/*
 * Describes an attachment to fetch; only its URL is required.
 */
package com.teldalor.pro.data.remote.api

internal data class FeedbackDownloadMetadata(
    val originalName: String?,
    val contentType: String?,
    val size: Long?,
    val url: String,
)
