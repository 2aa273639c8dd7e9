package com.teldalor.pro.domain.model

/** Text added to a case after it was submitted. */
data class FeedbackSupplement(
    val content: String,
    val createdAt: String?,
)
