package com.teldalor.pro.domain.model

/**
 * One case with its thread. version is the server's revision of the case; times are kept as the
 * server formats them.
 */
data class FeedbackCase(
    val uuid: String,
    val type: String?,
    val content: String,
    val category: String?,
    val platform: String?,
    val appVersion: String?,
    val contact: String?,
    val status: String?,
    val createdAt: String?,
    val updatedAt: String?,
    val version: Int,
    val reply: String?,
    val supplements: List<FeedbackSupplement>,
    val attachments: List<FeedbackAttachment>,
)
