package com.teldalor.pro.domain.model

/** A new feedback case as typed; the repository trims it before sending. */
data class FeedbackDraft(
    val content: String,
    val type: FeedbackType,
    val category: String? = null,
    val contact: String? = null,
    val appVersion: String? = null,
    val platform: String? = null,
)
