package com.teldalor.pro.domain.model

/** One row of the case list; times are kept as the server formats them. */
data class FeedbackSummary(
    val uuid: String,
    val type: String?,
    val content: String?,
    val category: String?,
    val platform: String?,
    val status: String?,
    val createdAt: String?,
    val updatedAt: String?,
    val unread: Boolean,
)
