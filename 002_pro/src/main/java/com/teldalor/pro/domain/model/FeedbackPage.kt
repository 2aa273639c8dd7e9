package com.teldalor.pro.domain.model

/** total counts cases across all pages, not items.size. */
data class FeedbackPage(
    val items: List<FeedbackSummary>,
    val total: Int,
)
