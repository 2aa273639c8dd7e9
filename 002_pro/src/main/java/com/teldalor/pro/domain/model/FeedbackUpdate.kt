package com.teldalor.pro.domain.model

/** New content of the case [uuid]; a null type keeps the current one. */
data class FeedbackUpdate(
    val uuid: String,
    val content: String,
    val type: FeedbackType? = null,
    val category: String? = null,
    val contact: String? = null,
    val appVersion: String? = null,
    val platform: String? = null,
)
