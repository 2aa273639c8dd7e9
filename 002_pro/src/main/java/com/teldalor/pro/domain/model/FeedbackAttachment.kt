/*
 * A file attached to a feedback case; size, type and time are optional.
 */
package com.teldalor.pro.domain.model

data class FeedbackAttachment(
    val uuid: String,
    val fileName: String,
    val size: Long?,
    val contentType: String?,
    val createdAt: String?,
)
