package com.teldalor.pro.domain.model

/**
 * The header values are kept raw; either is null when the response has none.
 */
data class FeedbackDownload(
    val bytes: ByteArray,
    val contentType: String?,
    val contentDisposition: String?,
)
